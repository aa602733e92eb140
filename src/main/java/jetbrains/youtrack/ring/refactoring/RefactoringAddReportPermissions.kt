/*
 * Adds the report permissions to existing roles by matching the watch folder and issue permissions
 * those roles already hold. CREATE_WATCH_FOLDER maps to CREATE_REPORT, SHARE_WATCH_FOLDER to
 * SHARE_REPORT, and READ_ISSUE or CREATE_ISSUE to READ_REPORT.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.hubUuid
import mu.KLogging

open class RefactoringAddReportPermissions : XdRefactoring() {
    companion object: KLogging()

    override fun apply() {
        try {
            addPermissionToRoleByQuery("permission: ${Permission.CREATE_WATCH_FOLDER.hubUuid}",
                    Permission.CREATE_REPORT)
            addPermissionToRoleByQuery("permission: ${Permission.SHARE_WATCH_FOLDER.hubUuid}",
                    Permission.SHARE_REPORT)
            addPermissionToRoleByQuery("permission: ${Permission.READ_ISSUE.hubUuid} or permission: ${Permission.CREATE_ISSUE.hubUuid}",
                    Permission.READ_REPORT)
            // Marked applied only when all three grants succeed; if the second one throws, the
            // first may already be in place while the refactoring stays unmarked.
            markApplied()
        } catch (e: Exception) {
            logger.warn("Report permissions cannot be applied", e)
        }

    }
}
