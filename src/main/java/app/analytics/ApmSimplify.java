/*
 * Simplify channel of type 7 named "apm_sd" that tags uploads with SDK name "mpasdk" and caches
 * under the shared key plus "_ap_sn_v1".
 */
package app.analytics;

import app.util.KeyProvider;

public class ApmSimplify extends SimplifyChannel {
    public static ApmSimplify create() {
        return new ApmSimplify();
    }

    @Override
    public String getChannelName() {
        return "apm_sd";
    }

    @Override
    public int getChannelType() {
        return 7;
    }

    @Override
    public String getKeySuffix() {
        return KeyProvider.getKey() + "_ap_sn_v1";
    }

    @Override
    public String getSdkName() {
        return "mpasdk";
    }
}
