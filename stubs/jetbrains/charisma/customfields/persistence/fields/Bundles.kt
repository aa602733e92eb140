// Stand-in for the host's custom field value bundles: the user bundles the module inspects.
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdBooleanProp

abstract class XdBundle<T : XdEntity>(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBundle<*>>("Bundle", LegacyStoreContainer)

    /** The project fields that use this bundle. */
    val projectFieldUsages: XdQuery<XdProjectCustomField>
        get() = XdProjectCustomField.all().filter { it.bundle eq this@XdBundle }
}

class XdUsersBundle(entity: Entity) : XdBundle<XdUser>(entity) {
    companion object : XdNaturalEntityType<XdUsersBundle>("UsersBundle", LegacyStoreContainer)

    var containsAllUsersGroup: Boolean by xdBooleanProp()
}
