/*
 * Simplify channel of type 4 named "ad_sd" that tags uploads with SDK name "starksdk" and caches
 * under the shared key plus "_ad_sn_v1".
 */
package app.analytics;

import app.util.KeyProvider;

public class AdSimplify extends SimplifyChannel {

    public static AdSimplify create() {
        return new AdSimplify();
    }

    @Override
    public String getChannelName() {
        return "ad_sd";
    }

    @Override
    public int getChannelType() {
        return 4;
    }

    @Override
    public String getKeySuffix() {
        return KeyProvider.getKey() + "_ad_sn_v1";
    }

    @Override
    public String getSdkName() {
        return "starksdk";
    }
}
