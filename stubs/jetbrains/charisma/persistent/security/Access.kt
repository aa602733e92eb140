// Stand-in for the host's access helpers: global permission checks of a user and the access assertion.
package jetbrains.charisma.persistent.security

import javax.ws.rs.ForbiddenException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security

fun Entity.hasPermission(permission: Permission): Boolean = security.hasPermission(this, permission)

fun assertAccess(allowed: Boolean) {
    if (!allowed) throw ForbiddenException("Access denied")
}

@JvmName("assertAccessReceiver")
fun Boolean.assertAccess() = assertAccess(this)
