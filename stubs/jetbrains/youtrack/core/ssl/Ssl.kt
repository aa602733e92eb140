// Stand-in for the host's key and trust storage over java.security.KeyStore, and the TLS context built from it.
package jetbrains.youtrack.core.ssl

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.UUID
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import jetbrains.charisma.ssl.keystore.trustStorage
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.legacy.transactional
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.apache.commons.codec.binary.Base64

object StorageImpl {
    @JvmField
    val DEFAULT_PASSWORD_CHARS: CharArray = "storage-password".toCharArray()
}

/** A named store of keys or trusted certificates; the java.security.KeyStore (PKCS12) is kept as bytes. */
class XdKeyStorage(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdKeyStorage>("KeyStorage", LegacyStoreContainer)

    var name: String by xdRequiredStringProp(unique = true)
    private var data: String? by xdStringProp()
    val entries: XdMutableQuery<XdStorageEntry> by xdChildren0_N(XdStorageEntry::storage)

    val store: KeyStore
        get() = KeyStore.getInstance("PKCS12").apply {
            load(data?.let { ByteArrayInputStream(Base64.decodeBase64(it)) }, StorageImpl.DEFAULT_PASSWORD_CHARS)
        }

    private fun save(ks: KeyStore) {
        data = ByteArrayOutputStream().also { ks.store(it, StorageImpl.DEFAULT_PASSWORD_CHARS) }.toByteArray().let(Base64::encodeBase64String)
    }

    private fun entryFor(existing: XdStorageEntry?, name: String): XdStorageEntry = existing ?: XdStorageEntry.new {
        this.name = name
        keystoreAlias = UUID.randomUUID().toString()
        this@XdKeyStorage.entries.add(this)
    }

    /** Stores each private key of the PKCS12 stream; the first replaces `existing` when given. */
    fun importKeyStore(input: InputStream, password: String, existing: XdStorageEntry?): List<XdStorageEntry> {
        val source = KeyStore.getInstance("PKCS12").apply { load(input, password.toCharArray()) }
        val ks = store
        var replace = existing
        val result = source.aliases().toList().filter { source.isKeyEntry(it) }.map { alias ->
            val entry = entryFor(replace, alias).also { replace = null }
            val key = source.getEntry(alias, KeyStore.PasswordProtection(password.toCharArray()))
            ks.setEntry(entry.keystoreAlias, key, KeyStore.PasswordProtection(StorageImpl.DEFAULT_PASSWORD_CHARS))
            entry
        }
        save(ks)
        return result
    }

    /** Stores one X.509 certificate, replacing `existing` when given. */
    fun addTrustedCert(input: InputStream, name: String, existing: XdStorageEntry?): XdStorageEntry {
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(input)
        val ks = store
        val entry = entryFor(existing, name)
        ks.setCertificateEntry(entry.keystoreAlias, cert)
        save(ks)
        return entry
    }

    /** Imports every certificate of a key store file. */
    fun addTrustedCerts(file: File, password: String?) {
        val source = KeyStore.getInstance(file, password?.toCharArray())
        for (alias in source.aliases().toList()) {
            val cert = source.getCertificate(alias) ?: continue
            addTrustedCert(ByteArrayInputStream(cert.encoded), alias, null)
        }
    }
}

class XdStorageEntry(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdStorageEntry>("StorageEntry", LegacyStoreContainer)

    var name: String by xdRequiredStringProp()
    var keystoreAlias: String by xdRequiredStringProp()
    var storage: XdKeyStorage by xdParent(XdKeyStorage::entries)

    val certificate: Certificate get() = storage.store.getCertificate(keystoreAlias)
}

val Certificate.publicKeyAlgorithm: String? get() = publicKey?.algorithm

/** A TLS context trusting the JDK default CAs plus the certificates of the trust storage. */
fun createSSLContext(): SSLContext {
    val defaults = trustManager(null)
    val stored = transactional {
        val entries = trustStorage.entries.toList()
        if (entries.isEmpty()) return@transactional null
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        entries.forEach { ks.setCertificateEntry(it.keystoreAlias, it.certificate) }
        trustManager(ks)
    }
    val combined = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = defaults.checkClientTrusted(chain, authType)

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = try {
            defaults.checkServerTrusted(chain, authType)
        } catch (e: java.security.cert.CertificateException) {
            (stored ?: throw e).checkServerTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = defaults.acceptedIssuers + (stored?.acceptedIssuers ?: emptyArray())
    }
    return SSLContext.getInstance("TLS").apply { init(null, arrayOf(combined), null) }
}

private fun trustManager(ks: KeyStore?): X509TrustManager =
    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        .trustManagers.filterIsInstance<X509TrustManager>().first()
