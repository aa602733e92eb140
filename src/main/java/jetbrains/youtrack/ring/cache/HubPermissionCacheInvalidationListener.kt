/*
 * Handles Hub's permission-cache callback by invalidating the local security component inside a
 * transient-store transaction, so its cached permissions are rebuilt later.
 */
package jetbrains.youtrack.ring.cache

import jetbrains.charisma.persistent.security
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.permissionCache.PermissionCacheListener
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import mu.KLogging
import org.springframework.stereotype.Component

@Component
class HubPermissionCacheInvalidationListener : PermissionCacheListener {
  companion object : KLogging()

  override fun cacheCalculated(permissionCache: PermissionCache) {
    logger.trace("Permission cache invalidation event received from Hub")
    /**
     * The PermissionCache passed by Hub is not read; each event triggers one invalidation.
     */
    DnqUtils.getTransientStore().transactional { security.invalidate() }
  }
}
