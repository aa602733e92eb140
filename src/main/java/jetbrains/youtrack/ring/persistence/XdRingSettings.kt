/*
 * Stores one persistent record of Ring connection settings and keeps it in line with configuration
 * parameters. On first creation the record gets a new export log profile and a random konnector
 * key. updateFromConfigurationProperties then copies the enabled flag, url, service id and secret
 * from any parameters that are set. internalUrl reads a separate configured address and falls back
 * to the stored url.
 */
package jetbrains.youtrack.ring.persistence

import java.util.UUID

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer

import kotlinx.dnq.XdEntity
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

class XdRingSettings(entity: Entity) : XdEntity(entity) {
    var enabled: Boolean by xdBooleanProp()
    var url: String? by xdStringProp()
    var serviceId: String? by xdStringProp()
    var secret: String? by xdStringProp()
    var konnectorKey: String? by xdStringProp()

    var konnectorServiceId: String? by xdStringProp()
    var konnectorSecret: String? by xdStringProp()

    var profile by xdLink1(XdExportLog)


    /**
     * initSingleton runs only when the singleton record is first created, so the random konnector
     * key is generated once and then kept.
     */
    companion object : XdSingletonEntityType<XdRingSettings>("RingSettings", LegacyStoreContainer) {
        override fun XdRingSettings.initSingleton() {
            profile = XdExportLog.new()
            konnectorKey = UUID.randomUUID().toString()
        }

        const val RING_ENABLED = "jetbrains.youtrack.ring.enabled"
        const val RING_SERVICE_ID = "jetbrains.youtrack.ring.service.id"
        const val RING_DEFAULT_SERVICE_ID = "jetbrains.youtrack.ring.service.id.default"
        const val RING_SERVICE_SECRET = "jetbrains.youtrack.ring.service.secret"
        const val RING_DEFAULT_SERVICE_SECRET = "jetbrains.youtrack.ring.service.secret.default"
    }

    /**
     * Returns the stored url when the internalUrl parameter is absent.
     */
    val internalUrl: String?
        get() = ConfigurationParameter.getParameter("jetbrains.youtrack.ring.internalUrl") ?: url

    /**
     * The default service id and secret are applied first and fill only null fields; the explicit
     * parameters run afterwards and overwrite. If both default and explicit service id are set,
     * the explicit one wins.
     */
    fun updateFromConfigurationProperties() {
        ConfigurationParameter.getParameter(RING_ENABLED)?.let {
            // Any value other than a case-insensitive "true" yields false.
            val updatedEnabled = java.lang.Boolean.parseBoolean(it)
            if (enabled != updatedEnabled) {
                enabled = updatedEnabled
            }
        }

        ConfigurationParameter.getParameter("jetbrains.youtrack.ring.url")?.let {
            // Trims whitespace and removes at most one trailing slash, so " base/ " becomes "base"
            // and "base//" becomes "base/".
            val updatedURL = it.trim().replaceFirst(Regex("/$"), "")
            if (url != updatedURL) {
                url = updatedURL
            }
        }

        ConfigurationParameter.getParameter(RING_DEFAULT_SERVICE_ID)?.let {
            if (serviceId == null) {
                serviceId = it
            }
        }

        ConfigurationParameter.getParameter(RING_DEFAULT_SERVICE_SECRET)?.let {
            if (secret == null) {
                secret = it
            }
        }

        ConfigurationParameter.getParameter(RING_SERVICE_ID)?.let {
            if (serviceId != it) {
                serviceId = it
            }
        }

        ConfigurationParameter.getParameter(RING_SERVICE_SECRET)?.let {
            if (secret != it) {
                secret = it
            }
        }
    }
}
