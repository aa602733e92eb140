// Stand-in for the host's custom field entities: prototypes and their per-project fields.
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

class XdCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldPrototype>("CustomFieldPrototype", LegacyStoreContainer)

    var name: String by xdRequiredStringProp(unique = true)
    var ordinal: Int by xdIntProp()

    /** The project fields of this prototype. */
    val instances: XdQuery<XdProjectCustomField>
        get() = XdProjectCustomField.all().filter { it.prototype eq this@XdCustomFieldPrototype }
}

class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectCustomField>("ProjectCustomField", LegacyStoreContainer)

    var prototype: XdCustomFieldPrototype by xdLink1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CASCADE)
    var project: XdProject by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    var isPrivate: Boolean by xdBooleanProp()
    var bundle: XdBundle<*>? by xdLink0_1(XdBundle, onTargetDelete = OnDeletePolicy.CLEAR)
    var visibleTo: XdUserGroup? by xdLink0_1(XdUserGroup, onTargetDelete = OnDeletePolicy.CLEAR)
    var updatableBy: XdUserGroup? by xdLink0_1(XdUserGroup, onTargetDelete = OnDeletePolicy.CLEAR)
    var ordinal: Int by xdIntProp()

    /** Names of the Permission constants that guard reading / updating this field. */
    val readPermissionName: String
        get() = (if (isPrivate) Permission.PRIVATE_READ_ISSUE else Permission.READ_ISSUE).name

    val writePermissionName: String
        get() = (if (isPrivate) Permission.PRIVATE_UPDATE_ISSUE else Permission.UPDATE_ISSUE).name
}
