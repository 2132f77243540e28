/*
 * Contract for a named upload chunk that encodes itself to bytes and reports whether it must be
 * encrypted.
 */
package analytics.upload;

public abstract class EncodablePayload {
    public abstract byte[] encode();

    public abstract boolean isEncrypted();

    public abstract String getName();
}
