package app.channel;

import java.util.ArrayList;
import java.util.List;

import app.core.SdkFacade;
import app.core3.ChannelReader;

/**
 * The channel tags the app was packed with (ChannelReader), loaded once.
 */
public abstract class ChannelListStore {
    public static volatile List channels;

    public static List loadChannelList() {
        if (channels == null) {
            List tags = ChannelReader.getTags(SdkFacade.getContext());
            channels = tags == null ? new ArrayList() : new ArrayList(tags);
        }
        return channels;
    }
}
