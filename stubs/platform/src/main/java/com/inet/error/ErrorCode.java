/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.error;

/**
 * An error code. Its message is the entry of its number in the bundle i18n/ErrorCodes of the package of its class
 * (e.g. "11001=..."), formatted with the parameters.
 */
public interface ErrorCode {

    int getErrorCodeNumber();

    default String getMsg(Object... parameters) {
        return ErrorCodeHelper.getMessage(this, parameters);
    }

    /**
     * Throws the given throwable, checked or not, without declaring it.
     */
    static void throwAny(Throwable t) {
        ErrorCode.<RuntimeException>sneakyThrow(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
