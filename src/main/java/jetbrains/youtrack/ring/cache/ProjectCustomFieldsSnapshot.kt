/*
 * Reads the custom field settings that permission checks need from the database once, at
 * construction, and keeps them. It wraps each project custom field and collects the ids of user
 * bundles that contain the all-users group. For every group used as visibleTo or updatableBy on
 * any project field, it stores the ids of that group's users. Database changes made later are not
 * reflected, so each cache computation builds its own snapshot.
 */
package jetbrains.youtrack.ring.cache

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.persistent.DatabaseUtils
import jetbrains.exodus.entitystore.iterate.EntityIdSet
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.ring.hubUuid

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.union

class ProjectCustomFieldsSnapshot {
    val projectCustomFields = XdProjectCustomField.all().asIterable().map { Field(it) }
    val allUserBundleIds: EntityIdSet = DatabaseUtils.toIdSet(XdUsersBundle.query(XdUsersBundle::containsAllUsersGroup eq true).entityIterable)
    /**
     * The union lists each group once, even if it is both a visibility and an update group.
     */
    val groupToUsers: Map<XdUserGroup, EntityIdSet> = XdProjectCustomField.all().mapDistinct(XdProjectCustomField::updatableBy)
            .union(XdProjectCustomField.all().mapDistinct(XdProjectCustomField::visibleTo))
            .asIterable().map { it to DatabaseUtils.toIdSet(it.users.entityIterable) }.toMap()
    /**
     * Groups without a Hub uuid are left out of this set.
     */
    val fieldGroupIds = groupToUsers.keys.mapNotNull { it.hubUuid }.toSet()

    inner class Field(val projectCustomField: XdProjectCustomField) {
        val prototype = projectCustomField.prototype
        var isPrivate = projectCustomField.isPrivate
        val bundleId = projectCustomField.bundle?.entityId
        val project = projectCustomField.project
        val visibleGroup = projectCustomField.visibleTo
        val updatableGroup = projectCustomField.updatableBy
    }
}
