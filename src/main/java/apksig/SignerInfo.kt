/*
 * Immutable record of one signer's certificate lists, public keys, SDK version and v2/v3
 * verification results, with equals, hashCode and copy generated.
 */
package apksig

data class SignerInfo(
        val signingCertificateHistory: List<*>,
        val apkContentsSigners: List<*>,
        val publicKeys: Collection<*>,
        val sdkVersion: Int,
        val v2Verified: Boolean, val v3Verified: Boolean )
