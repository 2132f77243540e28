/*
 * Each constant pairs a numeric code with a fixed message, both set once in the constructor.
 */
package plugin;

/**
 * Errors a login stream reports before any request is made.
 */
public enum LoginErrorCode {
    /**
     * The codes start at 20001 and are sequential.
     */
    LOGIN_ERROR_ACTIVITY_NULL(20001, "activity is null"),
    LOGIN_ERROR_VERIFY_CODE_IS_NULL(20002, "verify code is null or empty"),
    LOGIN_ERROR_API_IS_NULL(20003, "no verify code was requested");

    private final int code;
    private final String message;

    LoginErrorCode(int code, String message) {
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
