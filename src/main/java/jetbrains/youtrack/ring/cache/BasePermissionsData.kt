/*
 * Builds, for one user, precomputed read and write permission indexes over project custom fields,
 * keyed by prototype, by bundle and by project, and exposes them as read-only views. A subclass
 * answers two questions: which projects the user holds a permission in, and whether the user
 * belongs to a group. calculateProjectCustomFields walks a snapshot of project custom fields once
 * and fills every index from those answers. The getters only read what earlier passes stored, and
 * nothing here clears the indexes, so each pass adds to what is already there.
 */
package jetbrains.youtrack.ring.cache

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.core.dataStructures.hash.HashMap
import jetbrains.exodus.core.dataStructures.hash.HashSet
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission

abstract class BasePermissionsData {
    /**
     * Maps each prototype to the project custom fields of that prototype the user may read or
     * write; filled only by calculateProjectCustomFields.
     */
    private val prototypeToProjectField: RwPermissionMapOfSets<XdCustomFieldPrototype, XdProjectCustomField> = RwPermissionMapOfSets()
    /**
     * For each prototype, maps each project in which the user may read or update the field to the
     * Operation that grants it, for example PRIVATE_READ for a private field.
     */
    private val projectToOperation: RwPermissionMapOfMaps<XdCustomFieldPrototype, XdProject, Operation> = RwPermissionMapOfMaps()
    /**
     * Keyed by bundle entity id; only fields that have a bundle are entered here and in the
     * prototype index below.
     */
    private val bundlePermittedCustomFields: RwPermissionMapOfSets<EntityId, XdProjectCustomField> = RwPermissionMapOfSets()
    private val bundlePermittedCustomFieldPrototypes: RwPermissionMapOfSets<EntityId, XdCustomFieldPrototype> = RwPermissionMapOfSets()
    /**
     * Holds readable fields whose bundle id appears in the snapshot's allUserBundleIds; there is a
     * single set with no write counterpart.
     */
    private val readPermittedAllUsersProjectFieldSet: MutableSet<XdProjectCustomField> = HashSet()
    /**
     * Holds the underlying Entity of each permitted project custom field rather than the typed
     * wrapper.
     */
    private val permittedCustomFieldEntities: RwPermissionSet<Entity> = RwPermissionSet()
    private val permittedCustomFieldPrototypes: RwPermissionSet<XdCustomFieldPrototype> = RwPermissionSet()

    val readPermittedCustomFieldPrototypes: Set<XdCustomFieldPrototype>
        get() = permittedCustomFieldPrototypes.readSet

    val writePermittedCustomFieldPrototypes: Set<XdCustomFieldPrototype>
        get() = permittedCustomFieldPrototypes.writeSet

    val readPermittedCustomFieldEntities: Set<Entity>
        get() = permittedCustomFieldEntities.readSet

    val writePermittedCustomFieldEntities: Set<Entity>
        get() = permittedCustomFieldEntities.writeSet

    val readPermittedAllUsersProjectFields: Set<XdProjectCustomField>
        get() = readPermittedAllUsersProjectFieldSet

    fun getReadPermittedCustomFields(prototype: XdCustomFieldPrototype): Set<XdProjectCustomField> {
        return this.prototypeToProjectField.getReadSet(prototype)
    }

    fun getWritePermittedCustomFields(prototype: XdCustomFieldPrototype): Set<XdProjectCustomField> {
        return this.prototypeToProjectField.getWriteSet(prototype)
    }

    fun getProjectsToReadOperation(prototype: XdCustomFieldPrototype): Map<XdProject, Operation> {
        return this.projectToOperation.getReadMap(prototype)
    }

    fun getProjectsToWriteOperation(prototype: XdCustomFieldPrototype): Map<XdProject, Operation> {
        return this.projectToOperation.getWriteMap(prototype)
    }

    fun getBundleReadPermittedCustomFields(bundleId: EntityId): Set<XdProjectCustomField> {
        return bundlePermittedCustomFields.getReadSet(bundleId)
    }

    fun getBundleWritePermittedCustomFields(bundleId: EntityId): Set<XdProjectCustomField> {
        return bundlePermittedCustomFields.getWriteSet(bundleId)
    }

    fun getBundleReadPermittedCustomFieldPrototypes(bundleId: EntityId): Set<XdCustomFieldPrototype> {
        return bundlePermittedCustomFieldPrototypes.getReadSet(bundleId)
    }

    fun getBundleWritePermittedCustomFieldPrototypes(bundleId: EntityId): Set<XdCustomFieldPrototype> {
        return bundlePermittedCustomFieldPrototypes.getWriteSet(bundleId)
    }

    /**
     * Returns the projects in which this data's user holds the permission; the per-pass maps in
     * calculateProjectCustomFields mean each distinct permission is asked for only once per pass.
     */
    protected abstract fun getProjectsForPermission(permission: Permission): Set<XdProject>

