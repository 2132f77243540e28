/*
 * Checked exception that carries a numeric error code with its message.
 */
package app.error;

public class CodedException extends Exception {

    public int code;

    public CodedException(int errorCode, String message) {
        super(message);
        this.code = errorCode;
    }
}
