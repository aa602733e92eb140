/*
 * Maps between YouTrack user groups and Hub project teams. Team membership is checked live against
 * Hub through the project and user DAOs. Team lookups by project or by group read the teamGroup
 * and teamHubProject links stored on the local entities. resolveTeam looks for a local UserGroup
 * with the given Hub id; when Hub is enabled and none exists, it fetches the team from Hub and
 * passes it through RingTeam. The query helpers filter UserGroup entities on the TEAM_FOR_PROJECT
 * property.
 */
package jetbrains.youtrack.ring.impl

import com.jetbrains.teamsys.dnq.database.EntityOperations

import jetbrains.charisma.ring.ringDataStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.PropertyNotNull
import jetbrains.exodus.query.UnaryNot
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.ring.RingTeamApi
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.HUB_ID
import jetbrains.youtrack.ring.TEAM_FOR_PROJECT
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.teamGroup
import jetbrains.youtrack.ring.teamHubProject
import jetbrains.youtrack.ring.sync.hubUuidCache
import jetbrains.youtrack.ring.sync.RingTeam

import kotlinx.dnq.toXd

import mu.KLogging

import org.springframework.stereotype.Component

@Component("ringTeamApi")
class RingTeamApiImpl : RingTeamApi {

    /**
     * A user without a hub uuid is logged and treated as a non-member. Otherwise the project's Hub
     * id is looked up in the project DAO, and the Hub user is searched among that project's team
     * users.
     */
    override fun isTeamMember(user: Entity, project: Entity): Boolean {
        val hubUserId = user.hubUuid
        return if (hubUserId != null) {
            val xdProject = project.toXd<XdProject>()
            val hubProject = ringApi.projectDAO[ringDataStore.getProjectRingId(xdProject)]
            val projectTeam = hubProject?.team
            // A missing Hub project or team gives false.
            projectTeam?.let { it.users.contains(ringApi.userDAO[hubUserId]) } ?: false
        } else {
            logger.warn("User $user is not exported to Hub")
            false
        }
    }

    override fun resolveTeam(uuid: String): Entity {
        // Local lookup first: takes the first UserGroup whose HUB_ID property equals uuid.
        var group = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", PropertyEqual(HUB_ID, uuid)))
        if (ringConfig.isEnabled && EntityOperations.equals(group, null)) {
            // Reached only with Hub enabled and no local match. A team id unknown to Hub fails
            // with NullPointerException; otherwise the local group comes from
            // RingTeam(team).resolveAndSync.
            val team = ringApi.projectTeamDAO[uuid]!!
            group = RingTeam(team).resolveAndSync()?.entity
        }
        return group
    }

    override fun getTeamProject(group: Entity): Entity? {
        return group.toXd<XdUserGroup>().teamHubProject?.entity
    }

    override fun getProjectTeam(project: Entity): Entity? {
        return project.toXd<XdProject>().teamGroup?.entity
    }

    override fun getProjectTeamAsQuery(project: Entity): Iterable<Entity> {
        // A null or empty Hub id from the cache gives an empty UserGroup query, instead of a query
        // for groups whose TEAM_FOR_PROJECT equals an empty value.
        val hubId = hubUuidCache.getProjectId(project)
        return if (hubId.orEmpty().isNotEmpty()) {
            QueryOperations.query("UserGroup", PropertyEqual(TEAM_FOR_PROJECT, hubId))
        } else {
            QueryOperations.empty("UserGroup")
        }
    }

    override fun excludeTeamGroups(groups: Iterable<Entity>): Iterable<Entity> {
        // Keeps only the given groups whose TEAM_FOR_PROJECT is null, which drops every group that
        // serves as a project's team.
        return QueryOperations.query(groups, "UserGroup", UnaryNot(PropertyNotNull(TEAM_FOR_PROJECT)))
    }

    companion object : KLogging()

}
