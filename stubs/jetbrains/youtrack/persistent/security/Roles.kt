// Stand-in for the host's roles and role grants; role permissions are links to stored permission entities.
package jetbrains.youtrack.persistent.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** The stored entity of one permission name (raw property `__ENUM_CONST_NAME__`), target of the role link "permissions". */
class XdPermissionEntity(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPermissionEntity>("Permission", LegacyStoreContainer) {
        fun get(name: String): XdPermissionEntity =
            all().filter { it.constName eq name }.firstOrNull() ?: new { constName = name }
    }

    var constName: String by xdRequiredStringProp(dbName = "__ENUM_CONST_NAME__")
}

class XdRole(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdRole>("Role", LegacyStoreContainer)

    var name: String by xdRequiredStringProp(unique = true)
    var description: String? by xdStringProp()
    private val permissionEntities: XdMutableQuery<XdPermissionEntity> by xdLink0_N(XdPermissionEntity, dbPropertyName = "permissions")

    /** The Permission constants among the linked permission entities. */
    val permissions: Collection<Permission>
        get() = permissionEntities.toList().mapNotNull { e -> Permission.values().firstOrNull { it.name == e.constName } }

    fun addPermission(permission: Permission) {
        val e = XdPermissionEntity.get(permission.name)
        if (e !in permissionEntities.toList()) permissionEntities.add(e)
    }

    fun removePermission(permission: Permission) {
        permissionEntities.toList().filter { it.constName == permission.name }.forEach { permissionEntities.remove(it) }
    }
}

/** A role granted to a user or a group in projects (no project: globally). */
class XdUserRole(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserRole>("UserRole", LegacyStoreContainer)

    var role: XdRole by xdLink1(XdRole, onTargetDelete = OnDeletePolicy.CASCADE)
    val projects: XdMutableQuery<XdProject> by xdLink0_N(XdProject)
}
