/*
 * Answers which project custom fields and prototypes a user may read or write, and through which
 * Operation in each project. Each query first looks up precomputed permission data by the user's
 * userKey in the volatile data field. If found, it wraps the stored sets as queries. If not, it
 * computes the answer from the database, using the subclass's project lookup and the permission
 * names stored on each project custom field. Both paths then drop removed entities unless the
 * access asks to keep them, and helper extensions memoize a field's permission names and project
 * through getCachedValue.
 */
package jetbrains.youtrack.ring.cache

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.customfields.security.XdCustomFieldSecurity
import jetbrains.charisma.persistent.getCachedValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.query.IterableDecorator
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.Security
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryEntities
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import kotlinx.dnq.util.findById

/**
 * Memoizes the read permission name under a key built from the entity id; the !! makes a null
 * result throw instead of being returned.
 */
internal fun XdProjectCustomField.getReadPermissionName(): String {
    val cacheKey = "XdProjectCustomField[" + this.entityId + "].readPermissionName"
    return getCachedValue(cacheKey, { this.readPermissionName })!!
}

internal fun XdProjectCustomField.getWritePermissionName(): String {
    val cacheKey = "XdProjectCustomField[" + this.entityId + "].writePermissionName"
    return getCachedValue(cacheKey, { this.writePermissionName })!!
}

internal fun XdProjectCustomField.getProject(): XdProject {
    val cacheKey = "XdProjectCustomField[" + this.entityId + "].project"
    return getCachedValue(cacheKey, { this.project })!!
}

abstract class BaseUserPermissionsCache : XdCustomFieldSecurity {

  @Volatile var data: PermissionsCacheData? = null
    protected set

  /**
   * Null when no data is published or the user's userKey has no entry, which sends callers to the
   * database fallback.
   */
  private fun getPermissionData(user: XdUser) =
      data?.let { it.userPermissions[user.userKey] }

  /**
   * Returns the projects where the user holds the named permission; only the fallback path calls
   * it.
   */
  protected abstract fun getProjectsForPermission(user: XdUser, permissionName: String): XdQuery<XdProject>

  /**
   * Fallback core: collects the union of projects for every given permission name, then scans all
   * project custom fields. It keeps each field whose read or write permission name is in
   * permissionNames and whose project is in that union.
   */
  protected fun doGetPermittedProjectCustomFields(user: XdUser,
                                                  sorted: Boolean,
                                                  read: Boolean,
                                                  permissionNames: Set<String>): XdQuery<XdProjectCustomField> {
    // With no names no field can match, so the full scan is skipped.
    if (permissionNames.isEmpty()) {
      return XdProjectCustomField.emptyQuery()
    }
    val projectsForPermissions = LinkedHashSet<XdProject>()
    permissionNames.forEach { projectsForPermissions.addAll(getProjectsForPermission(user, it).asSequence()) }
    if (projectsForPermissions.isEmpty()) {
      return XdProjectCustomField.emptyQuery()
    }
    // Loads every project custom field into memory, so the cost grows with the total number of
    // fields rather than with the user's permissions.
    val permittedFields = XdProjectCustomField
        .all()
        .asIterable()
        .filter { pcf ->
          permissionNames.contains(if (read)
            pcf.getReadPermissionName()
          else
            pcf.writePermissionName)
            && projectsForPermissions.contains(pcf.project)
        }
    return if (sorted) {
      // A project with fieldsSorted orders by the field's own ordinal, otherwise by its
      // prototype's ordinal; for example, a field with ordinal 3 in a fieldsSorted project sorts
      // after a field in another project whose prototype ordinal is 1.
      val sortedFields = permittedFields.sortedBy { if (it.project.fieldsSorted) it.ordinal else it.prototype.ordinal }
      // IterableDecorator wraps the in-memory list so the result can be returned as an XdQuery
      // that keeps this order.
      XdProjectCustomField.all().query(IterableDecorator(sortedFields.filterNotNull().map { it.entity }))
    } else {
      XdProjectCustomField.all().query(IterableDecorator(permittedFields.filterNotNull().map { it.entity }))
    }
  }

  protected fun doGetPermittedProjectCustomFields(user: XdUser,
                                                  bundle: XdBundle<*>,
                                                  sorted: Boolean,
                                                  read: Boolean): XdQuery<XdProjectCustomField> {
    // Restricts the user's permitted fields to those listed in the bundle's projectFieldUsages.
    return doGetPermittedProjectCustomFields(user, sorted, read)
        .intersect(bundle.projectFieldUsages)
  }

