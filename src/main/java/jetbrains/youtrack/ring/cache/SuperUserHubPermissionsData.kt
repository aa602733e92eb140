/*
 * Fills this super user's permitted custom fields once, in init, from the snapshot. Both overrides
 * ignore their inputs: every project is returned for any permission, and any group, null included,
 * passes.
 */
package jetbrains.youtrack.ring.cache

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission

import kotlinx.dnq.query.toList

/**
 * Super users read and update every project custom field, whatever their groups.
 */
class SuperUserHubPermissionsData(snapshot: ProjectCustomFieldsSnapshot) : BasePermissionsData() {
    init {
        calculateProjectCustomFields(snapshot)
    }

    /**
     * The permission argument is unused; all projects are read from the database on each call.
     */
    override fun getProjectsForPermission(permission: Permission): Set<XdProject> = XdProject.all().toList().toSet()

    override fun isInGroup(group: XdUserGroup?, snapshot: ProjectCustomFieldsSnapshot) = true
}
