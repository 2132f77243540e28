package app.experiment;

import app.core.SdkFacade;
import remoteconfig.RemoteConfig;

/** Hands a changed file key on to an ErrorCallback. */
public final class UnsubscribeWrapper implements RemoteConfig.KeyListener {
    public final SdkFacade.ErrorCallback delegate;

    public UnsubscribeWrapper(SdkFacade.ErrorCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onKeyChanged(String key) {
        delegate.scheduleRefresh(key);
    }
}
