package jetbrains.youtrack.ring.rest

import jetbrains.charisma.service.userService
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.persistent.security.XdUserRole
import jetbrains.youtrack.persistent.userRoles
import jetbrains.youtrack.ring.TestHost
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first

/** Runs [block] in a transaction as [user] acts (null: nobody logged in), as the host calls its REST resources. */
fun <T> asUser(user: Entity?, block: () -> T): T = TestHost.tx {
    // Set and unset only for a user, so the finally never unsets a principal it did not set.
    user?.let { principalManager.setTemporaryServerPrincipal(it) }
    try {
        block()
    } finally {
        if (user != null) principalManager.unsetTemporaryServerPrincipal()
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> bean(name: String) = TestHost.host.let { ServiceLocator.getBean(name) as T }

/**
 * Each read opens a transaction.
 */
val root: Entity get() = TestHost.tx { userService.root }

/** A user who may read but not update the application settings (global project admin role, granted via Hub). */
val reader: Entity by lazy {
    val user = TestHost.tx {
        XdUser.new { login = "reader${System.nanoTime()}" }.apply {
            userRoles.add(XdUserRole.new { role = XdRole.all().filter { it.name eq DefaultRole.PROJECT_ADMIN.name }.first() })
        }.entity
    }
    // The role is granted locally; the permission is awaited because it arrives through Hub.
    TestHost.awaitSynced { TestHost.tx { security.hasPermission(user, Permission.ADMIN_READ_APP) } }
    user
}
