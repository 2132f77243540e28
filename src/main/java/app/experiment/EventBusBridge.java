/*
 * Implements SdkRegistry.ServiceBridge by forwarding each call to the RemoteConfig singleton,
 * wrapping SDK callbacks in adapters for the two listener registrations.
 */
package app.experiment;

import java.util.Arrays;

import app.core.SdkFacade;
import app.core2.SdkRegistry;
import remoteconfig.RemoteConfig;

public final class EventBusBridge implements SdkRegistry.ServiceBridge {
    @Override
    public final void subscribe(SdkFacade.DataCallback dataCallback, String... keys) {
        // The keys array is copied before it is passed on; a null array throws
        // NullPointerException at keys.length.
        RemoteConfig.INSTANCE.registerListener(new DataCallbackAdapter(dataCallback), Arrays.copyOf(keys, keys.length));
    }

    @Override
    public final void register(SdkFacade.RefreshCallback refreshCallback, String... keys) {
        RemoteConfig.INSTANCE.registerKeyListener(new RefreshCallbackAdapter(refreshCallback), Arrays.copyOf(keys, keys.length));
    }

    @Override
    public final String resolve(String channel, String key, String defaultValue) {
        return RemoteConfig.INSTANCE.resolve(channel, key, defaultValue);
    }

    @Override
    public final String resolveDefault(String key, String defaultValue) {
        return RemoteConfig.INSTANCE.resolveDefault(key, defaultValue);
    }
}
