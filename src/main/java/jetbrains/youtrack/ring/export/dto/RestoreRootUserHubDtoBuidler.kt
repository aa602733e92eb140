/*
 * Builds a user DTO that sets banned to false for the given user and fills its project roles and
 * login details through the shared role and user-detail JSON builders. All other fields stay
 * unset.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.ring.export.roleJsonBuilder
import jetbrains.youtrack.ring.export.userDetailJsonBuilder

class RestoreRootUserHubDtoBuidler: HubDtoBuilder<XdUser, UserJSON> {

    override fun build(entity: XdUser): UserJSON {
        val userJSON = UserJSON()
        userJSON.banned = false
        userJSON.projectRoles = roleJsonBuilder.toHubProjectRolesJson(entity.userRoles)
        // Details hold exactly one entry, the login details built from the entity.
        userJSON.details = setOf(userDetailJsonBuilder.getLoginUserDetailsJSON(entity))
        return userJSON
    }
}
