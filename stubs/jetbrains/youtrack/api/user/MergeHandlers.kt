// Stand-in for the host's user and group merge handlers: references move to the successor, the source is deleted.
package jetbrains.youtrack.api.user

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectPin
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.groupRoles
import jetbrains.youtrack.persistent.leader
import jetbrains.youtrack.persistent.userRoles
import kotlinx.dnq.query.toList

class UserMergeHandlers {
    fun merge(source: XdUser, target: XdUser) = deleteWithSuccessor(source, target)

    fun deleteWithSuccessor(victim: XdUser, successor: XdUser) {
        XdIssue.all().toList().filter { it.reporter == victim }.forEach { it.reporter = successor }
        XdProject.all().toList().filter { it.leader == victim }.forEach { it.leader = successor }
        victim.groups.toList().forEach { successor.groups.add(it) }
        victim.userRoles.toList().forEach { victim.userRoles.remove(it); successor.userRoles.add(it) }
        val pins = XdProjectPin.all().toList()
        pins.filter { it.user == victim }.forEach { pin ->
            if (pins.any { it.user == successor && it.project == pin.project }) pin.delete() else pin.user = successor
        }
        victim.delete()
    }
}

class UserGroupMergeHandlers {
    fun merge(source: XdUserGroup, target: XdUserGroup) {
        source.users.toList().forEach { target.users.add(it) }
        deleteWithSuccessor(source, target)
    }

    fun deleteWithSuccessor(victim: XdUserGroup, successor: XdUserGroup) {
        victim.groupRoles.toList().forEach { victim.groupRoles.remove(it); successor.groupRoles.add(it) }
        XdProjectCustomField.all().toList().forEach {
            if (it.visibleTo == victim) it.visibleTo = successor
            if (it.updatableBy == victim) it.updatableBy = successor
        }
        victim.delete()
    }

    fun hasUsages(group: XdUserGroup): Boolean =
        group.groupRoles.toList().isNotEmpty() ||
            XdProjectCustomField.all().toList().any { it.visibleTo == group || it.updatableBy == group }
}

val userMergeHandlers = UserMergeHandlers()

val userGroupMergeHandlers = UserGroupMergeHandlers()