  protected fun doGetPermittedProjectCustomFields(user: XdUser,
                                                  sorted: Boolean,
                                                  read: Boolean): XdQuery<XdProjectCustomField> {
    // Permission names of all project custom fields
    val permissions = getCachedValue("doGetPermittedProjectCustomFields" + read) {
      getPermissionSet(XdProjectCustomField.all().toList(), read)
    }!!
    return doGetPermittedProjectCustomFields(user, sorted, read, permissions)
  }

  /**
   * With published data, the stored read or write entity set is returned as is and access.sorted
   * is not applied; only the fallback sorts.
   */
  override fun getPermittedProjectCustomFields(user: XdUser, access: Security.CustomFieldsAccess): XdQuery<XdProjectCustomField> {
    val permissionData = getPermissionData(user)
    var result = when (permissionData) {
      null -> doGetPermittedProjectCustomFields(user, access.sorted, access.read)
      else -> XdProjectCustomField.queryEntities(if (access.read)
        permissionData.readPermittedCustomFieldEntities
      else
        permissionData.writePermittedCustomFieldEntities
      )
    }
    // Removed fields are dropped unless access.removed asks to keep them; the other query methods
    // below do the same.
    if (!access.removed) {
      result = result.filterRemoved()
    }
    return result
  }

  /**
   * Unlike the other methods, this has no database fallback: without data for the user it returns
   * an empty set.
   */
  override fun getPermittedProjectCustomFieldSet(user: Entity, access: Security.CustomFieldsAccess): Set<Entity> {
    return getPermissionData(user.toXd<XdUser>())?.let {
      if (access.read) it.readPermittedCustomFieldEntities
      else it.writePermittedCustomFieldEntities
    } ?: setOf()
  }

  override fun getPermittedCustomFieldPrototypes(user: XdUser, access: Security.CustomFieldsAccess): XdQuery<XdCustomFieldPrototype> {
    val permissionData = getPermissionData(user)
    var result = when (permissionData) {
      // mapDistinct turns the permitted fields into their prototypes, listing each one once.
      null -> doGetPermittedProjectCustomFields(user, access.sorted, access.read).mapDistinct(XdProjectCustomField::prototype)
      else -> {
        val prototypes = if (access.read)
          permissionData.readPermittedCustomFieldPrototypes
        else
          permissionData.writePermittedCustomFieldPrototypes
        XdCustomFieldPrototype.all().query(IterableDecorator(prototypes.filterNotNull().map { it.entity }))
      }
    }
    if (!access.removed) {
      result = result.filterRemoved()
    }
    return result
  }

  override fun getPermittedProjectCustomFields(user: XdUser,
                                               bundleId: EntityId,
                                               access: Security.CustomFieldsAccess): XdQuery<XdProjectCustomField> {
    val permissionData = getPermissionData(user)
    var result = when (permissionData) {
      // The fallback loads the bundle by its id string and reuses the bundle-scoped query.
      null -> doGetPermittedProjectCustomFields(user, XdBundle.findById(bundleId.toString()), access.sorted, access.read)
      else -> {
        val projectFields = if (access.read)
          permissionData.getBundleReadPermittedCustomFields(bundleId)
        else
          permissionData.getBundleWritePermittedCustomFields(bundleId)
        XdProjectCustomField.all().query(IterableDecorator(projectFields.filterNotNull().map { it.entity }))
      }
    }
    if (!access.removed) {
      result = result.filterRemoved()
    }
    return result
  }

  override fun getPermittedCustomFieldPrototypes(user: XdUser,
                                                 bundle: XdBundle<*>,
                                                 access: Security.CustomFieldsAccess): XdQuery<XdCustomFieldPrototype> {
    val permissionData = getPermissionData(user)
    var result = when (permissionData) {
      null -> doGetPermittedProjectCustomFields(user, bundle, access.sorted, access.read).mapDistinct(XdProjectCustomField::prototype)
      else -> {
        val prototypes = if (access.read)
          permissionData.getBundleReadPermittedCustomFieldPrototypes(bundle.entityId)
        else
          permissionData.getBundleWritePermittedCustomFieldPrototypes(bundle.entityId)
        XdCustomFieldPrototype.all().query(IterableDecorator(prototypes.filterNotNull().map { it.entity }))
      }
    }

    if (!access.removed) {
      result = result.filterRemoved()
    }
    return result
  }

