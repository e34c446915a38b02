/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.error;

/**
 * The platform's own error codes; messages in com/inet/error/i18n/ErrorCodes.properties.
 */
public enum BaseErrorCode implements ErrorCode {
    UserLoginRequired(1);

    private final int number;

    BaseErrorCode(int number) {
        this.number = number;
    }

    static {
        ErrorCodeHelper.register(BaseErrorCode.class);
        ErrorCodeHelper.addForbiddenCode(UserLoginRequired);
    }

    public int getErrorCodeNumber() {
        return number;
    }
}
