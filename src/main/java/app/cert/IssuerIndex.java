/*
 * Indexes CA certificates by subject name so that, given a certificate, its issuer can be found by
 * matching the issuer name and then confirming the signature. The constructor builds the
 * name-to-set map once, findIssuer only reads it, and equality and hash both follow that map.
 */
package app.cert;

import kotlin.jvm.internal.Intrinsics;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class IssuerIndex implements IssuerLookup {
    /**
     * Keys are subject principals, and each value is an insertion-ordered set, so two CAs that
     * share a name are both kept and are tried in the order given.
     */
    public final Map certsByIssuer;

    public IssuerIndex(X509Certificate... caCerts) {
        Intrinsics.checkNotNullParameter(caCerts, "caCerts");
        Map map = new LinkedHashMap();
        for (X509Certificate caCert : caCerts) {
            X500Principal subjectX500Principal = caCert.getSubjectX500Principal();
            Intrinsics.checkNotNullExpressionValue(subjectX500Principal, "caCert.subjectX500Principal");
            Object obj = map.get(subjectX500Principal);
            if (obj == null) {
                obj = new LinkedHashSet();
                map.put(subjectX500Principal, obj);
            }
            ((Set) obj).add(caCert);
        }
        this.certsByIssuer = map;
    }

    @Override
    public X509Certificate findIssuer(X509Certificate subject) {
        Intrinsics.checkNotNullParameter(subject, "cert");
        X500Principal issuerX500Principal = subject.getIssuerX500Principal();
        Set set = (Set) this.certsByIssuer.get(issuerX500Principal);
        if (set == null) {
            return null;
        }
        for (Object next : set) {
            boolean verified;
            try {
                // A name match alone is not enough: verify throws unless this candidate's key
                // signed the subject. Any exception counts as a non-match, so the loop moves on to
                // the next candidate.
                subject.verify(((Certificate) next).getPublicKey());
                verified = true;
            } catch (Exception e) {
                verified = false;
            }
            if (verified) {
                return (X509Certificate) next;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        return other == this || ((other instanceof IssuerIndex) &&
                Intrinsics.areEqual(((IssuerIndex) other).certsByIssuer, this.certsByIssuer));
    }

    @Override
    public int hashCode() {
        return this.certsByIssuer.hashCode();
    }
}
