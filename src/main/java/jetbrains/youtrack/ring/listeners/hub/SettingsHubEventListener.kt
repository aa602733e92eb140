/*
 * Copies Hub settings into local configuration whenever a settings object is added or updated. The
 * event's target id is looked up in ringApi.settingsDAO, and the result is dispatched by its
 * concrete type. License data goes to the application metadata, Jabber and SMTP data go to the
 * notifications config, and public settings switch the locale. Some branches apply only when Hub
 * is embedded or, for licenses, when not hosted. Settings that fail validation are skipped, and
 * the earlier values stay in place.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.charisma.installation.localizationService
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.settings.JabberSettings
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.api.settings.PublicSettings
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.api.settings.Settings
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.XdMailSendProtocol
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.persistence.ringSettings
import mu.KLogging

class SettingsHubEventListener : FilteringHubEventListener<Settings>(false) {
    companion object : KLogging()

    override fun handleAdded(event: Event) {
        updateSettings(event)
    }

    override fun handleUpdated(event: Event) {
        updateSettings(event)
    }

    private fun updateSettings(event: Event) {
        // With a non-null target type, the cast throws when the DAO has no entry for the id, so
        // that case never reaches the else branch.
        when (val settings = ringApi.settingsDAO[event.targetId] as Settings) {
            is LicenseSettings -> {
                // A license is applied only when it is attached to this instance's own service and
                // the installation is not hosted.
                if (ringSettings.serviceId == settings.service?.id && !ConfigurationUtil.isYoutrackHosted()) {
                    xdApplicationMetaData.username = settings.licenseName
                    xdApplicationMetaData.license = settings.licenseKey
                }
            }
            is JabberSettings -> {
                // Invalid enabled settings leave every stored Jabber field unchanged rather than
                // writing a partial configuration.
                if (isValid(settings)) {
                    with(XdNotificationsConfig.get()) {
                        enableJabber = settings.isEnabled
                        jabberServer = settings.host
                        jabberServiceName = settings.serviceName
                        jabberPort = settings.port
                        jabberLogin = settings.login
                        jabberPassword = settings.password
                    }
                }
            }
            is SMTPSettings -> {
                // SMTP settings are taken from Hub only when Hub is embedded.
                if (ringConfig.hasEmbeddedHub() && isValid(settings)) {
                    with(XdNotificationsConfig.get()) {
                        enableSmtp = settings.isEnabled
                        smtpHost = settings.host
                        smtpPort = settings.port
                        smtpFrom = settings.from
                        smtpLogin = settings.login
                        smtpPassword = settings.password
                        mailProtocol = XdMailSendProtocol.fromString(settings.protocol)
                    }
                }
            }
            is PublicSettings -> {
                if (ringConfig.hasEmbeddedHub()) {
                    // The locale must be non-null or the `!!` throws; changeLocale is called once
                    // for each supported locale whose language matches, so a language with two
                    // regional variants triggers two calls.
                    localizer.supportedLocales
                            .filter { it.locale.language == settings.locale!!.language }
                            .forEach { localizationService.changeLocale(it.locale) }
                }
            }
            else -> logger.warn("Unknown settings type seceived from Hub [${event.targetType}], ignoring")
        }
    }

    /**
     * Disabled settings always pass; enabled ones need host, port and sender, so an enabled config
     * with a null port is rejected.
     */
    private fun isValid(settings: SMTPSettings) =
        !settings.isEnabled ||
                settings.host != null &&
                settings.port != null &&
                settings.from != null

    /**
     * Disabled settings always pass; enabled ones need login, port and host.
     */
    private fun isValid(settings: JabberSettings) = !settings.isEnabled || settings.login != null &&
            settings.port != null &&
            settings.host != null &&
            settings.port != null
}
