package jetbrains.youtrack.ring.cache

import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.ring.impl.hubSecurity

import kotlinx.dnq.toXd

/**
 * Permitted custom fields of one Hub user: projects come from the Hub permission cache, group
 * membership from the snapshot.
 */
class HubPermissionsData(private val ringUserId: String,
                         private val userId: EntityId,
                         snapshot: ProjectCustomFieldsSnapshot) : BasePermissionsData() {
    /**
     * Runs in init, after ringUserId and userId are assigned, so the overrides can read them
     * during the calculation.
     */
    init {
        calculateProjectCustomFields(snapshot)
    }

    /**
     * Hub's projects for the user become local entities. toSet drops any that map to the same
     * project.
     */
    override fun getProjectsForPermission(permission: Permission): Set<XdProject> =
            hubSecurity.getProjects(ringUserId, permission, false).map { it.toXd<XdProject>() }.toSet()

    /**
     * A field without a visibleTo/updatableBy group is open to everyone.
     */
    override fun isInGroup(group: XdUserGroup?, snapshot: ProjectCustomFieldsSnapshot): Boolean =
            group == null || snapshot.groupToUsers[group]?.contains(userId) == true
}
