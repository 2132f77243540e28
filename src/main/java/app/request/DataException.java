/*
 * Carries a numeric failure code beside the message, so callers of the synchronous JSON request
 * can tell the kinds of failure apart.
 */
package app.request;

/**
 * A failed synchronous JSON request: -996 no response, -993 status other than 200, -995 reply not
 * JSON, -994 parser gave null, -1 the account cookie could not be signed (AccountException).
 */
public class DataException extends Exception {
    public final int code;

    public DataException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
