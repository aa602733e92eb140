// Stand-in for the host's core entities: stored files, organizations, notification settings, mail protocols, user checks.
package jetbrains.youtrack.core.persistent

import java.io.ByteArrayInputStream
import java.io.InputStream
import jetbrains.exodus.entitystore.Entity
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.ssl.XdStorageEntry
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.apache.commons.codec.binary.Base64

class XdPersistentFile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPersistentFile>("PersistentFile", LegacyStoreContainer)

    private var data: String? by xdStringProp()
    var name: String? by xdStringProp()
    var mimeType: String? by xdStringProp()

    /** Stored as bytes; every read gives a fresh stream over them. */
    var content: InputStream?
        get() = data?.let { ByteArrayInputStream(Base64.decodeBase64(it)) }
        set(value) {
            data = value?.use { Base64.encodeBase64String(it.readBytes()) }
        }
}

class XdOrganization(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdOrganization>("Organization", LegacyStoreContainer)

    var name: String by xdRequiredStringProp()
    var key: String by xdRequiredStringProp()
    var description: String? by xdStringProp()
    var iconUrl: String? by xdStringProp()
    val projects: XdMutableQuery<XdProject> by xdLink0_N(XdProject)
}

class XdMailSendProtocol(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdMailSendProtocol>("MailSendProtocol", LegacyStoreContainer) {
        val SMTP by enumField()
        val SMTPS by enumField()
        val SMTP_TLS by enumField()

        /** The Hub protocol names "SMTP", "SMTP+SSL", "SMTP+TLS"; anything else is null. */
        fun fromString(value: String?): XdMailSendProtocol? = when (value?.uppercase()) {
            "SMTP" -> SMTP
            "SMTP+SSL" -> SMTPS
            "SMTP+TLS" -> SMTP_TLS
            else -> null
        }
    }
}

/** The application base URL and the mail and Jabber settings. */
class XdNotificationsConfig(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<XdNotificationsConfig>("NotificationsConfig", LegacyStoreContainer) {
        override fun XdNotificationsConfig.initSingleton() {
            baseUrl = System.getProperty("jetbrains.youtrack.baseUrl")
            defaultSmtp = true
        }
    }

    var baseUrl: String? by xdStringProp()

    @JvmName("baseUrlValue")
    fun getBaseUrl(): String? = baseUrl

    var enableSmtp: Boolean by xdBooleanProp()
    var smtpHost: String? by xdStringProp()
    var smtpPort: Int? by nullableInt()
    var smtpFrom: String? by xdStringProp()
    var smtpLogin: String? by xdStringProp()
    var smtpPassword: String? by xdStringProp()
    var smtpEnvelopeFrom: String? by xdStringProp()
    var mailProtocol: XdMailSendProtocol? by xdLink0_1(XdMailSendProtocol)
    var sslKey: XdStorageEntry? by xdLink0_1(XdStorageEntry)
    var defaultSmtp: Boolean by xdBooleanProp()
    var enableJabber: Boolean by xdBooleanProp()
    var jabberServer: String? by xdStringProp()
    var jabberServiceName: String? by xdStringProp()
    var jabberPort: Int? by nullableInt()
    var jabberLogin: String? by xdStringProp()
    var jabberPassword: String? by xdStringProp()
}

/** An optional Int property (unset: null). */
private fun <R : XdEntity> nullableInt() = object : ReadWriteProperty<R, Int?> {
    override fun getValue(thisRef: R, property: KProperty<*>) = thisRef.entity.getProperty(property.name) as Int?

    override fun setValue(thisRef: R, property: KProperty<*>, value: Int?) {
        thisRef.entity.setProperty(property.name, value)
    }
}

/** The persistent-class view of a user entity. */
class UserImpl {
    fun isSystem(user: Entity?): Boolean = user?.toXd<XdUser>()?.isSystem ?: false

    fun isService(user: Entity?): Boolean = user?.toXd<XdUser>()?.isService ?: false
}
