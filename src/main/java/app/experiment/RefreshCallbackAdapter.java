/*
 * Adapts RemoteConfig's key listener to SdkFacade.RefreshCallback: each changed key is passed
 * unchanged to scheduleRefresh on the delegate.
 */
package app.experiment;

import app.core.SdkFacade;
import remoteconfig.RemoteConfig;

/** Hands a changed file key on to a RefreshCallback. */
public final class RefreshCallbackAdapter implements RemoteConfig.KeyListener {
    public final SdkFacade.RefreshCallback delegate;

    public RefreshCallbackAdapter(SdkFacade.RefreshCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onKeyChanged(String key) {
        delegate.scheduleRefresh(key);
    }
}
