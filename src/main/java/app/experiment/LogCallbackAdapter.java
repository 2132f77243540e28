package app.experiment;

import app.core.SdkFacade;
import dc.l_2;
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
    l_2.c(cb);

    cb.onEvent(namespace, props);
  }
}
