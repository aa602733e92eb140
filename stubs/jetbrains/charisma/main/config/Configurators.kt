// Stand-in for the host's mail and Jabber configurators: the settings in effect, read from the notification settings.
package jetbrains.charisma.main.config

import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.ssl.XdStorageEntry

class SmtpConfig(
    val smtpHost: String?, val smtpPort: Int, val smtpFrom: String?, val smtpLogin: String?,
    val smtpPassword: String?, val sslKey: XdStorageEntry?, val smtpEnvelopeFrom: String?
)

class JabberConfig(
    val jabberServer: String?, val jabberPort: Int, val jabberServiceName: String?,
    val jabberLogin: String?, val jabberPassword: String?
)

class EmailConfigurator {
    val config: SmtpConfig
        get() = with(XdNotificationsConfig.get()) {
            SmtpConfig(smtpHost, smtpPort ?: 25, smtpFrom, smtpLogin, smtpPassword, sslKey, smtpEnvelopeFrom)
        }
}

class JabberConfigurator {
    val config: JabberConfig
        get() = with(XdNotificationsConfig.get()) {
            JabberConfig(jabberServer, jabberPort ?: 5222, jabberServiceName, jabberLogin, jabberPassword)
        }
}

val emailConfigurator = EmailConfigurator()

val jabberConfigurator = JabberConfigurator()
