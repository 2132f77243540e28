/*
 * Narrows DataException to account-cookie failures; the constructor always fixes the code at -1
 * and keeps only the message.
 */
package app.error;

import app.request.DataException;

/**
 * An account cookie could not be built (no account, no keys, or a checksum failed). A request that
 * signs its cookie fails with it as with any other DataException (code -1).
 */
public class AccountException extends DataException {
    public AccountException(String message) {
        super(-1, message);
    }
}
