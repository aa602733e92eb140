/*
 * Drives the module's startup and maintenance paths against the shared test host. These are the
 * SPRING_INITIALIZED event and the reconnect it triggers, service registration and refactorings on
 * restart, the bulk export, the scheduled Hub sync, and the read-only cache refresh. Tests poll
 * until the host's asynchronous work shows up, and nanoTime suffixes keep their data apart from
 * other tests on the same host.
 */
package jetbrains.youtrack.ring

import jetbrains.charisma.main.HostApplication
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.persistentDataEnvironment
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.refactoring.XdAppliedRefactoring
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.cache.AllProjectsCache
import jetbrains.youtrack.ring.cache.customFieldsPermissionsCache
import jetbrains.youtrack.ring.client.ConnectionTestResult
import jetbrains.youtrack.ring.client.RemoteApiStatus
import jetbrains.youtrack.ring.client.hubApiStatus
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.impl.hubSecurity
import jetbrains.youtrack.ring.persistence.XdRingBundleSettings
import jetbrains.youtrack.ring.persistence.XdRingSettings
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.refactoring.RefactoringAddCreateWorkItemPermission
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartJobsTest {
    /**
     * Polls every 50 ms for up to 10 s. Unlike TestHost.awaitSynced, it never runs a Hub sync
     * itself, so any Hub change must be brought in by the host's own scheduled sync.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Condition not reached in 10 s" }
            Thread.sleep(50)
        }
    }

    /**
     * Creates a role on the Hub side, then waits until it appears as a local XdRole, which happens
     * only once a Hub event sync has applied it.
     */
    private fun roleArrives(name: String) {
        hubSide.roleClient.createRole(RoleJSON().apply { this.name = name }, null)
        waitFor { tx { XdRole.all().filter { it.name eq name }.isNotEmpty } }
    }

    @Test
    fun `start event copies the configuration and the init job reconnects the replica with its listeners`() {
        // Reading TestHost.host starts the host first. The current replica is kept so the test can
        // later see that it was replaced.
        val replica = TestHost.host.let { ringApi.delegate }
        val temp = "temp-${System.nanoTime()}"
        // The temp location is given as a system property only for the start event, and it is
        // cleared in finally so later tests on the shared host do not see it.
        System.setProperty(XdRingBundleSettings.BUNDLE_TEMP_DIR, temp)
        try {
            HostApplication.fireState(TestHost.host.context, ApplicationState.SPRING_INITIALIZED)
            // A new delegate alone is not enough. The status must also reach UP_AND_RUNNING, which
            // connect sets only after every listener has been attached to the replica.
            waitFor { ringApi.delegate !== replica && hubApiStatus.get() == RemoteApiStatus.UP_AND_RUNNING }
        } finally {
            System.clearProperty(XdRingBundleSettings.BUNDLE_TEMP_DIR)
        }
        // The start event copied the temp property, the Hub URL and the service id into persistent
        // settings.
        tx {
            assertEquals(temp, XdRingBundleSettings.getOrCreate().youtrackTempLocation)
            assertEquals(TestHost.hubUrl, ringSettings.url)
            assertEquals(System.getProperty(XdRingSettings.RING_SERVICE_ID), ringSettings.serviceId)
        }
        // the scheduled sync runs on the new replica, whose listeners take Hub's changes
        roleArrives("Role after reconnect ${System.nanoTime()}")
    }

    @Test
    fun `service is registered with the stored secret and base URL and a restart runs the Hub refactorings`() {
        TestHost.host
        tx {
            // The service as Hub stores it must carry the locally stored secret and list the
            // host's base URL among its base URLs.
            val service = hubSide.serviceClient.getService(ringSettings.serviceId!!, null)!!
            assertEquals(ringSettings.secret, service.secret)
            assertTrue(XdNotificationsConfig.get().baseUrl in service.baseUrls!!)
        }
        // the first start registered the service and skipped the refactorings; a restart runs them
        ringConfig.initHubIntegration()
        // After the restart, the connection test must pass and both security caches must have
        // finished initialising.
        assertEquals(ConnectionTestResult.OK, hubClientFactory.lastConnectionTestResult)
        assertTrue(hubSecurity.initComplete && customFieldsPermissionsCache.initComplete)
        tx {
            // The refactoring skipped on the first start is now recorded as applied.
            assertTrue(RefactoringAddCreateWorkItemPermission::class.java.name in XdAppliedRefactoring.all().toList().map { it.refactoringClass })
        }
    }

    @Test
    fun `export puts local data Hub lacks into Hub and links a user to the Hub user of the same login`() {
        val s = System.nanoTime()
        // A Hub user with login same$s exists before the local user of that login, so the export
        // has to link to it rather than create another.
        val hubUser = TestHost.host.let { hubSide.userClient.createUser(UserJSON().apply { login = "same$s" }, null) }
        // made while the entity listeners are silent, as before the integration was switched on
        HubReplicatingMarker.suspendRingNotificationsForThread()
        val made = try {
            tx {
                val group = XdUserGroup.new("Export group $s")
                listOf(group, XdUser.new { login = "export$s"; fullName = "Exported"; groups.add(group) }, XdUser.new { login = "same$s" },
                    XdProject.new { name = "Export $s"; shortName = "EXP$s" }, XdRole.new { name = "Export role $s" })
            }
        } finally {
            HubReplicatingMarker.resumeRingNotificationsForThread()
        }
        // No entity has a Hub id yet, which shows the listeners stayed silent.
        tx { made.forEach { assertNull(it.hubUuid) } }
        ringApi.exportAll()
        // The destructuring follows the order of made: group, user, same, project, role.
        val (group, user, same, project, role) = tx { made.map { it.hubUuid!! } }
        assertEquals("Export group $s", hubSide.userGroupClient.getUserGroup(group, null)!!.name)
        hubSide.userClient.getUser(user, null)!!.let { hub ->
            assertEquals("export$s", hub.login)
            // The group membership was exported along with the user.
            assertTrue(group in hub.groups!!.map { it.id })
        }
        // The local same$s user took over the existing Hub user's id instead of getting a new one.
        assertEquals(hubUser.id, same)
        // A local project is exported as a Hub resource whose key is its short name.
        assertEquals("EXP$s", hubSide.resourceClient.getResource(project, null)!!.key)
        assertEquals("Export role $s", hubSide.roleClient.getRole(role, null)!!.name)
    }

    @Test
    fun `scheduled sync applies Hub changes by itself`() {
        TestHost.host
        // No manual sync happens here, so roleArrives succeeds only through the scheduler.
        roleArrives("Scheduled role ${System.nanoTime()}")
    }

    @Test
    fun `read-only refresh runs only while the database is read-only and rebuilds the security caches`() {
        val job = TestHost.host.context.getBean(ReadonlyRemoteApiSyncService::class.java)
        val projects = TestHost.host.context.getBean(AllProjectsCache::class.java)
        // With a writable database, the job declines to run.
        assertFalse(job.shouldExecute())
        val before = projects.getAllProjectsSorted(true)
        val config = persistentDataEnvironment.environmentConfig
        // The environment is flagged read-only only around the check and the run, and restored in
        // finally because the host is shared.
        config.envIsReadonly = true
        try {
            assertTrue(job.shouldExecute())
            // execute is called inside a transaction, as the scheduler calls it.
            tx { job.execute() }
        } finally {
            config.envIsReadonly = false
        }
        // A rebuilt cache returns a new list object, so a change of identity shows that the
        // refresh took place.
        assertNotSame(before, projects.getAllProjectsSorted(true))
    }
}
