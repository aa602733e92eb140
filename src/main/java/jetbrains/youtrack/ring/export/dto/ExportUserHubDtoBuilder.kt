/*
 * Converts a user into a Hub user payload with ban state, display name, login, Jabber name, email,
 * project roles, group memberships and details. Emails that fail the pattern check are dropped
 * with a warning.
 */
package jetbrains.youtrack.ring.export.dto

import java.util.regex.Pattern

import jetbrains.charisma.persistent.xdAllUsersGroup
import jetbrains.jetpass.rest.dto.EmailJSON
import jetbrains.jetpass.rest.dto.JabberJSON
import jetbrains.jetpass.rest.dto.ProfileJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.userRoles
import jetbrains.youtrack.ring.export.roleJsonBuilder
import jetbrains.youtrack.ring.export.userDetailJsonBuilder
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.toList
import mu.KLogging

open class ExportUserHubDtoBuilder : HubDtoBuilder<XdUser, UserJSON> {
  companion object : KLogging() {
    private const val HUB_EMAIL_REGEXP = "([\\w-]+([+.][\\w-]+)*)@([\\w-]+\\.)+[a-z]{2,}\$"
    private val HUB_EMAIL_PATTERN: Pattern = Pattern.compile(HUB_EMAIL_REGEXP, Pattern.CASE_INSENSITIVE)

    /**
     * Returns null when the user has no email or it fails the pattern, so the profile is sent
     * without an email.
     */
    fun toEmailJson(user: XdUser) = user.email?.let { email ->
      if (HUB_EMAIL_PATTERN.matcher(email).matches()) {
        EmailJSON().apply {
          this.email = user.email
          // Only root users have their email marked verified; for other users verified is left
          // unset.
          if (user.root) {
            verified = true
          }
        }
      } else {
        logger.warn("Email ${user.email} is not valid and cannot be exported into Hub")
        null
      }
    }
  }

  override fun build(entity: XdUser): UserJSON =
    UserJSON().apply {
      banned = entity.banned
      name = entity.visibleName
      profile = ProfileJSON().apply {
        jabber = JabberJSON().apply {
          jabber = entity.jabberAccountName
        }
        email = toEmailJson(entity)
      }
      login = entity.login
      projectRoles = roleJsonBuilder.toHubProjectRolesJson(entity.userRoles)
      groups = getUserGroupsJSON(entity)
      details = userDetailJsonBuilder.getUserDetails(entity)
    }

  /**
   * References only groups that already have a Hub uuid. The all-users group is always appended,
   * so the list is never empty.
   */
  protected fun getUserGroupsJSON(user: XdUser): List<UserGroupJSON> =
    user.groups.toList().filter { it.hubUuid != null }.map {
      UserGroupJSON().apply {
        id = it.hubUuid
      }
    } + UserGroupJSON().apply { id = xdAllUsersGroup.hubUuid }
}
