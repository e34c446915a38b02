/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.error;

import java.text.MessageFormat;

/**
 * An exception with an error code; its message is the code's message.
 */
public class BaseException extends Exception implements HasErrorCode {

    private final ErrorCode errorCode;

    public BaseException(ErrorCode errorCode, Throwable cause, Object... parameters) {
        super(errorCode.getMsg(parameters), cause);
        this.errorCode = errorCode;
    }

    /**
     * @param message the message, formatted with the parameters if there are any
     */
    public BaseException(int errorCode, String message, Throwable cause, Object... parameters) {
        super(parameters == null || parameters.length == 0 ? message : MessageFormat.format(message, parameters), cause);
        this.errorCode = ErrorCodeHelper.getErrorCode(errorCode);
    }

    /**
     * Wraps the cause: it keeps the cause's code and message if the cause has a code, else it takes the default code
     * with the cause's message as parameter.
     */
    public BaseException(Throwable cause, ErrorCode defaultErrorCode) {
        super(messageOf(cause, defaultErrorCode), cause);
        this.errorCode = cause instanceof HasErrorCode ? ((HasErrorCode)cause).getErrorCode() : defaultErrorCode;
    }

    private static String messageOf(Throwable cause, ErrorCode defaultErrorCode) {
        if (cause instanceof HasErrorCode) {
            return cause.getMessage();
        }
        return defaultErrorCode.getMsg(cause == null ? "" : cause.getMessage() != null ? cause.getMessage() : cause.toString());
    }

    /**
     * @return the code; null if the number given is of no registered code
     */
    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
