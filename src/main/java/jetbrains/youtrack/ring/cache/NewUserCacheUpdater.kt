/*
 * Keeps a per-user permissions cache current when users are added. On start, it registers itself
 * as a local XdUser listener. In multi-node mode, the primary registers its addedSync hook with
 * the replicator, and a secondary registers a handler that calls addedSync for each replicated
 * user. Every added user reaches customFieldsPermissionsCache as a one-element sequence. stop
 * removes only the local listener.
 */
package jetbrains.youtrack.ring.cache

import jetbrains.charisma.main.addLocalListener
import jetbrains.charisma.main.removeLocalListener
import jetbrains.charisma.persistent.multinode.dnqListenersReplicator
import jetbrains.charisma.persistent.multinode.isPrimary
import jetbrains.charisma.persistent.multinode.isSecondary
import jetbrains.charisma.persistent.multinode.multiNodeEnabled
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.persistent.user.XdUser

import kotlinx.dnq.listener.XdEntityListener

import org.springframework.stereotype.Component

@Component
@LocalScoped
class NewUserCacheUpdater : AppLifecycleListener, XdEntityListener<XdUser> {
    override fun start() {
        addLocalListener(XdUser, this)
        if (multiNodeEnabled && isPrimary()) {
            dnqListenersReplicator.registerPrimaryListener(NewUserCacheUpdater::class, "addedSync")
        }
        // Checked separately from the primary case, so a node that is neither primary nor
        // secondary registers nothing with the replicator.
        if (multiNodeEnabled && isSecondary()) {
            dnqListenersReplicator.registerSecondaryListener(NewUserCacheUpdater::class, "addedSync")  { added: XdUser ->
                addedSync(added)
            }
        }
    }

    override fun stop() {
        removeLocalListener(XdUser, this)
    }

    override fun addedSync(added: XdUser) {
        customFieldsPermissionsCache.permissionsChanged(sequenceOf(added))
    }
}
