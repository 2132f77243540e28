/*
 * Simplify channel of type 6 named "lrd_sd" that tags uploads with SDK name "lrdsdk" and caches
 * under the shared key plus "_lr_sn_v1".
 */
package app.analytics;

import app.util.KeyProvider;

public class LrdSimplify extends SimplifyChannel {

    public static LrdSimplify create() {
        return new LrdSimplify();
    }

    @Override
    public String getChannelName() {
        return "lrd_sd";
    }

    @Override
    public int getChannelType() {
        return 6;
    }

    @Override
    public String getKeySuffix() {
        return KeyProvider.getKey() + "_lr_sn_v1";
    }

    @Override
    public String getSdkName() {
        return "lrdsdk";
    }
}
