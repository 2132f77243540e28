package app.analytics.upload;

import java.nio.ByteBuffer;

import app.core.SdkFacade;
import parser.FlatBufferParser;
import schema.ResponseMessage;

/**
 * Accepts a simplify upload only when the server's status is 0; otherwise the batch is kept.
 */
public class SimplifyResponseHandler extends FlatBufferParser {

    public SimplifyResponseHandler() {
        super(SdkFacade.getContext());
    }

    @Override
    public Object parseBody(ByteBuffer buffer) {
        return ResponseMessage.getRootAs(buffer).getStatus() == 0 ? Boolean.TRUE : null;
    }
}
