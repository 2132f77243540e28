/*
 * Declares a step that cleans a certificate list for a domain, plus a factory. The factory checks
 * the trust manager and asks the current TlsPlatform to build the concrete cleaner for it.
 */
package app.cert;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import javax.net.ssl.X509TrustManager;

import app.tls.TlsPlatform;

public abstract class CertificateCleaner {
    public static final Companion Companion = new Companion(null);

    public abstract List cleanChain(List chain, String domain);

    public static final class Companion {
        public Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final CertificateCleaner create(X509TrustManager trustManager) {
            // A null trust manager is rejected here, before the platform is asked to build a
            // cleaner.
            Intrinsics.checkNotNullParameter(trustManager, "trustManager");
            return TlsPlatform.Companion.get().buildCertificateCleaner(trustManager);
        }
    }
}
