/*
 * Refactoring step that looks up the guest account's Hub identifier, then resolves and syncs that
 * user from Hub, marking itself applied only when the sync finishes without an exception.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.sync.RingUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.stereotype.Component

@Component
class RefactoringSyncGuest : XdRefactoring() {

    override val name = "Sync guest user data from Hub"

    override fun apply(meta: XdApplicationMetaData) {

        // Any exception is logged and swallowed, so markApplied is skipped and the caller
        // continues normally.
        try {
            val guest = security.guest
            RingUser(guest.toXd<XdEntity>().hubUuidNotNull).resolveAndSync()
            markApplied()
        } catch (e: Exception) {
            logger.warn("Guest sync refactoring cannot be applied", e)
        }
    }

    companion object : KLogging()
}
