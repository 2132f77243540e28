package app.config;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Table AppConfig { appId; appName; channel; altAppId; altAppName; altChannel } (all strings), the
 * app identity blob in assets.
 */
public final class AppConfig extends Table {

    public static AppConfig parse(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        AppConfig config = new AppConfig();
        config.__reset(bb.getInt(bb.position()) + bb.position(), bb);
        return config;
    }

    private String field(int slot) {
        int o = __offset(4 + slot * 2);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getAppId() {
        return field(0);
    }

    public String getAppName() {
        return field(1);
    }

    public String getChannel() {
        return field(2);
    }

    public String getAltAppId() {
        return field(3);
    }

    public String getAltAppName() {
        return field(4);
    }

    public String getAltChannel() {
        return field(5);
    }
}
