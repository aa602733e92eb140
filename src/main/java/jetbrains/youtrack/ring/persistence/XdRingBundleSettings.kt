/*
 * Keeps bundle and hub runtime settings as a stored entity in the legacy store, filled from
 * configuration parameters. Callers get the first stored instance through getOrCreate, or a new
 * one if none exists. updateFromConfigurationProperties then overwrites every field from the
 * current configuration and may import an extra truststore into trustStorage. isBundleDistribution
 * reads the configuration directly, not the stored field.
 */
package jetbrains.youtrack.ring.persistence

import java.io.File

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.persistent.databaseSettingsFactory
import jetbrains.charisma.persistent.isReadonly
import jetbrains.charisma.ssl.keystore.trustStorage
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

import mu.KLogging

class XdRingBundleSettings(entity: Entity) : XdEntity(entity) {
    var embeddedHubDisabled by xdBooleanProp()
    var bundleInstallationDir by xdStringProp()
    var bundleInstallationType by xdStringProp()
    var bundleListenPort by xdStringProp()
    var bundleListenAddress by xdStringProp()
    var youtrackBackupsLocation by xdStringProp()
    var youtrackLogsLocation by xdStringProp()
    var youtrackTempLocation by xdStringProp()
    var hubLogsLocation by xdStringProp()
    var hubTempLocation by xdStringProp()

    /**
     * The entity type is registered as "RingBundleSettings"; the constants below are configuration
     * parameter keys, not entity property names.
     */
    companion object : XdNaturalEntityType<XdRingBundleSettings>("RingBundleSettings", LegacyStoreContainer) {
        const val BUNDLE_CONFIGURATOR_TOKEN = "bundle.backend-api-token"
        const val BUNDLE_CONFIGURATOR_URI = "jetbrains.youtrack.ring.configurator.uri"
        const val BUNDLE_CONFIGURATOR_INTERNAL_URL = "jetbrains.youtrack.ring.configurator.internalUrl"
        const val BUNDLE_INSTALLATION_DIR = "jetbrains.youtrack.installation-dir"
        const val BUNDLE_INSTALLATION_TYPE = "jetbrains.youtrack.installation-type"
        const val DISABLE_BUNDLED_HUB = "jetbrains.youtrack.disableBundledHub"

        const val BUNDLE_LISTEN_ADDRESS = "jetbrains.youtrack.standalone.host"
        const val BUNDLE_LISTEN_PORT = "jetbrains.youtrack.standalone.port"

        const val BUNDLE_LOGS_DIR = "jetbrains.youtrack.logDir"
        const val BUNDLE_TEMP_DIR = "temp-dir"

        const val BUNDLE_HUB_LOGS_DIR = "service.hub.logs-dir"
        const val BUNDLE_HUB_TEMP_DIR = "service.hub.temp-dir"

        const val HUB_CERTIFICATE_STORE = "jetbrains.youtrack.ssl.trustStorePath"
        const val HUB_CERTIFICATE_STORE_PASSWORD = "jetbrains.youtrack.ssl.trustStorePassword"

        // The comparison ignores case, so "bundle" counts; a missing parameter gives false through
        // Kotlin's nullable String.equals.
        fun isBundleDistribution() = ConfigurationParameter.getParameter(BUNDLE_INSTALLATION_TYPE).equals("BUNDLE", true)

        @JvmStatic
        fun getOrCreate(): XdRingBundleSettings = all().firstOrNull() ?: new()
    }

    fun updateFromConfigurationProperties() {
        // On a read-only database the method writes nothing, so the stored values stay as they
        // were.
        if (isReadonly()) return

        bundleListenPort = ConfigurationParameter.getParameter(BUNDLE_LISTEN_PORT)
        bundleListenAddress = ConfigurationParameter.getParameter(BUNDLE_LISTEN_ADDRESS)
        bundleInstallationDir = ConfigurationParameter.getParameter(BUNDLE_INSTALLATION_DIR)
        // A missing installation type is stored as "WAR", while the other string fields keep null
        // when their keys are absent.
        bundleInstallationType = ConfigurationParameter.getParameter(BUNDLE_INSTALLATION_TYPE) ?: "WAR"

        // Only the exact lowercase "true" disables the hub; "TRUE" or a missing value stores
        // false.
        embeddedHubDisabled = "true" == ConfigurationParameter.getParameter(DISABLE_BUNDLED_HUB)

        youtrackBackupsLocation = databaseSettingsFactory.resolveBackupLocation()
        youtrackLogsLocation = ConfigurationParameter.getParameter(BUNDLE_LOGS_DIR)
        youtrackTempLocation = ConfigurationParameter.getParameter(BUNDLE_TEMP_DIR)

        // Falls back to the catalina.base system property, which can itself be null.
        hubLogsLocation = ConfigurationParameter.getParameter(BUNDLE_HUB_LOGS_DIR) ?: System.getProperty("catalina.base")
        hubTempLocation = ConfigurationParameter.getParameter(BUNDLE_HUB_TEMP_DIR)

        // The import runs only when a truststore path is configured; the password may still be
        // null.
        ConfigurationParameter.getParameter(HUB_CERTIFICATE_STORE)?.run {
            val certificateStorePath = this
            val certificateStorePassword = ConfigurationParameter.getParameter(HUB_CERTIFICATE_STORE_PASSWORD)
            // An import failure is only logged, so the fields already assigned above stay set and
            // the method returns normally.
            try {
                trustStorage.addTrustedCerts(File(certificateStorePath), certificateStorePassword)
            } catch (e: Exception) {
                KLogging().logger.warn("Failed to import auxiliary keystore from $certificateStorePath", e)
            }
        }
    }
}
