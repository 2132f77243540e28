package app.error;

/**
 * An account cookie could not be built (no account, no keys, or a checksum failed).
 */
public class AccountException extends Exception {
    public AccountException(String message) {
        super(message);
    }
}
