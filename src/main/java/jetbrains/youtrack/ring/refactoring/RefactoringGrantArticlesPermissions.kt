/*
 * Grants the article permissions in two tiers, matching roles by the Hub uuid of a permission they
 * already hold.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.hubUuid
import mu.KLogging

open class RefactoringGrantArticlesPermissions : XdRefactoring() {
    companion object: KLogging()

    override fun apply() {
        try {
            // Roles holding PRIVATE_UPDATE_ISSUE receive create and read rights for articles and
            // article comments.
            addPermissionToRoleByQuery("permission: ${Permission.PRIVATE_UPDATE_ISSUE.hubUuid}",
                    Permission.CREATE_ARTICLE, Permission.READ_ARTICLE,
                    Permission.CREATE_ARTICLE_COMMENT, Permission.READ_ARTICLE_COMMENT)
            // Roles holding UPDATE_PROJECT receive update and delete rights for articles and
            // article comments.
            addPermissionToRoleByQuery("permission: ${Permission.UPDATE_PROJECT.hubUuid}",
                    Permission.UPDATE_ARTICLE, Permission.DELETE_ARTICLE,
                    Permission.UPDATE_ARTICLE_COMMENT, Permission.DELETE_ARTICLE_COMMENT)
            markApplied()
        } catch (e: Exception) {
            logger.warn("Article permissions cannot be applied", e)
        }
    }
}
