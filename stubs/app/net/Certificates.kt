// Stand-in for the signing-certificate registry of Google Play services (GoogleCertificates and its
// certificate data), which is not served.
package app.net

import android.content.Context

/** Holds the application context the certificate checks run in. */
object CertificateStore {
    /** Guards the store's state; reading it first makes sure the store is set up. */
    @JvmField
    val registry = Any()

    @JvmField
    var context: Context? = null
}

/** A signing certificate, compared by its encoded bytes. */
abstract class CertificateData {
    abstract val bytes: ByteArray

    override fun equals(other: Any?): Boolean = other is CertificateData && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()
}

/** The certificate of a package's signature. */
class SignatureData(override val bytes: ByteArray) : CertificateData()

/** The certificates a signature is checked against; none are known to this build. */
object TrustedCertificates {
    @JvmField
    var certificates: Array<CertificateData> = emptyArray()
}
