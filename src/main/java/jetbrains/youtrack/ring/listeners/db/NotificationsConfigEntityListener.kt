/*
 * Keeps Hub's notification config in step with local changes and guards the SMTP setting. Adds are
 * exported, updates are pushed and removals are ignored. The before-constraints override does not
 * call super, so updates skip the base read-only check.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.persistence.ringSettings

class NotificationsConfigEntityListener : HubReplicatingXdEntityAdapter<XdNotificationsConfig>() {

    override fun areChangesInterestingForHub(old: XdNotificationsConfig, current: XdNotificationsConfig) = true

    override fun added(added: XdNotificationsConfig) { hubAdapterFactory.notificationConfigAdapter.export(added) }

    override fun updatedSyncBeforeConstraints(old: XdNotificationsConfig, current: XdNotificationsConfig) {
        // Only a change from SMTP enabled to disabled, while ring settings are enabled, is
        // checked; for example, old true and current false.
        if (ringSettings.enabled && old.enableSmtp && !current.enableSmtp) {
            // Throwing here, before constraints, rejects the update whenever Hub's public settings
            // require email verification.
            if (ringApi.settingsDAO.publicSettings.isEmailVerificationRequired) {
                throw LocalizedLogicException(LocalizationObject("NotificationsConfigEntityListener.You_cannot_disable_the_SMTP_notification"))
            }
        }
    }

    override fun updated(old: XdNotificationsConfig, current: XdNotificationsConfig) = hubAdapterFactory.notificationConfigAdapter.update(current)

    override fun removed(removed: XdNotificationsConfig) {}
}
