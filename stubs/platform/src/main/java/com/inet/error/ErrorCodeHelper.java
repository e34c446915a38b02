/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.error;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.classloader.I18nMessages;

/**
 * Knows the registered error codes by number.
 */
public class ErrorCodeHelper {

    private static final Map<Integer, ErrorCode> CODES = new ConcurrentHashMap<>();

    /**
     * @param codes an enum of error codes
     */
    public static void register(Class<? extends ErrorCode> codes) {
        for (ErrorCode code : codes.getEnumConstants()) {
            CODES.put(code.getErrorCodeNumber(), code);
        }
    }

    /**
     * @param code a code that tells that the access was refused; the stand-in answers no error by the kind of its
     *            code, so it keeps none
     */
    public static void addForbiddenCode(ErrorCode code) {
    }

    /**
     * @return the registered code of the number; null if there is none
     */
    public static ErrorCode getErrorCode(int number) {
        return CODES.get(number);
    }

    /**
     * @return the message of the code's number from the bundle i18n/ErrorCodes next to its class; without one, the
     *         code's name with the parameters
     */
    static String getMessage(ErrorCode code, Object... parameters) {
        String key = String.valueOf(code.getErrorCodeNumber());
        String bundle = code.getClass().getPackageName() + ".i18n.ErrorCodes";
        String msg = new I18nMessages(bundle, code.getClass()).getMsg(key, parameters);
        if (!msg.equals(key)) {
            return msg;
        }
        StringBuilder text = new StringBuilder(String.valueOf(code));
        for (Object parameter : parameters == null ? new Object[0] : parameters) {
            text.append(' ').append(parameter);
        }
        return text.toString();
    }
}
