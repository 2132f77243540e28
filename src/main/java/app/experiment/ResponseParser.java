/*
 * Subclasses implement parseResponse only; readHeader discards a two-byte short and parseBody
 * forwards the buffer unchanged, keeping the SyncRequest for the subclass to consult.
 */
package app.experiment;

import android.content.Context;

import java.io.IOException;
import java.nio.ByteBuffer;

import okio.BufferedSource;
import parser.FlatBufferParser;

/** A FlatBufferParser for a sync reply: skips the two-byte header and hands the body on. */
public abstract class ResponseParser extends FlatBufferParser {
    public final SyncRequest syncRequest;

    public ResponseParser(Context context, SyncRequest request) {
        super(context);
        this.syncRequest = request;
    }

    public abstract Object parseResponse(ByteBuffer buffer);

    @Override
    public void readHeader(BufferedSource reader) throws IOException {
        // The short's value is dropped; readShort throws if fewer than two bytes remain.
        reader.readShort();
    }

    @Override
    public final Object parseBody(ByteBuffer buffer) {
        return parseResponse(buffer);
    }
}
