/*
 * Spring component that reacts to permission changes only by writing debug log lines, one per
 * affected user or one for a global cache update.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.youtrack.api.ring.UserPermissionChangeListener
import jetbrains.youtrack.core.persistent.user.XdUser
import mu.KLogging
import org.springframework.stereotype.Component

@Component
class LoggingPermissionChangeListener : UserPermissionChangeListener {
    companion object : KLogging()
    override fun permissionsChanged(users: Sequence<XdUser>) {
        users.forEach { logger.debug("User ${it.login} has its permissions changed") }
    }

    override fun permissionsChanged() {
        logger.debug("Global permission cache update event has been fired")
    }
}
