/*
 * Builds a Hub UserJSON for restoring a root user. The DTO is unbanned, includes the login only
 * when withLogin is true, carries its system-admin role assignments converted through
 * roleJsonBuilder, and has exactly one login detail entry.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.persistent.userRoles
import jetbrains.youtrack.ring.export.roleJsonBuilder
import jetbrains.youtrack.ring.export.userDetailJsonBuilder
import kotlinx.dnq.query.asIterable

class RestoreRootUserHubDtoBuilder(
        private val withLogin: Boolean = false
) : HubDtoBuilder<XdUser, UserJSON> {

    override fun build(entity: XdUser): UserJSON {
        return UserJSON().also { user ->
            if (withLogin) {
                user.login = entity.login
            }
            // Set to false whatever the entity's own state is.
            user.isBanned = false
            // Only assignments whose role name equals DefaultRole.SYSTEM_ADMIN's are kept. Each
            // kept assignment can still expand into several project roles.
            user.projectRoles = roleJsonBuilder.toHubProjectRolesJson(entity.userRoles.asIterable().filter { it.role.name == DefaultRole.SYSTEM_ADMIN.name })
            user.details = setOf(userDetailJsonBuilder.getLoginUserDetailsJSON(entity))
        }
    }
}
