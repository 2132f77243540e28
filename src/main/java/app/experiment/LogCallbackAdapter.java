package app.experiment;

import app.core.SdkFacade;
import kotlin.jvm.internal.Intrinsics;
import java.util.Map;
import remoteconfig.RemoteConfig;

public final class LogCallbackAdapter implements RemoteConfig.ConfigListener {
  public final SdkFacade.DataCallback delegate;

  public LogCallbackAdapter(SdkFacade.DataCallback delegate) {
    this.delegate = delegate;
  }

  @Override
  public final void onConfigChanged(String namespace, Map props) {
    final SdkFacade.DataCallback cb = this.delegate;
    Intrinsics.checkNotNull(cb);

    cb.onData(namespace, props);
  }
}
