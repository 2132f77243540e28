/*
 * Serializes the extras bundle for upload as one JSON string of stringified values, stored as
 * field 0 of a single-field FlatBuffers table.
 */
package analytics.upload;

import android.os.Bundle;

import com.google.flatbuffers.FlatBufferBuilder;

import org.json.JSONObject;

/**
 * The extras chunk of an upload: the merged extras bundle as a JSON string in a one-field table
 * { extras:string }. It is AES-encrypted by UploadRequest (isEncrypted).
 */
public class ExtrasPayload extends AbstractEncodablePayload {
    public final Bundle extras;

    public ExtrasPayload(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public boolean isEncrypted() {
        return true;
    }

    @Override
    public String getName() {
        return "extras";
    }

    @Override
    public void fillBuffer(FlatBufferBuilder builder) {
        JSONObject json = new JSONObject();
        for (String key : extras.keySet()) {
            try {
                // A number 5 becomes "5" and a null value "null"; a key that JSONObject rejects is
                // skipped.
                json.put(key, String.valueOf(extras.get(key)));
            } catch (Exception e) {
            }
        }
        // Created before startTable because FlatBuffers forbids building an object while a table
        // is open.
        int extrasOffset = builder.createString(json.toString());
        builder.startTable(1);
        builder.addOffset(0, extrasOffset, 0);
        builder.finish(builder.endTable());
    }
}
