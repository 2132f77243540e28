/*
 * Adds a suppressed exception with Throwable.addSuppressed when the Android API level is 19 or
 * higher, or unknown. Otherwise it defers to the base PlatformImplementations behaviour.
 */
package app.throwable;

import kotlin.internal.PlatformImplementations;

import kotlin.jvm.internal.Intrinsics;

public abstract class ThrowableSuppressor extends PlatformImplementations {
    @Override
    public void addSuppressed(Throwable originalException, Throwable suppressedException) {
        Intrinsics.checkNotNullParameter(originalException, "cause");
        Intrinsics.checkNotNullParameter(suppressedException, "exception");
        if (isApiAtLeast(19)) {
            originalException.addSuppressed(suppressedException);
        } else {
            super.addSuppressed(originalException, suppressedException);
        }
    }

    public static final class SdkVersion {
        public static final SdkVersion instance = new SdkVersion();
        public static final Integer sdkInt;

        static {
            Integer num;
            try {
                // Reading SDK_INT by reflection lets this run where the Android class is absent.
                // Any failure, a non-Integer or a value of 0 or below leaves sdkInt null.
                Object obj = Class.forName("android.os.Build$VERSION")
                        .getField("SDK_INT")
                        .get(null);
                num = obj instanceof Integer ? (Integer) obj : null;
            } catch (Throwable th) {
                num = null;
            }
            sdkInt = (num != null && num > 0) ? num : null;
        }
    }

    // An unknown SDK level counts as new enough.
    public final boolean isApiAtLeast(int apiLevel) {
        Integer sdkInt = SdkVersion.sdkInt;
        // For example, level 18 checked against 19 gives false, and the base fallback is used.
        return sdkInt == null || sdkInt >= apiLevel;
    }
}
