/*
 * Grants the CREATE_WORK_ITEM permission to the roles matched by a query for roles holding
 * CREATE_NOT_OWN_WORK_ITEM or UPDATE_WORK_ITEM, identified by their Hub uuids.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.hubUuid
import mu.KLogging

open class RefactoringAddCreateWorkItemPermission : XdRefactoring() {
    companion object: KLogging()

    override fun apply() {
        try {
            addPermissionToRoleByQuery(
                    "permission: ${Permission.CREATE_NOT_OWN_WORK_ITEM.hubUuid} or permission: ${Permission.UPDATE_WORK_ITEM.hubUuid}",
                    Permission.CREATE_WORK_ITEM)
            // Reached only if the grant throws nothing; any exception is logged as a warning and
            // the refactoring is left unmarked.
            markApplied()
        } catch (e: Exception) {
            logger.warn("Create work item permission cannot be applied", e)
        }
    }
}
