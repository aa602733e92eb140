/*
 * When a project is cloned, copies its Hub team members and project roles to the clone. clone
 * loads both Hub projects by their cached Hub ids. It merges the source team into the target team
 * and resyncs that team, then grants each of the source's roles to the same owner on the target
 * project. All of this runs as one audit-log activity, and any exception is only logged, so a Hub
 * failure does not stop the clone.
 */
package jetbrains.youtrack.ring

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.jetpass.rest.dto.ProjectTeamJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.ProjectCloneHandler
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.sync.RingTeam
import jetbrains.youtrack.ring.sync.hubUuidCache

import mu.KLogging
import org.springframework.stereotype.Component

@Component
class HubProjectCloneHandler : ProjectCloneHandler {

    override val prerequisites: ProjectCloneHandler.Prerequisites = ProjectCloneHandler.Prerequisites.FLUSH

    override fun clone(source: XdProject, target: XdProject) {
        ringAuditLog.withActivity("Cloning project ${source.name} (${source.shortName})") {
            try {
                // return@withActivity leaves only the activity lambda: if either project is
                // missing, neither the team nor the roles are changed.
                @Suppress("USELESS_ELVIS")
                val hubProjectSource = ringApi.projectDAO.get(hubUuidCache.getProjectId(source.entity)) ?: return@withActivity
                val hubProjectClone = ringApi.projectDAO.get(hubUuidCache.getProjectId(target.entity)) ?: return@withActivity
                cloneTeam(hubProjectSource, hubProjectClone)
                cloneRoles(hubProjectSource, hubProjectClone)
            } catch (e: Exception) {
                logger.warn("Got an error while cloning a project in Hub", e)
            }
        }
    }

    private fun cloneTeam(source: Project, target: Project) {
        val team = ProjectTeamJSON(target.team)
        // The union keeps the target's current members and adds the source's members, with no
        // duplicates by equality.
        team.groups = (source.team.groups union target.team.groups.asIterable()).map { UserGroupJSON(it) }
        team.ownUsers = (source.team.ownUsers union target.team.ownUsers.asIterable()).map { UserJSON(it) }
        ringApi.projectTeamDAO.update(target.team.id, team)
        // Runs after the update, so the sync sees the merged membership.
        RingTeam(target.team.id).resolveAndSync()
    }

    private fun cloneRoles(source: Project, target: Project) {
        for (projectRole in source.projectRoles) {
            // Pairs the source role with the target project, giving the owner that role on the
            // clone.
            val pRoleJSON = ProjectRoleJSON().apply {
                project = ProjectJSON(target)
                role = RoleJSON(projectRole.role)
            }
            val owner = projectRole.owner
            // Each update sends a JSON that sets only projectRoles, and owners that are neither a
            // User nor a UserGroup are skipped.
            when (owner) {
                is User -> {
                    val userJSON = UserJSON()
                    userJSON.projectRoles = listOf(pRoleJSON)
                    ringApi.userDAO.update(projectRole.owner.id, userJSON)
                }
                is UserGroup -> {
                    val groupJSON = UserGroupJSON()
                    groupJSON.projectRoles = listOf(pRoleJSON)
                    ringApi.userGroupDAO.update(projectRole.owner.id, groupJSON)
                }
            }
        }
    }

    companion object : KLogging()
}
