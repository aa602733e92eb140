/*
 * Passes ADMIN_READ_APP and a Hub query that selects by the Hub uuid of ADMIN_UPDATE_APP to
 * addPermissionToRoleByQuery. Any thrown exception is logged, and the refactoring then stays
 * unmarked.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.hubUuid
import mu.KLogging
import org.springframework.stereotype.Component

@Component
class RefactoringSupportLowLevelReadAdminPermission : XdRefactoring() {
    override val name = "Assign low level read admin permission to those who have low level admin"

    override fun apply(meta: XdApplicationMetaData) {
        try {
            // The query text is "permission: " followed by the uuid string, built from the
            // ADMIN_UPDATE_APP hubUuid at call time.
            addPermissionToRoleByQuery("permission: ${Permission.ADMIN_UPDATE_APP.hubUuid}", Permission.ADMIN_READ_APP)
            markApplied()
        } catch (e: Exception) {
            logger.warn("Admin read permission cannot be applied", e)
        }
    }

    companion object : KLogging()
}
