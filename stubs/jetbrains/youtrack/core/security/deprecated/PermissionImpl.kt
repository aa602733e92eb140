// Stand-in for the host's legacy persistent permissions: each constant has one stored permission entity.
package jetbrains.youtrack.core.security.deprecated

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.security.XdPermissionEntity

enum class PermissionImpl {
    ADMIN_UPDATE_APP, ADMIN_READ_APP, READ_HIDDEN_STUFF;

    fun get(): Entity = XdPermissionEntity.get(name).entity
}
