/*
 * Builds the "psrs" and "psri" parameters: a root flag of "1" or "0" from DeviceEnvCheck, and an
 * id kept in PrefsStore under "pscci", with the root state stored under "pscce". The id persists
 * across calls and is replaced when the stored root state differs or no id is stored.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.UUID;

import app.device.FileDigest;
import app.device.PrefsStore;
import app.device.DeviceEnvCheck;

public abstract class PsParams {
    /**
     * A fresh id is the FileDigest digest of a random UUID string.
     */
    public static String newId() {
        return FileDigest.stringDigest(UUID.randomUUID().toString());
    }

    public static HashMap buildParams(Context context) {
        HashMap map = new HashMap();
        boolean rooted = DeviceEnvCheck.isRooted(context);
        map.put("psrs", rooted ? "1" : "0");
        boolean storedRooted = PrefsStore.getBoolean(context, "pscce", false);
        String id = PrefsStore.getString(context, "pscci", null);
        boolean changed = false;
        // A new id is issued whenever the stored root state no longer matches.
        if (storedRooted != rooted) {
            id = newId();
            PrefsStore.putBoolean(context, "pscce", rooted);
            changed = true;
        }
        // On first use with an unrooted device, the stored default of false matches, so the id is
        // created here instead.
        if (TextUtils.isEmpty(id)) {
            id = newId();
            changed = true;
        }
        if (changed) {
            PrefsStore.putString(context, "pscci", id);
        }
        map.put("psri", id);
        return map;
    }
}
