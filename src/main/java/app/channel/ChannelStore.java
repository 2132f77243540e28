package app.channel;

import android.content.Context;
import android.text.TextUtils;

import app.core3.PrefStore;
import logging.EventLogger;

/**
 * The channel the activation server assigned, kept in PrefStore ("ch", and the channel name,
 * source and saved flag beside it).
 */
public abstract class ChannelStore {

    public static String getChannel() {
        return PrefStore.getChannel();
    }

    /** Saves a non-empty server channel; a change from the stored one is logged with its source. */
    public static void updateActivatedChannel(Context context, String channel, String source) {
        if (TextUtils.isEmpty(channel)) {
            return;
        }
        String previous = PrefStore.getChannel();
        if (!channel.equals(previous)) {
            PrefStore.saveChannel(channel);
            EventLogger.log("channel", "activated", previous, channel, source);
        }
    }

    public static void saveChannelInfo(String channelName, String channelSource, boolean saved) {
        PrefStore.putString("ch_n", channelName == null ? "" : channelName);
        PrefStore.putString("ch_s", channelSource == null ? "" : channelSource);
        PrefStore.putInt("ch_v", saved ? 1 : 0);
    }
}
