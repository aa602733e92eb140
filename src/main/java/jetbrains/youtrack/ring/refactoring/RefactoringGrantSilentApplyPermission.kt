/*
 * Grants APPLY_COMMANDS_SILENTLY to the roles matched by a query for roles holding UPDATE_PROJECT,
 * found by that permission's Hub uuid.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.hubUuid
import mu.KLogging

class RefactoringGrantSilentApplyPermission : XdRefactoring() {
    companion object : KLogging()

    override fun apply() {
        try {
            addPermissionToRoleByQuery("permission: ${Permission.UPDATE_PROJECT.hubUuid}",
                    Permission.APPLY_COMMANDS_SILENTLY)
            // Marked applied only if the grant does not throw; on an exception a warning is logged
            // instead.
            markApplied()
        } catch (e: Exception) {
            RefactoringGrantArticlesPermissions.logger.warn("Silent apply permission cannot be applied", e)
        }
    }
}