    protected fun calculateProjectCustomFields(snapshot: ProjectCustomFieldsSnapshot) {
        // Fetched once up front because it widens both the readable projects of public fields and
        // the write operations recorded further down.
        val createIssueProjects = getProjectsForPermission(Permission.CREATE_ISSUE)
        // Per-pass caches from permission name to project set; each holds at most two keys, one
        // private and one public permission, so one pass calls getProjectsForPermission at most
        // five times counting CREATE_ISSUE.
        val readPermissionsToProject = HashMap<String, Set<XdProject>>(2)
        val writePermissionsToProject = HashMap<String, Set<XdProject>>(2)
        for (pcf in snapshot.projectCustomFields) {
            val prototype = pcf.prototype
            val project = pcf.project
            // A field whose visible group does not include the user gets no read or write entry at
            // all.
            if (!isInGroup(pcf.visibleGroup, snapshot)) {
                continue
            }

            // Private fields need PRIVATE_UPDATE_ISSUE and public ones UPDATE_ISSUE in the field's
            // own project, and the updatable group must also include the user.
            val writePermittedProjects = getWritePermittedProjects(writePermissionsToProject, pcf.isPrivate)
            if (writePermittedProjects.contains(project) && isInGroup(pcf.updatableGroup, snapshot)) {
                prototypeToProjectField.putWriteValue(prototype, pcf.projectCustomField)
                projectToOperation.putWriteValue(pcf.prototype, pcf.project, if (pcf.isPrivate) Operation.PRIVATE_UPDATE else Operation.UPDATE)
                if (pcf.bundleId != null) {
                    bundlePermittedCustomFields.putWriteValue(pcf.bundleId, pcf.projectCustomField)
                    bundlePermittedCustomFieldPrototypes.putWriteValue(pcf.bundleId, prototype)
                }
                permittedCustomFieldEntities.addWrite(pcf.projectCustomField.entity)
                permittedCustomFieldPrototypes.addWrite(prototype)
            }

            // Read access is decided independently of write access, so a field can be writable
            // without being readable if its project is missing from the read set.
            val readPermittedProjects = getReadPermittedProjects(
                    readPermissionsToProject,
                    pcf.isPrivate,
                    createIssueProjects
            )
            if (readPermittedProjects.contains(project)) {
                prototypeToProjectField.putReadValue(prototype, pcf.projectCustomField)
                projectToOperation.putReadValue(pcf.prototype, pcf.project, if (pcf.isPrivate) Operation.PRIVATE_READ else Operation.READ)
                if (pcf.bundleId != null) {
                    val bundleId: EntityId = pcf.bundleId
                    bundlePermittedCustomFields.putReadValue(bundleId, pcf.projectCustomField)
                    // Only fields that are readable and whose bundle is listed as an all-users
                    // bundle reach readPermittedAllUsersProjectFieldSet.
                    if (snapshot.allUserBundleIds.contains(pcf.bundleId)) {
                        readPermittedAllUsersProjectFieldSet.add(pcf.projectCustomField)
                    }
                    bundlePermittedCustomFieldPrototypes.putReadValue(pcf.bundleId, prototype)
                }
                permittedCustomFieldEntities.addRead(pcf.projectCustomField.entity)
                permittedCustomFieldPrototypes.addRead(prototype)
                // For a readable public field whose project is in the CREATE_ISSUE set and whose
                // updatable group includes the user, an UPDATE operation is recorded even without
                // UPDATE_ISSUE; the other write indexes stay as the write branch above left them.
                if (!pcf.isPrivate && createIssueProjects.contains(project) && isInGroup(pcf.updatableGroup, snapshot)) {
                    projectToOperation.putWriteValue(pcf.prototype, pcf.project, if (pcf.isPrivate) Operation.PRIVATE_UPDATE else Operation.UPDATE)
                }
            }
        }
    }

    /**
     * Decides whether the snapshot's user is a member of the group; how a null group is treated is
     * up to the subclass.
     */
    abstract fun isInGroup(group: XdUserGroup?, snapshot: ProjectCustomFieldsSnapshot): Boolean

    /**
     * getOrPut computes the project set for the first field of each kind and reuses it for the
     * rest of the pass.
     */
    private fun getWritePermittedProjects(writePermissionsToProject: MutableMap<String, Set<XdProject>>, isPrivate: Boolean): Set<XdProject> {
        val permission = if (isPrivate) Permission.PRIVATE_UPDATE_ISSUE else Permission.UPDATE_ISSUE
        return writePermissionsToProject.getOrPut(permission.name, { getProjectsForPermission(permission) })
    }

    /**
     * Example: READ_ISSUE in {A} and CREATE_ISSUE in {B} make public fields readable in {A, B},
     * while private fields use only the PRIVATE_READ_ISSUE projects.
     */
    private fun getReadPermittedProjects(readPermissionsToProject: MutableMap<String, Set<XdProject>>, isPrivate: Boolean, createIssueProjects: Set<XdProject>?): Set<XdProject> {
        val permission = if (isPrivate) Permission.PRIVATE_READ_ISSUE else Permission.READ_ISSUE
        return readPermissionsToProject.getOrPut(permission.name, {
            val readPermittedProjects = getProjectsForPermission(permission)
            // public fields are also readable in projects where the user may create issues
            if (!isPrivate && createIssueProjects != null) {
                // Copies into a new set before adding, so the set returned by
                // getProjectsForPermission is left unchanged.
                HashSet(readPermittedProjects).apply { addAll(createIssueProjects) }
            } else {
                readPermittedProjects
            }
        })
    }
}
