/*
 * Holds one user's access profile as six arrays of interned id strings: the projects where the
 * user has read, update, private read, private update and create issue permission, and the user's
 * groups and teams that appear in a custom-field snapshot. The secondary constructor builds these
 * lists from the security service and the Ring user and passes them to the primary constructor,
 * which turns each list into an array. equals and hashCode compare only array contents, so
 * handlers built for users with the same access are equal.
 */
package jetbrains.youtrack.ring.cache

import java.util.Objects

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.dao.api.permissionCache.StringInterner
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security

class CustomFieldAccessHandler(
        readProjects: List<String>,
        updateProjects: List<String>,
        privateReadProjects: List<String>,
        privateUpdateProjects: List<String>,
        fieldGroups: List<String>,
        createIssueProjects: List<String>
) {
    private val readProjects = readProjects.toTypedArray().unifyEmpty()
    private val updateProjects = updateProjects.toTypedArray().unifyEmpty()
    private val privateReadProjects = privateReadProjects.toTypedArray().unifyEmpty()
    private val privateUpdateProjects = privateUpdateProjects.toTypedArray().unifyEmpty()
    private val fieldGroups = fieldGroups.toTypedArray().unifyEmpty()
    private val createIssueProjects = createIssueProjects.toTypedArray().unifyEmpty()

    companion object {

        // Interning each project id string means that handlers built for many users hold the same
        // String instances. Element order follows whatever getProjectsUnordered returns.
        private fun projectsWith(user: XdUser, permission: Permission, interner: StringInterner): List<String> =
            security
                .getProjectsUnordered(user.entity, permission, false)
                .map { interner.intern(it.toIdString()) }
    }

    /**
     * fieldGroups combines direct groups with transitive teams and keeps only ids found in
     * cfs.fieldGroupIds. An id that appears in both source lists stays twice.
     */
    constructor(
        user: XdUser,
        ringUser: User,
        cfs: ProjectCustomFieldsSnapshot,
        interner: StringInterner
    ) : this(
        projectsWith(user, Permission.READ_ISSUE, interner),
        projectsWith(user, Permission.UPDATE_ISSUE, interner),
        projectsWith(user, Permission.PRIVATE_READ_ISSUE, interner),
        projectsWith(user, Permission.PRIVATE_UPDATE_ISSUE, interner),
        (ringUser.groups + ringUser.transitiveTeams)
            .map { interner.intern(it.id) }
            .filter { cfs.fieldGroupIds.contains(it) },
        projectsWith(user, Permission.CREATE_ISSUE, interner)
    )

    /**
     * The six arrays are compared pairwise by content and order, so ["a","b"] and ["b","a"] make
     * two handlers unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomFieldAccessHandler) return false

        if (!readProjects.contentEquals(other.readProjects)) return false
        if (!updateProjects.contentEquals(other.updateProjects)) return false
        if (!privateReadProjects.contentEquals(other.privateReadProjects)) return false
        if (!privateUpdateProjects.contentEquals(other.privateUpdateProjects)) return false
        if (!fieldGroups.contentEquals(other.fieldGroups)) return false
        if (!createIssueProjects.contentEquals(other.createIssueProjects)) return false

        return true
    }

    /**
     * Combines per-array content hashes, so handlers that are equal under equals hash the same.
     */
    override fun hashCode(): Int {
        return Objects.hash(
            readProjects.contentHashCode(),
            updateProjects.contentHashCode(),
            privateReadProjects.contentHashCode(),
            privateUpdateProjects.contentHashCode(),
            fieldGroups.contentHashCode(),
            createIssueProjects.contentHashCode()
        )
    }

    /**
     * Returns a new zero-length array in place of an empty one, and the receiver otherwise.
     * Contents, and so equals and hashCode, are unchanged either way.
     */
    private inline fun <reified T> Array<T>.unifyEmpty() = if (isEmpty()) emptyArray<T>() else this
}
