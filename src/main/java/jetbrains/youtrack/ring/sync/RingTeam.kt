/*
 * Maps a Hub project team onto a local user group and copies the team's name, team marking and
 * members into it. `resolveAndSync` first looks for a group by stored Hub id, falling back to one
 * with the team's name. It then either creates a new group through `hubImportSynchronizer` or
 * merges the groups that `MergeIterable.team` yields using `RingGroupMerger`. The secondary
 * constructor fetches the team from Hub with `TEAM_PARTIAL` fields, and a null team makes
 * `resolveAndSync` return null without touching any group.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.charisma.main.isEmpty
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.markAsTeam
import jetbrains.youtrack.ring.client.hubClient
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import mu.KLogging

class RingTeam(private val team: ProjectTeam?) {

    companion object : KLogging() {

        /**
         * Requests only the fields read below: team id, name, project id, alias ids and actions,
         * and user ids.
         */
        val TEAM_PARTIAL: Partial<Partial.ProjectTeam> = Partial.projectTeam(
            Partial.ProjectTeam.ID,
            Partial.ProjectTeam.NAME,
            Partial.ProjectTeam.PROJECT(Partial.Project.ID),
            Partial.ProjectTeam.ALIASES(Partial.Alias.ID, Partial.Alias.ACTION),
            Partial.ProjectTeam.USERS(Partial.User.ID)
        )
    }

    constructor(hubTeamUuid: String) : this(hubClient.accountsClient.projectTeamClient.getProjectTeam(hubTeamUuid, TEAM_PARTIAL))

    fun resolveAndSync(): XdUserGroup? {

        if (team == null) {
            return null
        }

        var group = XdUserGroup.all().filter { it.hubUuid eq team.id }.firstOrNull()
        val userGroupSameName = XdUserGroup.all().filter { it.name eq team.name }
        // As a fallback, adopt a group whose name equals the team name by writing the team id into
        // it, so that lookups by Hub id find it from now on.
        if (group == null) {
            group = userGroupSameName.firstOrNull()
            if (group != null) {
                logger.info("User group ${team.name} has been mapped to Hub team of the same name")
                group.hubUuid = team.id
            }
        }

        // A new group is created when nothing matches the team, otherwise the matching groups are merged into one
        val teamsToMerge = MergeIterable.team(team)
        group = when {
            teamsToMerge.isEmpty() -> createTeamGroup(team)
            else -> RingGroupMerger().merge(teamsToMerge).apply {
                hubUuid = team.id
                markAsTeam(team.project.id)
            }
        }

        // The name is applied only if no group has it yet or the group holding it is this one. If
        // some other group already has the team's name, renaming would give two groups the same
        // name, so the current name is kept.
        if (userGroupSameName.isEmpty || userGroupSameName.contains(group)) {
            group.name = team.name
        } else {
            logger.info("User group ${group.name} won't be assigned a new name from Hub (${team.name}) to avoid name conflict")
        }

        // Membership is replaced rather than merged. Hub users with no local user of the same Hub
        // id are dropped, duplicates are removed, and a null user list leaves the group empty.
        group.users.clear()
        team.users
            ?.map { hubUser -> XdUser.filter { it.hubUuid eq hubUser.id }.firstOrNull() }
            ?.filterNotNull()
            ?.distinct()
            ?.let { group.users.addAll(it) }

        return group
    }

    private fun createTeamGroup(team: ProjectTeam): XdUserGroup {
        // The synchronizer is keyed by team id and receives `findAlreadyImported`, which looks up
        // a group with this Hub id, and `doImport`, which creates a new group marked as the
        // team's.
        return hubImportSynchronizer.doImport(object : HubImportSynchronizer.ImportSpec<XdUserGroup>(team.id) {
            override fun findAlreadyImported(): XdUserGroup? {
                return XdUserGroup.all().filter { it.hubUuid eq team.id }.firstOrNull()
            }

            override fun doImport(): XdUserGroup {
                return XdUserGroup.new(team.name) {
                    hubUuid = team.id
                    markAsTeam(team.project.id)
                }
            }
        })
    }
}
