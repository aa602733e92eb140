/*
 * Pulls user groups, project teams and users from Hub, in that order, and applies each record to
 * local data as a user-triggered maintenance job. Each load method pages through Hub with one
 * Filter, moving skip forward by the page size until an empty page comes back, and collects the
 * results in a HashSet. Groups and teams are each resolved inside one transaction, while users are
 * flushed in batches within a single transaction. The inherited status property is rewritten at
 * each stage to show progress, and the security cache is invalidated only after all three stages
 * finish without an exception reaching run.
 */
package jetbrains.youtrack.ring.maintenance

import java.util.HashSet

import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.ProjectTeamClient
import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.jetpass.client.accounts.UserGroupClient
import jetbrains.jetpass.rest.dto.ProjectTeamJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.sync.RingGroup
import jetbrains.youtrack.ring.sync.RingTeam
import jetbrains.youtrack.ring.sync.RingUser
import jetbrains.youtrack.security.securityCacheContainer

import mu.KLogging

import org.springframework.stereotype.Component

@LocalScoped
@Component
class SyncUsersWithHubJob : HubIntegrationUserActionJob("Hub data sync job") {
    override val uiName get() = localizer.localizedMsg("SyncUsersWithHubJob.Sync")

    override val uiDescription get() = localizer.localizedMsg("SyncUsersWithHubJob.Sync_user_accounts_and_groups_with_Hub")

    override val ordinal get() = 0

    /**
     * These are getters, so each access reads the current hubClient rather than one captured at
     * construction, and all three use the long-timeout accounts client.
     */
    private val userClient: UserClient
        get() = hubClient.accountsClientWithLongTimeouts.userClient

    private val groupClient: UserGroupClient
        get() = hubClient.accountsClientWithLongTimeouts.userGroupClient

    private val teamClient: ProjectTeamClient
        get() = hubClient.accountsClientWithLongTimeouts.projectTeamClient

    /**
     * An exception from any stage, such as a failed first page fetch, skips the remaining stages
     * and the cache invalidation and is only logged.
     */
    override fun run() {
        try {
            loadAndSyncGroups()
            loadAndSyncTeams()
            loadAndSyncUsers()
            securityCacheContainer.invalidate()
        } catch (e: Exception) {
            persistentLog.error("Failed to sync data with Hub", e)
        }

    }

    private fun loadAndSyncGroups() {
        status = "Syncing user groups"
        val ringGroups = loadGroups()
        try {
            // All groups are resolved in one transaction, and an exception inside it is logged
            // while the count below is still reported.
            transactional {
                ringGroups.forEach { group -> RingGroup(group).resolve() }
            }
        } catch (e: Exception) {
            persistentLog.warn("Failed to sync user group list from Hub", e)
        }

        persistentLog.info("${ringGroups.size} user groups synchronized with Hub")
    }

    private fun loadGroups(): Collection<UserGroupJSON> {
        val ringUserGroups = HashSet<UserGroupJSON>()
        val filter = Filter()
        filter.top(RING_PAGE_SIZE)
        var offset = 0
        filter.skip(offset)

        // The first page is fetched outside the try, so its failure propagates to run.
        var page = groupClient.getUserGroupPage(filter, RingGroup.SYNC_PARTIAL)

        while (!page.usergroups.isEmpty()) {
            ringUserGroups.addAll(page.usergroups)
            // If a later fetch fails, page keeps its old content and offset has already moved on,
            // so the old page is added again and the next pass tries the following offset.
            try {
                offset += RING_PAGE_SIZE
                filter.skip(offset)
                page = groupClient.getUserGroupPage(filter, RingGroup.SYNC_PARTIAL)
            } catch (e: Throwable) {
                persistentLog.warn("Problems during loading user groups in youtrack (processed = ${offset - RING_PAGE_SIZE})", e)
            }

        }
        return ringUserGroups
    }

