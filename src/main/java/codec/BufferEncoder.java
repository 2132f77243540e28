package codec;

import android.content.Context;

import com.google.flatbuffers.FlatBufferBuilder;

import java.nio.ByteBuffer;

import app.assets.AssetLoader;
import app.upload.Chunk;
import app.upload.DeviceRequest;

public abstract class BufferEncoder {

    /**
     * createString that writes an empty string for null (FlatBufferBuilder throws on null).
     */
    public static int encodeString(FlatBufferBuilder builder, String value) {
        return builder.createString(value == null ? "" : value);
    }

    /**
     * A key blob stored under {@code name} (AssetLoader: asset or newer file copy), or null.
     */
    public static Chunk findChunk(Context context, String name, int type) {
        ByteBuffer buffer = AssetLoader.loadBuffer(context, name);
        if (buffer == null) {
            return null;
        }
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return new Chunk(type, data);
    }

    /**
     * The request body that goes AES-encrypted into the Payload.
     */
    public static byte[] encodeBody(DeviceRequest request) {
        return request.buildBody();
    }
}