  override fun getPermittedAllUsersBundleProjectCustomFields(user: XdUser): Set<XdProjectCustomField> {
    getPermissionData(user)?.let {
      return it.readPermittedAllUsersProjectFields
    }
    // The fallback starts from the unsorted write-permitted fields (read is false) and keeps those
    // whose bundle is a users bundle containing the all-users group.
    return doGetPermittedProjectCustomFields(user, false, false)
        .asSequence()
        .filter {
          val bundle = it.bundle
          bundle is XdUsersBundle && bundle.containsAllUsersGroup
        }.toSet()
  }

  override fun getProjectsToReadOperations(user: XdUser, prototype: XdCustomFieldPrototype): Map<XdProject, Operation> {
    val permissionData = getPermissionData(user)
    if (permissionData != null) {
      return permissionData.getProjectsToReadOperation(prototype)
    }

    // The fallback maps each permitted field's project to the Operation of the Permission named by
    // its read permission name. Permission.valueOf throws IllegalArgumentException for a name that
    // is not a Permission constant, and a later field for the same project overwrites an earlier
    // one.
    val permitted = getPermittedProjectCustomFields(user, Security.CustomFieldsAccess.UNSORTED_READ, prototype)
    val result = HashMap<XdProject, Operation>()
    permitted.asSequence().forEach {
      val project = it.project
      val operation = Permission.valueOf(it.getReadPermissionName()).operation
      result[project] = operation
    }
    return result
  }

  override fun getProjectsToWriteOperations(user: XdUser, prototype: XdCustomFieldPrototype): Map<XdProject, Operation> {
    val permissionData = getPermissionData(user)
    if (permissionData != null) {
      return permissionData.getProjectsToWriteOperation(prototype)
    }

    // Works like the read case, but uses the field's write permission name.
    val permitted = getPermittedProjectCustomFields(user, Security.CustomFieldsAccess.UNSORTED_WRITE, prototype)
    val result = HashMap<XdProject, Operation>()
    permitted.asSequence().forEach {
      val project = it.project
      val operation = Permission.valueOf(it.writePermissionName).operation
      result[project] = operation
    }
    return result
  }

  override fun getPermittedProjectCustomFields(user: XdUser, access: Security.CustomFieldsAccess, prototype: XdCustomFieldPrototype): XdQuery<XdProjectCustomField> {
    val permissionData = getPermissionData(user)
    var result = when (permissionData) {
      null -> {
        // Only the permission names of this prototype's instances are collected, so the project
        // lookup covers fewer permissions than the unscoped overload.
        val permissionNames = getPermissionSet(prototype.instances.asIterable(), access.read)
        val query = doGetPermittedProjectCustomFields(user, access.sorted, access.read, permissionNames)
        // Narrows the matching fields to this prototype.
        query.query(XdProjectCustomField::prototype eq prototype)
      }
      else -> {
        val collection = if (access.read)
          permissionData.getReadPermittedCustomFields(prototype)
        else
          permissionData.getWritePermittedCustomFields(prototype)
        XdProjectCustomField.all().query(IterableDecorator(collection.filterNotNull().map { it.entity }))
      }
    }
    if (!access.removed) {
      result = result.filterRemoved()
    }
    return result
  }

  /**
   * Runs the query, keeps entities whose isRemoved is false, and rebuilds an XdQuery of the same
   * entity type over them in the same order.
   */
  private inline fun <T : XdEntity> XdQuery<T>.filterRemoved(): XdQuery<T> {
    val notRemoved = asIterable().filter { !it.isRemoved }
    return entityType.all().query(IterableDecorator(notRemoved.filterNotNull().map { it.entity }))
  }

  companion object {
    /**
     * Returns each field's read or write permission name once, in first-seen order.
     */
    private fun getPermissionSet(fields: Iterable<XdProjectCustomField>, read: Boolean): Set<String> {
      val result = LinkedHashSet<String>()
      for (pcf in fields) {
        if (read) {
          result.add(pcf.getReadPermissionName())
        } else {
          result.add(pcf.writePermissionName)
        }
      }
      return result
    }
  }
}
