/*
 * Reads the build channel through SdkFacade and the stored tag list from PrefStore. Both methods
 * ignore their context argument.
 */
package app.core3;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.SdkFacade;
import app.core2.SdkRegistry;

/** The channel the app was built for, and the tags stored for it. */
public final class ChannelReader {

    private ChannelReader() {
    }

    /** The channel given at start (SdkFacade.init or the manifest meta-data); never null. */
    public static String getChannel(Context context) {
        // Without a registered provider, SdkFacade is not asked at all. Both that case and a null
        // channel give empty text.
        String channel = SdkRegistry.getProvider() == null ? null : SdkFacade.getChannel();
        return channel == null ? "" : channel;
    }

    /** The tags PrefStore.saveTags stored, in order. */
    public static List getTags(Context context) {
        String tags = PrefStore.getString("tg", "");
        if (TextUtils.isEmpty(tags)) {
            return new ArrayList();
        }
        // A stored "a,b" gives [a, b]. Copying into an ArrayList makes the fixed-size
        // Arrays.asList result growable.
        return new ArrayList(Arrays.asList(tags.split(",")));
    }
}
