// Stand-in for the host's core security accessors: the security bean, the acting user of each thread, security caches.
package jetbrains.youtrack.core.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.toXd

interface SecurityCache {
    val initComplete: Boolean
    fun waitForPermissionCacheRecalculation()
    fun invalidate()
}

val security: Security get() = ServiceLocator.getBean("security") as Security

/** The acting user of each thread; temporary principals nest. */
class PrincipalManager {
    private val principals = ThreadLocal.withInitial { ArrayDeque<Entity>() }

    fun setTemporaryServerPrincipal(user: Entity) = principals.get().addLast(user)

    fun unsetTemporaryServerPrincipal() {
        principals.get().removeLastOrNull()
    }

    /** The acting user, or null when nobody acts on this thread. */
    val principal: Entity? get() = principals.get().lastOrNull()
}

val principalManager = PrincipalManager()

val xdLoggedInUserOrNull: XdUser? get() = principalManager.principal?.toXd()
