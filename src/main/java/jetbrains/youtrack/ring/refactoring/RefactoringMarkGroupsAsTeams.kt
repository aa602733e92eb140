/*
 * Fetches Hub project teams outside the Global project and runs resolveAndSync on each through
 * RingTeam. A failure while fetching or while syncing any team is logged, and the refactoring is
 * then not marked applied.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.jetpass.client.Filter
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.sync.RingTeam
import mu.KLogging
import org.springframework.stereotype.Component

@Component
class RefactoringMarkGroupsAsTeams : XdRefactoring() {
    override val name = "Mark Hub team groups as such and merge duplicates"

    override fun apply(meta: XdApplicationMetaData) {
        try {
            val filter = Filter().apply {
                query("not project: Global")
                top(Int.MAX_VALUE) // fetches a single page of maximum size
            }
            val teams = hubClient.accountsClient.projectTeamClient
                    .getProjectTeamPage(filter, null)
                    .projectteams
            // Only the teams in the single fetched page are processed, in the order Hub returned
            // them.
            for (team in teams) {
                RingTeam(team).resolveAndSync()
            }
            // Reached only if every team synced without throwing.
            markApplied()
        } catch (e: Exception) {
            logger.warn("Failed to mark Hub team groups as teams", e)
        }
    }

    companion object : KLogging()
}
