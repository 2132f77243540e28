/*
 * Checked exception that carries a numeric code alongside its message; the parsers throw it, and
 * the success paths pass both values to the callback's onError.
 */
package app.net;

/**
 * 业务异常错误
 */
public class ApiException extends Exception {
    /**
     * 异常码
     */
    public int code;
    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * 异常码
     * @return int
     */
    public int getCode() {
        return code;
    }
}
