/*
 * Simplify channel of type 5 named "cl_sd" that tags uploads with SDK name "clnsdk" and caches
 * under the shared key plus "_cl_sn_v1".
 */
package app.analytics;

import app.util.KeyProvider;

public class ClSimplify extends SimplifyChannel {

    public static ClSimplify create() {
        return new ClSimplify();
    }

    @Override
    public String getChannelName() {
        return "cl_sd";
    }

    @Override
    public int getChannelType() {
        return 5;
    }

    @Override
    public String getKeySuffix() {
        return KeyProvider.getKey() + "_cl_sn_v1";
    }

    @Override
    public String getSdkName() {
        return "clnsdk";
    }
}
