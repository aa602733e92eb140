/*
 * Grants the READ_PROJECT_BASIC permission to each Hub role that holds the read, create or private
 * read issue permission, then passes every default role to the default role adapter's update. The
 * refactoring is marked applied only when all these steps finish. Any exception is logged as a
 * warning and leaves it unmarked.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.hubUuid
import mu.KLogging
import org.springframework.stereotype.Component

@Component
class RefactoringSupportReadProjectBasicPermission : XdRefactoring() {

    companion object: KLogging()

    override fun apply(meta: XdApplicationMetaData) {
        try {
            val roleClient = hubClient.accountsClient.roleClient
            val filter = Filter()
            // The query ORs the three permission UUIDs, so it matches roles that hold any one of
            // them.
            filter.query(
                "permission: ${Permission.READ_ISSUE.hubUuid} or " +
                    "permission: ${Permission.CREATE_ISSUE.hubUuid} or " +
                    "permission: ${Permission.PRIVATE_READ_ISSUE.hubUuid}"
            )
            // Only the items of the one returned page are processed.
            val hubRoles = roleClient.getRolePage(filter, null).items
            hubRoles.forEach { hubRole ->
                val permission = PermissionJSON()
                permission.id = Permission.READ_PROJECT_BASIC.hubUuid

                ringApi.roleDAO.addPermission(hubRole, permission)

            }
            // This runs only after every matched Hub role has been extended.
            val defaultRoles = DefaultRole.values()
            defaultRoles.forEach { role ->
                hubAdapterFactory.getDefaultRoleAdapter().update(role)
            }

            // If an earlier step throws, this line is skipped, yet permissions that were already
            // added stay in place.
            this.markApplied()
        } catch (ex: Exception) {
            logger.warn("Basic project read permission cannot be applied", ex)
        }
    }

}
