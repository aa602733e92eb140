/*
 * Converts a user group into a Hub group payload. It copies the name, description, auto-join flag,
 * icon and project roles, and attaches one project chosen by a heuristic.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.charisma.ring.ringDataStore
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.groupRoles
import jetbrains.youtrack.persistent.icon
import jetbrains.youtrack.ring.export.roleJsonBuilder
import jetbrains.youtrack.ring.impl.hubGlobalProjectUuid
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.toList
import mu.KLogging

open class ExportGroupHubDtoBuilder : HubDtoBuilder<XdUserGroup, UserGroupJSON> {
  companion object : KLogging() {
  }

  override fun build(entity: XdUserGroup) =
    UserGroupJSON().apply {
      name = entity.name
      description = entity.description
      autoJoin = entity.addNewUser
      iconUrl = entity.icon?.dataUri
      projectRoles = roleJsonBuilder.toHubProjectRolesJson(entity.groupRoles.asIterable())
      project = guessProject(entity)
  }

  /**
   * Tries three heuristics in turn, keeping a result only if it yields exactly one project. If
   * none yields one, or that project has no Hub id, the Hub global project id is used.
   */
  private fun guessProject(group: XdUserGroup) : ProjectJSON? {
    // The all-users group gets no project, so the DTO's project field stays null.
    if (group.allUsersGroup) return null
    var projects = XdProject.all().toList().filter {
      group.name.contains(it.name)
    }
    // Second try: projects where the group holds a role granting DELETE_NOT_OWN_COMMENT or
    // DELETE_ISSUE.
    if (projects.size != 1) projects = XdProject.all().toList().filter {
      group.groupRoles.asIterable().filter {
        roleToExport -> roleToExport.projects.contains(it)
      }.any { role ->
        role.role.permissions.contains(Permission.DELETE_NOT_OWN_COMMENT) || role.role.permissions.contains(Permission.DELETE_ISSUE)
      }
    }
    // Last try: a project whose short name prefixes the group name, so "ABC Developers" matches
    // "ABC". If "AB" also exists, two projects match and the global id wins.
    if (projects.size != 1) projects = XdProject.all().toList().filter {
      group.name.startsWith(it.shortName)
    }
    return ProjectJSON().apply {
      if (projects.size == 1) {
        val hubProjectId = ringDataStore.getProjectRingId(projects.first())
        if (hubProjectId == null) {
          logger.warn("Unexported project detected when exporting groups: ${projects.first().name}")
          id = hubGlobalProjectUuid
        } else {
          id = hubProjectId
        }
      } else {
        id = hubGlobalProjectUuid
      }
    }
  }
}
