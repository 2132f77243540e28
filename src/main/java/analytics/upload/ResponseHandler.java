package analytics.upload;

import android.content.Context;

import java.nio.ByteBuffer;

import schema.ResponseMessage;

import parser.FlatBufferParser;

public class ResponseHandler extends FlatBufferParser {
    public final EventSource source;

    public ResponseHandler(Context context, EventSource source) {
        super(context);
        this.source = source;
    }

    @Override
    public Object parseBody(ByteBuffer buffer) {
        return parseResult(buffer);
    }

    /**
     * Only a zero status flushes the source. Any other status returns null (the upload failed) and
     * leaves the source untouched.
     */
    public Boolean parseResult(ByteBuffer buffer) {
        boolean status = ResponseMessage.getRootAs(buffer).getStatus() == 0;
        if (status) {
            source.flush();
        }
        return status ? Boolean.TRUE : null;
    }
}
