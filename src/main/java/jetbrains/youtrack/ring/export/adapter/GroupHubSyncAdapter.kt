/*
 * Exports YouTrack user groups to Hub, either creating Hub user groups or linking to Hub groups or
 * project teams that already exist. add links the all-users group to Hub's root group and creates
 * a Hub group for any other group. On a 409 conflict it looks for a same-named Hub group, then a
 * same-named project team, and links that instead. Linking stores the Hub id in hubUuid and marks
 * the group as regular or as a team. That mark later decides whether update pushes changes and
 * whether remove is allowed.
 */
package jetbrains.youtrack.ring.export.adapter

import javax.ws.rs.WebApplicationException

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.ProjectTeamClient
import jetbrains.jetpass.client.accounts.UserGroupClient
import jetbrains.jetpass.pojo.api.authority.UserGroupImpl
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.groupRoles
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.export.dto.HubDtoBuilder
import jetbrains.youtrack.ring.export.roleJsonBuilder
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.isTeam
import jetbrains.youtrack.ring.markAsRegularGroup
import jetbrains.youtrack.ring.markAsTeam

import kotlinx.dnq.query.toList

class GroupHubSyncAdapter(dtoBuilder: HubDtoBuilder<in XdUserGroup, out UserGroupJSON>) : XdEntityHubSyncAdapter<XdUserGroup>() {

    /**
     * Cast to the invariant type so that build accepts an XdUserGroup and yields a UserGroupJSON.
     * Generic arguments are erased, so the cast is not checked at run time.
     */
    private val dtoBuilder : HubDtoBuilder<XdUserGroup, UserGroupJSON> = dtoBuilder as HubDtoBuilder<XdUserGroup, UserGroupJSON>
    /**
     * Both clients are getters, so each access asks hubClient again; the team client comes from
     * the long-timeout accounts client and is used for the full team listing.
     */
    private val groupClient: UserGroupClient
        get() = hubClient.accountsClient.userGroupClient
    private val teamsClient: ProjectTeamClient
        get() = hubClient.accountsClientWithLongTimeouts.projectTeamClient

    override fun add(youtrackEntity: XdUserGroup): HubExportResult {
        var exception: Exception? = null
        // Only a WebApplicationException with status 409 leads to linking. Any other failure, or a
        // 409 with no match, falls through to the FailureExportResult at the end, carrying the
        // caught exception.
        try {
            if (youtrackEntity.allUsersGroup) {
                return retry {
                    linkExistingGroup(youtrackEntity, ringApi.userGroupDAO.rootUserGroup)
                }
            } else {
                val json = dtoBuilder.build(youtrackEntity)
                val id = retry {
                    // id!! raises a NullPointerException when the created group comes back without
                    // an id.
                    groupClient.createUserGroup(json, null).id!!
                }
                youtrackEntity.hubUuid = id
                youtrackEntity.markAsRegularGroup()
                return SuccessExportResult(id, "User group ${youtrackEntity.name} exported into Hub");
            }
        } catch (e: WebApplicationException) {
            exception = e
            // An error thrown inside this handler is not covered by the sibling catch below. So a
            // failure while searching or linking propagates to the caller instead of becoming a
            // FailureExportResult.
            if (e.response.status == 409) {
                // group already exists in hub, try to find it and link
                val groupFilter = Filter().query("name: {${youtrackEntity.name}}")
                // The first item of the name-query result is the one linked.
                val groups = groupClient.getUserGroupPage(groupFilter, null).items
                if (groups.any()) {
                    return linkExistingGroup(youtrackEntity, groups.first())
                } else {
                    // Teams are fetched as one page, with top set to Integer.MAX_VALUE, and
                    // matched by exact name in memory.
                    val teamFilter = Filter().top(Integer.MAX_VALUE)
                    val teams = teamsClient.getProjectTeamPage(teamFilter, null).items
                    val team = teams.find { it.name == youtrackEntity.name }
                    if (team != null) {
                        return linkExistingTeam(youtrackEntity, team)
                    }
                }
            }
        } catch (e: Exception) {
            exception = e
        }
        return FailureExportResult("Following user group cannot be exported to Hub: ${youtrackEntity.name}", exception)
    }

    private fun linkExistingGroup(group: XdUserGroup, hubGroup: UserGroup): HubExportResult {
        val ringId = hubGroup.id
        // Each project role of the YouTrack group is added to the existing Hub group before the
        // link is recorded.
        val hubRoles = roleJsonBuilder.toHubProjectRoles(group.groupRoles.toList())
        for (projectRole in hubRoles) {
            ringApi.userGroupDAO.addRole(ringId, projectRole)
        }
        group.hubUuid = ringId
        group.markAsRegularGroup()
        // After linking, the Hub group's name and description are overwritten with the YouTrack
        // values.
        val groupImpl = UserGroupImpl()
        groupImpl.name = group.name
        groupImpl.description = group.description
        ringApi.userGroupDAO.update(ringId, groupImpl)
        return SuccessExportResult(ringId,
            "User group ${group.name} linked to Hub user group ${hubGroup.name}")
    }

    private fun linkExistingTeam(group: XdUserGroup, hubTeam: ProjectTeam): HubExportResult {
        // A team link records only the team id and marks the group with the team's project id; no
        // roles, name or description are pushed.
        group.hubUuid = hubTeam.id
        group.markAsTeam(hubTeam.project.id)
        return SuccessExportResult(hubTeam.id, "User group ${group.name} linked to Hub project team ${hubTeam.name}")
    }

    override fun update(youtrackEntity: XdUserGroup) {
        // Groups linked to a team are skipped without any error or log.
        if (!youtrackEntity.isTeam) {
            ringApi.userGroupDAO.update(youtrackEntity.hubUuidNotNull, dtoBuilder.build(youtrackEntity))
        }
    }

    override fun remove(youtrackEntity: XdUserGroup) {
        // Groups linked to a team throw here instead of being deleted in Hub.
        if (youtrackEntity.isTeam) {
            throw IllegalStateException("${youtrackEntity.name} is a project team and cannot be removed directly")
        }
        ringApi.userGroupDAO.delete(youtrackEntity.hubUuidNotNull)
    }
}
