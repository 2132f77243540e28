/*
 * Turns a subclass-filled flat buffer into the bytes a payload is uploaded as. encode makes a
 * fresh builder, lets fillBuffer write into it, then copies the finished region out through a
 * stream chosen by isEncrypted: a plain filter stream when it returns true, or an XOR stream with
 * key 127 otherwise. Subclasses that report encryption therefore hand back raw bytes for a later
 * stage to encrypt.
 */
package analytics.upload;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import com.google.flatbuffers.FlatBufferBuilder;

import xorstreams.XorOutputStream;

/**
 * Serializes a flat buffer filled by a subclass and XOR-masks it unless the payload reports itself
 * encrypted.
 */
public abstract class AbstractEncodablePayload extends EncodablePayload {

    public abstract void fillBuffer(FlatBufferBuilder builder);

    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public final byte[] encode() {
        FlatBufferBuilder builder = new FlatBufferBuilder();
        fillBuffer(builder);

        ByteBuffer buffer = builder.dataBuffer();
        int offset = buffer.position();
        byte[] bufferArray = buffer.array();
        int size = builder.offset();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Payloads not encrypted later are XOR-masked here
        FilterOutputStream encoder = this.isEncrypted()
                ? new FilterOutputStream(bos)
                : new XorOutputStream(bos, (byte) 127);

        try {
            encoder.write(bufferArray, offset, size);
            encoder.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            // An I/O failure yields null instead of an exception, so callers must handle a null
            // result.
            return null;
        } finally {
            try {
                encoder.close();
            } catch (IOException e2) {
            }
        }
    }
}
