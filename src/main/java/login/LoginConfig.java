/*
 * Read-only settings a login flow can query: identifiers, locale, channel, flags, debug mode and
 * extras.
 */
package login;

import android.os.Bundle;

public interface LoginConfig {

    int[] getFlags();

    String getClientKey();

    String getAppId();

    String getSessionId();

    String getDeviceId();

    String getLocale();

    String getChannel();

    boolean isDebug();

    Bundle getExtras();

}
