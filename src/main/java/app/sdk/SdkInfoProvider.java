/*
 * Declares the values the host supplies to the analytics core: keys, versions, app name, channel,
 * process name, permission list and an enabled switch.
 */
package app.sdk;

import java.util.List;

/**
 * What the analytics core asks of the host: identity, version and channel. Implementations are
 * created by class name, so they must be public with a public no-argument constructor.
 */
public interface SdkInfoProvider {
    String getAppKey();

    String getVersionName();

    String getSdkTag();

    /**
     * A raw List, so the compiler does not check its element types.
     */
    List getPermissionList();

    int getVersionCode();

    String getAppName();

    String getSdkAppKey();

    String getAppChannel();

    boolean isEnabled();

    String getProcessName();

    String getChannel();
}