    private fun loadAndSyncTeams() {
        status = "Syncing project teams"
        val projectTeams = loadTeams()
        try {
            transactional {
                projectTeams.forEach { team -> RingTeam(team).resolveAndSync() }
            }
        } catch (e: Exception) {
            persistentLog.warn("Failed to sync project team list from Hub", e)
        }

        persistentLog.info("${projectTeams.size} project teams synchronized with Hub")
    }

    private fun loadTeams(): Collection<ProjectTeamJSON> {
        val hubTeams = HashSet<ProjectTeamJSON>()
        val filter = Filter()
        // The Hub query leaves out teams of the project named Global.
        filter.query("not project: Global")
        filter.top(RING_PAGE_SIZE)
        var offset = 0
        filter.skip(offset)

        var page = teamClient.getProjectTeamPage(filter, RingTeam.TEAM_PARTIAL)

        while (!page.projectteams.isEmpty()) {
            hubTeams.addAll(page.projectteams)
            try {
                offset += RING_PAGE_SIZE
                filter.skip(offset)
                page = teamClient.getProjectTeamPage(filter, RingTeam.TEAM_PARTIAL)
            } catch (e: Throwable) {
                persistentLog.warn("Problems during loading project teams in youtrack (processed = ${offset - RING_PAGE_SIZE})", e)
            }

        }
        return hubTeams
    }

    private fun loadAndSyncUsers() {
        status = "Loading users"
        val users = loadUsers()
        status = "Syncing users"
        syncUsers(users)
        persistentLog.info("${users.size} users synced with Hub")
    }

    private fun loadUsers(): Collection<UserJSON> {
        val ringUsers = HashSet<UserJSON>()
        val filter = Filter()
        filter.top(RING_PAGE_SIZE)
        var offset = 0
        filter.skip(offset)

        var page = userClient.getUserPage(filter, RingUser.SYNC_PARTIAL)

        while (!page.users.isEmpty()) {
            ringUsers.addAll(page.users)
            // Reports a running total of users collected so far, which is not the number synced.
            status = ringUsers.size.toString() + " users loaded"
            try {
                offset += RING_PAGE_SIZE
                filter.skip(offset)
                page = userClient.getUserPage(filter, RingUser.SYNC_PARTIAL)
            } catch (e: Exception) {
                persistentLog.warn("Problems during loading users in youtrack (processed = ${offset - RING_PAGE_SIZE})", e)
            }

        }
        return ringUsers
    }

    private fun syncUsers(ringUsers: Collection<UserJSON>) {
        var count = 0
        val total = ringUsers.size
        // The batch size is one thousandth of the total and at least 1: 250000 users give 250, so
        // the logging and flushing below happen about 1000 times, while any count under 2000 gives
        // 1, meaning every user.
        val batchSize = Math.max(1, ringUsers.size / 1000)//we need to log every 0.1%
        transactional {
            for (json in ringUsers) {
                RingUser(json).resolveAndSyncWithLocale()
                ++count
                if (count % batchSize == 0) {
                    logger.info("$count users out of $total synced with Hub")
                    try {
                        // A per-batch flush writes pending changes without ending the transaction,
                        // and a failed flush is reverted and logged so the loop goes on with the
                        // next users.
                        flush()
                    } catch (e: Exception) {
                        revert()
                        persistentLog.warn("Can't sync user with Hub: " + e.message, e)
                    }

                    status = "$count users synced"
                }
            }
            // The final flush covers what is left after the last full batch, for example the last
            // 100 of 250100 users with a batch size of 250.
            try {
                flush()
            } catch (e: Exception) {
                revert()
                persistentLog.warn("Can't sync user with Hub: " + e.message, e)
            }

            status = "$total users synced"
        }
    }

    companion object : KLogging() {

        /**
         * Page size for all three Hub listings, used both as the top limit and as the skip
         * increment.
         */
        private const val RING_PAGE_SIZE = 200
    }
}
