package jetbrains.youtrack.ring.sync

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.gaprest.transientEntityStore

import mu.KLogging

import org.springframework.stereotype.Service

@Service
@LocalScoped
class HubImportSynchronizer {

  /**
   * Keyed by import key; each entry holds the latch waiters block on and the creation time used to
   * expire it.
   */
  private val usersInCreation = ConcurrentHashMap<String, Pair<CountDownLatch, Long>>()

  fun <T> doImport(spec: ImportSpec<T>): T {
    purgeExpiredCachedLocks()
    // Only the first caller for a key imports; later callers wait, then reuse the record it
    // created.
    if (getLock(spec.key)) {
      var imported = false
      try {
        return spec.doImport().also { imported = true }
      } finally {
        try {
          // Flush before releasing so waiters woken by the latch can find the imported record.
          flush()
        } catch (e: Exception) {
          imported = false
          throw e
        } finally {
          // Released even when the flush fails, so waiters are not held for the full timeout.
          releaseLock(spec.key, imported)
        }
      }
    } else {
      if (transientEntityStore.threadSession!!.hasChanges()) {
        flush()
      } else {
        revert()
      }
      // After a 30-second wait timeout this may still find nothing, and the double-bang then
      // throws.
      return spec.findAlreadyImported()!!
    }
  }

  // Returns true if the caller owns the import; otherwise waits for the running import to finish
  private fun getLock(uuid: String): Boolean {
    // putIfAbsent makes claiming atomic: exactly one thread sees null and owns the import.
    val latch = usersInCreation.putIfAbsent(uuid, Pair(CountDownLatch(1), System.currentTimeMillis()))
    if (latch == null) return true
    try {
      latch.first.await(30, TimeUnit.SECONDS)
    } catch (e: InterruptedException) {
      Thread.currentThread().interrupt()
      logger.warn("Interrupted while waiting for Hub user to be synced", e)
    }

    return false
  }

  private fun releaseLock(uuid: String, imported: Boolean) {
    // A failed import drops its entry, so the next caller for the key imports again.
    val lock = if (imported) usersInCreation[uuid] else usersInCreation.remove(uuid)
    if (lock != null) {
      // After an import the entry stays in the map after countDown, so later callers for the same
      // key return at once until purging removes it after five minutes.
      lock.first.countDown()
    }
  }

  private fun purgeExpiredCachedLocks() {
    val now = System.currentTimeMillis()
    usersInCreation.forEach { (key, value) ->
      if (now - value.second > CACHE_RECORD_TTL) {
        usersInCreation.remove(key)
      }
    }
  }

  companion object : KLogging() {
    private val CACHE_RECORD_TTL = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES)
  }

  abstract class ImportSpec<out T>(val key: String) {

    abstract fun doImport(): T

    abstract fun findAlreadyImported(): T?
  }
}
