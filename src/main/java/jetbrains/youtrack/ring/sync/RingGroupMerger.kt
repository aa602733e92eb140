/*
 * Collapses several local groups into one survivor. The all-users group wins when it is present;
 * otherwise the highest-entityId group not marked for deletion wins. Every other group is merged
 * or deleted with the winner as successor, according to its marker. The winner's own marker is
 * then cleared.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.charisma.persistent.xdAllUsersGroup
import jetbrains.youtrack.api.user.userGroupMergeHandlers
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import mu.KLogging

class RingGroupMerger {

    fun merge(localGroups: Iterable<XdUserGroup>): XdUserGroup {
        val winner = if (localGroups.contains(xdAllUsersGroup)) {
            xdAllUsersGroup
        } else {
            // last() throws if every group is marked for deletion. For ids 3 and 7 with 7 marked,
            // 3 wins.
            localGroups.filter { !it.shouldBeDeleted() }.sortedBy { it.entityId }.last()
        }
        // The winner is subtracted so it is never merged into itself.
        winner.merge(localGroups - winner)
        return winner
    }

    private fun XdUserGroup.merge(from: Iterable<XdUserGroup>) {
        from.forEach {
            when {
                // The merge marker is checked before the delete marker, so a group marked for both
                // is merged.
                it.shouldBeMerged() -> {
                    logger.info("Merging user group ${it.name} into ${this.name}")
                    userGroupMergeHandlers.merge(it, this)
                }
                it.shouldBeDeleted() -> {
                    logger.info("Deleting user group ${it.name} with ${this.name} as a successor")
                    userGroupMergeHandlers.deleteWithSuccessor(it, this)
                }
                else -> logger.warn("User group ${it.name} has been selected for merge, but has no active merge marker")
            }
        }
        // The marker is cleared even when some groups had no marker.
        this.clearMergeMarker()
    }

    companion object : KLogging()
}
