/*
 * Adapts a SdkFacade.DataCallback to the RemoteConfig listener interface, passing each namespace
 * and property map straight through.
 */
package app.experiment;

import app.core.SdkFacade;
import kotlin.jvm.internal.Intrinsics;
import java.util.Map;
import remoteconfig.RemoteConfig;

public final class DataCallbackAdapter implements RemoteConfig.ConfigListener {
  public final SdkFacade.DataCallback delegate;

  public DataCallbackAdapter(SdkFacade.DataCallback delegate) {
    this.delegate = delegate;
  }

  @Override
  public final void onConfigChanged(String namespace, Map props) {
    // Throws NullPointerException when built with a null delegate.
    Intrinsics.checkNotNull(this.delegate);

    this.delegate.onData(namespace, props);
  }
}
