/*
 * Collapses a set of user accounts into one surviving account. The survivor is the first guest or
 * root user if there is one; otherwise it is the not-to-be-deleted user who reported the most
 * issues. Each other user is then merged into the survivor or deleted with the survivor as
 * successor, according to its own marker. The survivor's marker is cleared last.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.youtrack.api.user.userMergeHandlers
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.size
import mu.KLogging

class RingUserMerger {
    companion object : KLogging()

    /**
     * The survivor is removed from the list, so it never processes itself. If no user is guest or
     * root and every user shouldBeDeleted, last() on the empty list throws NoSuchElementException.
     */
    fun merge(all: Iterable<XdUser>): XdUser =
            findHolyCow(all)?.let { performMerge(it, all.minus(it)) } ?: findOptimalMergeTarget(all).let { performMerge(it, all.minus(it)) }

    private fun performMerge(target: XdUser, victims: Iterable<XdUser>): XdUser {
        victims.forEach { user ->
            when {
                // The merge marker is checked first, so a user that has both markers is merged,
                // not deleted.
                user.shouldBeMerged() -> {
                    logger.info("Merging user ${user.login} into ${target.login}")
                    userMergeHandlers.merge(user, target)
                }
                user.shouldBeDeleted() -> {
                    logger.info("Removing user ${user.login} with a successor ${target.login}")
                    userMergeHandlers.deleteWithSuccessor(user, target)
                }
                else -> logger.warn("User ${user.login} has been selected for merge, but has no active merge marker")
            }
        }
        // The marker is cleared only after every other user has been handled.
        target.clearMergeMarker()
        return target
    }

    // Guest and root users always take precedence as a merge target
    private fun findHolyCow(users: Iterable<XdUser>): XdUser? = users.firstOrNull { it.isGuest || it.root }

    // Picks the non-deleted user who reported the most issues
    private fun findOptimalMergeTarget(users: Iterable<XdUser>): XdUser = users
            .filter { !it.shouldBeDeleted() }
            .map { user -> user to XdIssue.all().filter { it.reporter eq user }.size() }
            .sortedBy { it.second }
            .last()
            .first
}
