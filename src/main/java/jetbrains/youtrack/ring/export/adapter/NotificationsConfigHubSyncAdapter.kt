/*
 * Copies YouTrack's mail and Jabber notification settings into every matching Hub setting.
 * replicateIntoHub fetches all Hub settings without a filter. It overwrites each SMTPSettings and
 * JabberSettings instance with a DTO built from the entity flags and the current email or Jabber
 * configurator config, and leaves other setting types alone. add and update share this path, but
 * update discards the result.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.charisma.main.config.emailConfigurator
import jetbrains.charisma.main.config.jabberConfigurator
import jetbrains.jetpass.api.settings.JabberSettings
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.client.accounts.SettingClient
import jetbrains.jetpass.rest.dto.JabberSettingsJSON
import jetbrains.jetpass.rest.dto.KeyStoreJSON
import jetbrains.jetpass.rest.dto.SmtpSettingsJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.persistent.XdMailSendProtocol
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.hubUuid

class NotificationsConfigHubSyncAdapter : XdEntityHubSyncAdapter<XdNotificationsConfig>() {

    private val settingsClient: SettingClient
        get() {
            return hubClient.accountsClientWithLongTimeouts.settingsClient
        }

    override fun add(youtrackEntity: XdNotificationsConfig): HubExportResult = replicateIntoHub(youtrackEntity)

    override fun update(youtrackEntity: XdNotificationsConfig) {
        replicateIntoHub(youtrackEntity)
    }

    private fun replicateIntoHub(config: XdNotificationsConfig): HubExportResult {
        try {
            // Any exception inside, including the index error when Hub returns no settings,
            // becomes a failure result.
            val all = settingsClient.getSettingPage(null, null).items
            all.forEach { setting ->
                when (setting) {
                    is SMTPSettings -> settingsClient.updateSetting(setting.id!!, toSmtpSettings(config))
                    is JabberSettings -> settingsClient.updateSetting(setting.id!!, toXmppSettings(config))
                }
            }
            return SuccessExportResult(all[0].id!!, "Notification config synced with Hub")	//returning ID of the first Setting we found
        } catch (e: Exception) {
            return FailureExportResult("Failed to sync notification config with Hub", e)
        }
    }

    private fun toSmtpSettings(xdConfig: XdNotificationsConfig): SmtpSettingsJSON {
        val config = emailConfigurator.config
        val result = SmtpSettingsJSON().apply {
            // When SMTP is disabled, only the disabled flag is sent and the other fields stay
            // unset.
            this.isEnabled = xdConfig.enableSmtp
            if (xdConfig.enableSmtp) {
                this.host = config.smtpHost
                this.port = config.smtpPort
                // Protocols outside these three map to an empty string.
                this.protocol = when (xdConfig.mailProtocol) {
                    XdMailSendProtocol.SMTP -> "SMTP"
                    XdMailSendProtocol.SMTPS -> "SMTP+SSL"
                    XdMailSendProtocol.SMTP_TLS -> "SMTP+TLS"
                    else -> ""
                }
                this.from = config.smtpFrom
                this.login = config.smtpLogin
                this.password = config.smtpPassword
                this.keyStore = KeyStoreJSON().apply {
                    // This is null when no SSL key is set or the key has no hubUuid yet, which
                    // KeyStoreHubSyncAdapter sets on export.
                    this.id = config.sslKey?.hubUuid
                }
                // The envelope sender is used only when it is set and defaultSmtp is true. In
                // every other case it falls back to the From address.
                this.envelopeFrom = if (config.smtpEnvelopeFrom != null && xdConfig.defaultSmtp) config.smtpEnvelopeFrom else config.smtpFrom
            }
        }
        return result
    }

    private fun toXmppSettings(xdConfig: XdNotificationsConfig): JabberSettingsJSON {
        val config = jabberConfigurator.config
        val result = JabberSettingsJSON().apply {
            this.isEnabled = xdConfig.enableJabber
            if (xdConfig.enableJabber) {
                this.host = config.jabberServer
                this.port = config.jabberPort
                this.serviceName = config.jabberServiceName
                this.login = config.jabberLogin
                this.password = config.jabberPassword
                // SASL is always switched on for an enabled Jabber setting.
                this.isSASLEnabled = true
            }
        }
        return result
    }
}
