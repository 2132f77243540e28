/*
 * Computes a digest of the app's first signing certificate and caches it in signatureBytes.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageManager;

import app.core.SdkFacade;

public abstract class PackageSignature {

    public static final String[] placeholders = {"", ""};

    public static byte[] signatureBytes;

    /**
     * If the lookup throws, the field stays null and the next call tries again. Callers must
     * handle a null result.
     */
    public static byte[] getSignatureBytes() {
        if (signatureBytes == null) {
            try {
                Context context = SdkFacade.getContext();
                signatureBytes = DigestUtils.digest("", context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray());
            } catch (Exception ignored) {
            }
        }
        return signatureBytes;
    }
}
