package codec;

import android.content.Context;
import android.util.Base64;

import com.google.flatbuffers.FlatBufferBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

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
     * The request's own facts as UTF-8 JSON; this is what goes AES-encrypted into the Payload.
     */
    public static byte[] encodeBody(DeviceRequest request) {
        JSONObject json = new JSONObject();
        Context context = request.getContext();
        try {
            json.put("name", request.getName());
            json.put("version", request.buildUrlSuffix());
            json.put("channel", request.getCarrier(context));
            json.put("process", request.getPackageLabel(context));
            json.put("sdk_tag", request.getOsVersion());
            json.put("sdk_app_key", request.getTimeZone());
            json.put("serial", request.getSerial(context));
            byte[] signature = request.getSignature();
            json.put("signature", signature == null ? "" : Base64.encodeToString(signature, Base64.NO_WRAP));
            List sensors = request.getSensors(context);
            json.put("permissions", sensors == null ? new JSONArray() : new JSONArray(sensors));
        } catch (Exception e) {
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
