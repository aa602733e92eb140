/*
 * Tests the custom fields permissions cache against Hub grants and its rebuild handshake. The
 * first test builds two projects with a shared, a private, a group-visible and a group-updatable
 * field, grants one user the default role on P in Hub and checks what each access level yields,
 * then checks that a later Hub grant for another user reaches the cache. The second test holds the
 * cache's private calculationLock through reflection so a rebuild thread is parked, and checks
 * that the waiter sees a new data snapshot.
 */
package jetbrains.youtrack.ring.cache

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Security.CustomFieldsAccess
import jetbrains.youtrack.ring.LocalHubData
import jetbrains.youtrack.ring.LocalHubData.grant
import jetbrains.youtrack.ring.LocalHubData.hubProjectId
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.hubUuid
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class CustomFieldsPermissionsCacheTest {

    @Test
    fun `fields follow Hub grants, privacy and field groups, and the cache follows Hub changes`() {
        val n = System.nanoTime()
        val (p, q) = LocalHubData.projects("CP$n", "CQ$n")
        val user = LocalHubData.user("cu$n")
        val other = LocalHubData.user("cw$n")
        // The destructured prototypes follow the list: F is shared by P and Q, FP is private in P,
        // FG is visible only to the group in P, FU is updatable only by the group in P.
        val (shared, private, hidden, locked) = tx {
            val group = XdUserGroup.new("cg$n")
            listOf("F", "FP", "FG", "FU").map { XdCustomFieldPrototype.new { name = "$it$n" } }.also { (f, fp, fg, fu) ->
                XdProjectCustomField.new { prototype = f; project = p }
                XdProjectCustomField.new { prototype = f; project = q }
                XdProjectCustomField.new { prototype = fp; project = p; isPrivate = true }
                XdProjectCustomField.new { prototype = fg; project = p; visibleTo = group }
                XdProjectCustomField.new { prototype = fu; project = p; updatableBy = group }
            }
        }
        grant(hubSide.userClient, tx { user.hubUuid!! }, hubProjectId(p))
        customFieldsPermissionsCache.invalidate()

        // Each field becomes prototype@project with the nanoTime suffix removed, for example F@CP,
        // and fields in projects of other tests are dropped by the endsWith filter.
        fun fields(u: XdUser, access: CustomFieldsAccess) = tx {
            customFieldsPermissionsCache.getPermittedProjectCustomFields(u, access).toList()
                .map { it.prototype.name.removeSuffix("$n") + "@" + it.project.name.removeSuffix("$n") }.filter { it.endsWith("@CP") || it.endsWith("@CQ") }.toSet()
        }
        // FU is readable but not writable by a user outside its updatable group, and FP and FG
        // stay hidden, so read gives F and FU while write gives F only.
        TestHost.awaitSynced { fields(user, CustomFieldsAccess.UNSORTED_READ) == setOf("F@CP", "FU@CP") }
        assertEquals(setOf("F@CP"), fields(user, CustomFieldsAccess.UNSORTED_WRITE))
        assertEquals(emptySet<String>(), fields(other, CustomFieldsAccess.UNSORTED_READ))
        tx {
            val cache = customFieldsPermissionsCache
            assertEquals(mapOf(p to Operation.UPDATE), cache.getProjectsToWriteOperations(user, shared))
            assertEquals(mapOf(p to Operation.READ), cache.getProjectsToReadOperations(user, locked))
            assertEquals(emptyMap<Any, Any>(), cache.getProjectsToReadOperations(user, private))
            assertEquals(emptyMap<Any, Any>(), cache.getProjectsToReadOperations(user, hidden))
        }

        // a grant made in Hub rebuilds the cache on the next event sync
        grant(hubSide.userClient, tx { other.hubUuid!! }, hubProjectId(q))
        TestHost.awaitSynced { fields(other, CustomFieldsAccess.UNSORTED_WRITE) == setOf("F@CQ") }
    }

    @Test
    fun `a waiter returns only once the rebuild that took its request has run`() {
        val cache = TestHost.host.let { customFieldsPermissionsCache }
        val calculationLock = CustomFieldsPermissionsCache::class.java.getDeclaredField("calculationLock")
            .apply { isAccessible = true }.get(cache) as ReentrantLock
        val before = cache.data
        cache.invalidate()
        // the rebuild is held at calculationLock while the waiter checks the queue
        calculationLock.lock()
        // The rebuild thread blocks on calculationLock, which this thread holds.
        val rebuild = thread { cache.recalculate() }
        try {
            // Spins until the rebuild thread is really queued on the lock, so the waiter below
            // runs while that rebuild is pending rather than before it starts.
            while (!calculationLock.hasQueuedThread(rebuild)) Thread.sleep(1)
            cache.waitForPermissionCacheRecalculation()
            assertNotSame(before, cache.data)
        } finally {
            // Unlocking must come before join, or the rebuild thread would never get the lock and
            // join would hang.
            calculationLock.unlock()
            rebuild.join()
        }
    }
}
