/*
 * Mirrors local user changes to Hub through its clients and adapters. Adding a user exports it,
 * unless it is a system or service account. An update first pushes the user through an adapter
 * whose DTO builder holds the old state. A password change then rewrites the matching Hub login
 * details. A groups change removes the user from each dropped Hub group or team. Deleting a user
 * sends nothing.
 */
package jetbrains.youtrack.ring.listeners.db

import javax.ws.rs.NotFoundException

import jetbrains.jetpass.auth.module.core.rest.client.json.LoginuserdetailsJSON
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.userRoles
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.dto.ExportUserHubDtoBuilder
import jetbrains.youtrack.ring.export.dto.UpdateUserHubDtoBuilder
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.export.userDetailJsonBuilder
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.isTeam
import jetbrains.youtrack.ring.persistence.ringSettings

import kotlinx.dnq.query.toList
import kotlinx.dnq.util.getRemovedLinks
import kotlinx.dnq.util.hasChanges

import mu.KLogging

class UserEntityListener : HubReplicatingXdEntityAdapter<XdUser>() {
  /**
   * Deleting a local user sends nothing to Hub.
   */
  override fun removed(removed: XdUser) {}

  override fun updated(old: XdUser, current: XdUser) {
    // The DTO builder receives the pre-change entity, while update receives the current one.
    hubAdapterFactory.getUserAdapter(UpdateUserHubDtoBuilder(old))
      .update(current)

    if (old.hasChanges(XdUser::password)) {
      updatePassword(current)
    }

    if (old.hasChanges(XdUser::groups)) {
      // Only links removed since the old state are handled here; groups the user newly joined are
      // not touched in this method.
      removeFromGroups(current, old.getRemovedLinks(XdUser::groups).toList())
    }
  }

  private val userClient
    get() = hubClient.accountsClient.userClient

  private val userDetailsClient
    get() = hubClient.accountsClient.userDetailClient

  /**
   * Overwrites each Hub login detail of the user that matches by origin service or email with the
   * locally built details; other details stay as they are.
   */
  private fun updatePassword(user: XdUser) {
    val localDetails = userDetailJsonBuilder.getLoginUserDetailsJSON(user)
    userClient.getUserDetailsClient(user.hubUuidNotNull)
      .getUserDetailPage(null, null).items
      .filter { it is LoginuserdetailsJSON && credentialsMatch(it, user) }
      .forEach {
        userDetailsClient.updateUserDetail(
          it.id!!,
          localDetails
        )
      }
  }

  private fun removeFromGroups(user: XdUser, groups: Iterable<XdUserGroup>) {
    groups.forEach { group ->
      val userGroupId = group.hubUuid
      // A group without a Hub id is skipped with a warning, so the remaining groups are still
      // processed.
      if (userGroupId == null) {
        logger.warn { "User group ${group.name} has no valid Hub id. Group removal event will be ignored" }
        return@forEach
      }
      // Teams and plain groups are removed through different Hub clients.
      if (group.isTeam) {
        removeSafe(group, user) {
          hubClient.accountsClient.projectTeamClient.getUsersClient(userGroupId)
            .removeUser(user.hubUuidNotNull)
        }
      } else {
        removeSafe(group, user) {
          hubClient.accountsClient.userGroupClient.getUsersClient(userGroupId)
            .removeUser(user.hubUuidNotNull)
        }
      }
    }
  }

  private fun credentialsMatch(hubDetails: LoginuserdetailsJSON, localUser: XdUser): Boolean {
    val originService = hubDetails.originService
    val email = hubDetails.email
    // Either match is enough: a detail from another origin service still matches if its email
    // equals the local user's.
    val matchedByService = originService != null && ringSettings.serviceId == originService.id
    val matchedByEmail = email != null && email.email == localUser.email
    return matchedByService || matchedByEmail
  }

  override fun added(added: XdUser) {
    if (added.looksLikeHuman()) {
      hubAdapterFactory.getUserAdapter(ExportUserHubDtoBuilder()).export(added)
    }
  }

  /**
   * True only when at least one listed field changed and the current user is neither a system nor
   * a service account.
   */
  override fun areChangesInterestingForHub(old: XdUser, current: XdUser): Boolean {
    return (old.hasChanges(XdUser::banned)
      || old.hasChanges(XdUser::login)
      || old.hasChanges(XdUser::password)
      || old.hasChanges(XdUser::fullName)
      || old.hasChanges(XdUser::jabberAccountName)
      || old.hasChanges(XdUser::email)
      || old.hasChanges(XdUser::userRoles)
      || old.hasChanges(XdUser::groups))
      && current.looksLikeHuman()
  }

  private fun XdUser.looksLikeHuman() = !isSystem && !isService

  companion object : KLogging()

  /**
   * Only NotFoundException is caught and logged; any other failure propagates to the caller.
   */
  private fun removeSafe(group: XdUserGroup, user: XdUser, action: () -> Unit) {
    try {
      action.invoke()
    } catch (e: NotFoundException) {
      UserEntityListener.logger.warn {
        "Attempted to delete user ${user.hubUuid}, from group ${group.name}, but user was not found"
      }
    }
  }
}
