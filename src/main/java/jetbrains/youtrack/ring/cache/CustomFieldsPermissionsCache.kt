/*
 * Keeps PermissionsCacheData current by queuing rebuild requests and applying them in batches.
 * Listener callbacks and invalidate add calculators to a queue under queueLock. recalculate then
 * drains the queue inside a transaction and under calculationLock, folds the requests into one
 * calculator, replaces data and wakes any waiters. init must run first: until it sets
 * initComplete, the scheduling, recalculation and waiting methods return at once.
 * getProjectsForPermission queries security directly and does not touch the cache.
 */
package jetbrains.youtrack.ring.cache

import java.util.LinkedList
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import jetbrains.charisma.customfields.security.HubCustomFieldsSecurity
import jetbrains.youtrack.api.ring.UserPermissionChangeListener
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security

import kotlin.concurrent.withLock

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery

import mu.KLogging

import org.springframework.stereotype.Component

@Component
@LocalScoped
class CustomFieldsPermissionsCache : BaseUserPermissionsCache(),
        HubCustomFieldsSecurity, UserPermissionChangeListener {

    /**
     * calculationLock serializes rebuilds and owns the isRecalculated condition. queueLock guards
     * only the queue, so listeners can enqueue requests while a rebuild is running.
     */
    private val calculationLock = ReentrantLock()
    private val queueLock = ReentrantLock()
    private val isRecalculated = calculationLock.newCondition()
    private val recalculationRequestQueue = LinkedList<CacheCalculator>()

    /**
     * Volatile so that the flag set by init in one thread is seen by others without locking.
     */
    @Volatile
    var initComplete: Boolean = false
        private set

    fun init() {
        // Starts from an empty PermissionsCacheData. recalculate dereferences data with !!, so it
        // must not be null by then.
        data = PermissionsCacheData()
        initComplete = true
        logger.info("Custom field permission cache initialized")
    }

    override fun permissionsChanged() {
        invalidate()
    }

    fun invalidate() {
        if (!initComplete) return

        logger.debug("Full permission cache rebuild has been scheduled")
        queueLock.withLock {
            recalculationRequestQueue.add(FullCacheCalculator)
        }
    }

    override fun permissionsChanged(users: Sequence<XdUser>) {
        // An empty user sequence schedules nothing.
        if (!initComplete || !users.iterator().hasNext()) return

        logger.debug("Partial permission cache rebuild has been scheduled")
        queueLock.withLock {
            recalculationRequestQueue.add(PartialCacheCalculator(users))
        }
    }

    fun recalculate() {
        if (!initComplete) return

        transactional {
            calculationLock.withLock {
                // The queue is drained under calculationLock, so a waiter that sees it empty finds
                // the rebuild done; requests added after this are left for the next run.
                val queue = queueLock.withLock {
                    val queue = ArrayList(recalculationRequestQueue)
                    recalculationRequestQueue.clear()
                    queue
                }
                // Example: the queue [Partial(u1), Full, Partial(u2)] folds as Noop.merge(P1)=P1,
                // then P1.merge(Full)=Full, then Full.merge(P2)=Full, which gives one full
                // rebuild. An empty queue folds to Noop, which returns data unchanged.
                data = queue
                        .fold(NoopCacheCalculator as CacheCalculator) {
                            a: CacheCalculator, b: CacheCalculator -> a.merge(b)
                        }
                        .recalculate(data!!)
                // Wakes every waiter, including when the drained queue was empty.
                isRecalculated.signalAll()
            }
        }
    }

    fun waitForPermissionCacheRecalculation() {
        if (!initComplete) return

        logger.debug("Waiting for custom field permission cache recalculation")
        calculationLock.withLock {
            try {
                // The queue is checked while holding calculationLock, so no rebuild is half done
                // at that point. An empty queue returns at once. Otherwise the call waits up to 90
                // seconds for one signal, and await releases calculationLock meanwhile so
                // recalculate can run. A timeout throws.
                if (queueLock.withLock { !recalculationRequestQueue.isEmpty() } &&
                    !isRecalculated.await(90, TimeUnit.SECONDS)) {
                    throw RuntimeException("Failed to wait for permission cache recalculation")
                }
            } catch (e: InterruptedException) {
                // Restores the interrupt flag and logs the error instead of propagating it.
                Thread.currentThread().interrupt();
                logger.error("Failed to wait for permission cache recalculation", e)
            }
        }
        logger.debug("Custom field permission cache is recalculated successfully")
    }

    /**
     * permissionName must match a Permission constant name, or valueOf throws
     * IllegalArgumentException.
     */
    override fun getProjectsForPermission(user: XdUser, permissionName: String): XdQuery<XdProject> =
            security.getProjectsUnordered(user.entity, Permission.valueOf(permissionName), false).asQuery(XdProject)

    /**
     * recalculate maps old data to new data, and merge combines two pending requests into one.
     */
    interface CacheCalculator {
        fun recalculate(data: PermissionsCacheData): PermissionsCacheData
        fun merge(other: CacheCalculator): CacheCalculator
    }

    object NoopCacheCalculator : CacheCalculator {
        override fun recalculate(data: PermissionsCacheData) = data
        override fun merge(other: CacheCalculator) = other
    }

    /**
     * Rebuilds only the listed users' entries on top of the previous data. Merging two partial
     * requests concatenates their sequences, so a user can appear more than once.
     */
    inner class PartialCacheCalculator(val users: Sequence<XdUser>) : CacheCalculator {
        override fun recalculate(data: PermissionsCacheData):
                PermissionsCacheData =
                PermissionsCacheData(data, users)

        override fun merge(other: CacheCalculator) = when(other) {
            is FullCacheCalculator -> other
            is PartialCacheCalculator -> PartialCacheCalculator(users + other.users)
            is NoopCacheCalculator -> this
            else -> {
                // Merging with any calculator other than Full, Partial or Noop is rejected.
                throw IllegalStateException("Don't know how to proceed with ${other::class}")
            }
        }
    }

    /**
     * Discards the previous data and starts over. merge returns itself, so a full rebuild absorbs
     * every request queued after it.
     */
    object FullCacheCalculator : CacheCalculator {
        override fun recalculate(data: PermissionsCacheData) = PermissionsCacheData()
        override fun merge(other: CacheCalculator) = this
    }

    companion object : KLogging()
}
