package app.experiment;

import android.content.Context;

import app.core.SdkFacade;
import app.device.DeviceInfoUtils;
import cache.CloudManager;
import app.core3.PrefStore;
import okio.BufferedSource;
import parser.FlatBufferParser;
import remoteconfig.ConfigSource;

import java.io.EOFException;
import java.nio.ByteBuffer;

/**
 * authFlag stays -1 and accessCode stays empty unless a successful body sets them.
 */
public final class AuthResponseDecoder extends FlatBufferParser {
    public int authFlag = -1;
    public String accessCode = "";

    public AuthResponseDecoder(Context context) {
        super(context);
    }

    @Override
    public final void readHeader(final BufferedSource rdr) throws java.io.IOException {
        // The two-byte header value is read and discarded.
        rdr.readShort();
    }

    @Override
    public final Object parseBody(ByteBuffer buffer) {
        ResponseTable rtbl = ResponseTable.wrap(buffer);
        rtbl.skipBody();
        short code = rtbl.getCode();
        rtbl.readValue();
        int kvSize = rtbl.getCount();

        // A non-zero response code returns -1 before any item is read.
        if (code != 0) return -1;

        // If a name appears more than once, the later item overwrites the earlier result.
        for (int i = 0; i < kvSize; i++) {
            ItemTable ktbl = rtbl.getItem(i);
            if ("auth_flag".equals(ktbl.getName()) || "af".equals(ktbl.getName())) {
                // Only the exact value "1" counts as activated. Any other value, including null,
                // stores false.
                if ("1".equals(ktbl.getValue())) {
                    authFlag = 1;
                    PrefStore.setActivatedFlag(true);
                } else {
                    authFlag = 0;
                    PrefStore.setActivatedFlag(false);
                }
                ConfigSource config = CloudManager.config;
                // The Android ID is read only in HALF_MODE on first run. A null config never
                // matches.
                if ((config != null ? config.getProtectionMode() : null) == ConfigSource.ProtectionMode.HALF_MODE && SdkFacade.isFirstRun()) {
                    DeviceInfoUtils.getAndroidId(SdkFacade.getContext());
                }
                SdkFacade.isFirstRun();
            } else if ("ac".equals(ktbl.getName())) {
                accessCode = ktbl.getValue();
            }
        }
        return 0;
    }
}
