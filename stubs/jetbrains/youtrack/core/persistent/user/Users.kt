// Stand-in for the host's user and user group entities: the members the module calls.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

open class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>("User", LegacyStoreContainer) {
        /** The accounts: every user of this type (service users have their own type). */
        val allUsers: XdQuery<XdUser> get() = all()

        @JvmName("allUsersQuery")
        fun getAllUsers(): XdQuery<XdUser> = allUsers

        fun findUser(login: String): XdUser? = all().filter { it.login eq login }.firstOrNull()
    }

    var login: String by xdRequiredStringProp(unique = true)
    var email: String? by xdStringProp()
    var fullName: String? by xdStringProp()
    var jabberAccountName: String? by xdStringProp()
    var banned: Boolean by xdBooleanProp()
    /** The stored password hash (written with PrimitiveAssociationSemantics.setHashed). */
    val password: String? by xdStringProp()
    var root: Boolean by xdBooleanProp()
    var isGuest: Boolean by xdBooleanProp()
    var isSystem: Boolean by xdBooleanProp()
    var isService: Boolean by xdBooleanProp()
    val groups: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup::users)

    val visibleName: String get() = fullName?.takeIf { it.isNotBlank() } ?: login
}

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>("UserGroup", LegacyStoreContainer) {
        fun new(name: String, init: XdUserGroup.() -> Unit = {}): XdUserGroup = new {
            this.name = name
            init()
        }
    }

    var name: String by xdRequiredStringProp(unique = true)
    var description: String? by xdStringProp()
    /** New users join this group automatically. */
    var addNewUser: Boolean by xdBooleanProp()
    var allUsersGroup: Boolean by xdBooleanProp()
    val users: XdMutableQuery<XdUser> by xdLink0_N(XdUser::groups)
}
