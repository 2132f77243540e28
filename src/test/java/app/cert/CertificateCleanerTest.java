package app.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** Chain cleaning through TlsPlatform's cleaner and the IssuerIndex lookup. */
@RunWith(RobolectricTestRunner.class)
public class CertificateCleanerTest {
    private final HeldCertificate root = new HeldCertificate.Builder().commonName("Root CA").certificateAuthority(1).build();
    private final HeldCertificate intermediate = new HeldCertificate.Builder().certificateAuthority(0).signedBy(root).build();
    private final HeldCertificate leaf = new HeldCertificate.Builder().signedBy(intermediate)
            .addSubjectAlternativeName("localhost").build();
    private final HeldCertificate stranger = new HeldCertificate.Builder().certificateAuthority(0).build();

    private static X509TrustManager trusting(HeldCertificate ca) {
        return new HandshakeCertificates.Builder().addTrustedCertificate(ca.certificate()).build().trustManager();
    }

    @Test
    public void cleansChainToTrustedRoot() {
        CertificateCleaner cleaner = CertificateCleaner.Companion.create(trusting(root));
        // out of order, with a certificate that signs nothing in the path
        List cleaned = cleaner.cleanChain(Arrays.asList(leaf.certificate(), stranger.certificate(),
                intermediate.certificate()), "localhost");
        assertEquals(Arrays.asList(leaf.certificate(), intermediate.certificate(), root.certificate()), cleaned);

        try {
            CertificateCleaner.Companion.create(trusting(stranger))
                    .cleanChain(Arrays.asList(leaf.certificate(), intermediate.certificate()), "localhost");
            fail();
        } catch (Exception e) {
            assertEquals(SSLPeerUnverifiedException.class, e.getClass());
        }
    }

    @Test
    public void issuerIndexNeedsNameAndSignature() {
        IssuerIndex index = new IssuerIndex(root.certificate(), stranger.certificate());
        assertSame(root.certificate(), index.findIssuer(intermediate.certificate()));
        assertNull(index.findIssuer(leaf.certificate()));
        // same subject name, other key: not the issuer
        X509Certificate impostor = new HeldCertificate.Builder().commonName("Root CA").certificateAuthority(1).build()
                .certificate();
        assertEquals(root.certificate().getSubjectX500Principal(), impostor.getSubjectX500Principal());
        assertNull(new IssuerIndex(impostor).findIssuer(intermediate.certificate()));
    }
}
