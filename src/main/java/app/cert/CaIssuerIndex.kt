/*
 * Groups CA certificates by subject name so that a certificate's issuer can be found by matching
 * its issuer name and then checking which candidate's public key verifies its signature. The index
 * is filled once in the constructor, and equality and hash code follow its contents.
 */
package app.cert

import java.security.cert.X509Certificate
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import javax.security.auth.x500.X500Principal

class CaIssuerIndex(vararg caCerts: X509Certificate) : IssuerLookup {

    val issuerIndex: LinkedHashMap<X500Principal, LinkedHashSet<X509Certificate>> = LinkedHashMap()

    init {
        for (cert in caCerts) {
            val subject = cert.subjectX500Principal
            // Each subject maps to an insertion-ordered set, so several CAs can share a name and a
            // repeated certificate is stored once.
            var bucket = issuerIndex[subject]
            if (bucket == null) {
                bucket = LinkedHashSet()
                issuerIndex[subject] = bucket
            }
            bucket.add(cert)
        }
    }

    override fun findIssuer(cert: X509Certificate): X509Certificate? {
        val issuer = cert.issuerX500Principal
        val candidates = issuerIndex[issuer] ?: return null
        // Candidates are tried in insertion order, and the first key that verifies wins. A failed
        // verify moves on to the next. An unknown issuer name, or no key that verifies, returns
        // null.
        for (caCert in candidates) {
            try {
                cert.verify(caCert.publicKey)
                return caCert
            } catch (_: Exception) {
            }
        }
        return null
    }

    override fun equals(other: Any?): Boolean =
        other === this || (other is CaIssuerIndex && other.issuerIndex == this.issuerIndex)

    override fun hashCode(): Int = issuerIndex.hashCode()
}
