package jetbrains.youtrack.ring.cache

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import jetbrains.charisma.persistence.user.BaseUserPermissionsCache
import jetbrains.charisma.persistent.security
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dao.api.permissionCache.StringInterner
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Permission
import mu.KLogging

/**
  Permission cache whose data is rebuilt from Hub on demand; callers may wait for a pending recalculation.
*/
class HubPermissionsCache : BaseUserPermissionsCache() {
  companion object : KLogging()

  @Volatile
  private var valid: Boolean = false
  private val lock = ReentrantLock()
  private val isRecalculated = lock.newCondition()
  private val interner = StringInterner()

  override fun getProjectsForPermission(user: Entity?, permissionName: String): Collection<Entity?> {
    // permissionName must match a Permission constant exactly, or valueOf throws
    // IllegalArgumentException.
    return security.getProjectsUnordered(user, Permission.valueOf(permissionName), false)
  }

  override fun recalculate() {
    DnqUtils.getTransientStore().transactional {
      // A fresh data object replaces the old one whole, sharing one interner so repeated strings
      // are reused across rebuilds.
      data = HubPermissionsCacheData(interner)
    }
  }

  override fun invalidate() {
    valid = false
  }

  fun waitForRecalculationIfNeeded() {
    lock.withLock {
      try {
        // await releases the lock while waiting; a timeout after 90 seconds throws, but an
        // interrupt restores the flag and returns without the cache being valid.
        if (!valid && !isRecalculated.await(90, TimeUnit.SECONDS)) {
          throw RuntimeException("Failed to wait for permission cache recalculation")
        }
      } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        logger.error("Failed to wait for permission cache recalculation", e)
      }
    }
  }

  override fun checkValid() {
    if (!valid) {
      lock.withLock {
        // Rechecked under the lock, so concurrent callers rebuild once. valid is set before the
        // rebuild, so an invalidate() during it is kept; a failed rebuild leaves it unset.
        if (!valid) {
          valid = true
          runCatching { recalculate() }.onFailure { valid = false }.getOrThrow()
          // Recalculation runs under the same lock waiters use, so signalAll reaches them only
          // after the new data is assigned.
          isRecalculated.signalAll()
        }
      }
    }
  }
}
