/*
 * Holds the current TLS platform in a static field that callers reach through Companion.get. The
 * platform builds a certificate cleaner by indexing a trust manager's accepted issuers with
 * IssuerIndex and wrapping that index in BasicCertificateCleaner.
 */
package app.tls;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import app.cert.BasicCertificateCleaner;
import app.cert.CertificateCleaner;
import app.cert.IssuerIndex;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * The TLS platform in use. The plain platform cleans chains against the trust manager's accepted
 * issuers.
 */
public class TlsPlatform {
    public static final Companion Companion = new Companion(null);
    /**
     * Volatile, so every thread calling Companion.get sees a replaced platform.
     */
    public static volatile TlsPlatform platform = new TlsPlatform();

    public CertificateCleaner buildCertificateCleaner(X509TrustManager trustManager) {
        // Fails at once, with an exception naming trustManager, when it is null.
        Intrinsics.checkNotNullParameter(trustManager, "trustManager");
        X509Certificate[] acceptedIssuers = trustManager.getAcceptedIssuers();
        return new BasicCertificateCleaner(new IssuerIndex(acceptedIssuers));
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * The marker argument is never read; this constructor only chains to the no-argument one.
         */
        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final TlsPlatform get() {
            return platform;
        }
    }
}
