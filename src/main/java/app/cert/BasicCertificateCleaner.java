package app.cert;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Orders a server's chain from the leaf up to a trusted CA: each step takes the trusted issuer if
 * the lookup knows one, else the certificate in the chain that signed the last one. Certificates
 * that sign nothing in the path are dropped. A chain that reaches no trusted CA, or needs more than
 * MAX_SIGNERS steps, fails with SSLPeerUnverifiedException.
 */
public final class BasicCertificateCleaner extends CertificateCleaner {
    public static final int MAX_SIGNERS = 9;
    public final IssuerLookup issuerLookup;

    public BasicCertificateCleaner(IssuerLookup issuerLookup) {
        this.issuerLookup = issuerLookup;
    }

    @Override
    public List cleanChain(List chain, String domain) {
        Deque queue = new ArrayDeque(chain);
        List result = new ArrayList();
        result.add(queue.removeFirst());
        boolean foundTrustedCertificate = false;

        followIssuerChain:
        for (int c = 0; c < MAX_SIGNERS; c++) {
            X509Certificate toVerify = (X509Certificate) result.get(result.size() - 1);
            X509Certificate trustedCert = issuerLookup.findIssuer(toVerify);
            if (trustedCert != null) {
                if (result.size() > 1 || !toVerify.equals(trustedCert)) {
                    result.add(trustedCert);
                }
                // A self-signed trusted CA ends the chain.
                if (verifySignature(trustedCert, trustedCert, result.size() - 2)) {
                    return result;
                }
                foundTrustedCertificate = true;
                continue;
            }
            for (Iterator i = queue.iterator(); i.hasNext(); ) {
                X509Certificate signingCert = (X509Certificate) i.next();
                if (verifySignature(toVerify, signingCert, result.size() - 1)) {
                    i.remove();
                    result.add(signingCert);
                    continue followIssuerChain;
                }
            }
            if (foundTrustedCertificate) {
                return result;
            }
            throw sneakyThrow(new SSLPeerUnverifiedException("Failed to find a trusted cert that signed " + toVerify));
        }
        throw sneakyThrow(new SSLPeerUnverifiedException("Certificate chain too long: " + result));
    }

    /** True if signingCert signed toVerify and may sign minIntermediates CAs below it. */
    public boolean verifySignature(X509Certificate toVerify, X509Certificate signingCert, int minIntermediates) {
        if (!toVerify.getIssuerX500Principal().equals(signingCert.getSubjectX500Principal())) {
            return false;
        }
        if (signingCert.getBasicConstraints() < minIntermediates) {
            return false;
        }
        try {
            toVerify.verify(signingCert.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
