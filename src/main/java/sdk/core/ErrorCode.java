/*
 * Local account errors, each with a numeric code and a message; the only constant is the one for a
 * deregister without a login.
 */
package sdk.core;

/**
 * Errors the account calls report without asking the server.
 */
public enum ErrorCode {
    DEREGISTER_NOT_LOGIN_IN(-4116, "not logged in");

    private final int code;
    private final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
