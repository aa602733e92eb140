/*
 * Drives the Hub maintenance jobs end to end against a running Hub. Every job goes through
 * hubIntegrationJobRunner. awaitJobs queues a marker job behind them and waits for it, so earlier
 * jobs have finished when it returns. The tests cover the jobs REST resource and its access check,
 * export with Hub stopped, sync of users, groups and teams, mapping diagnostics with quick fixes,
 * and cache invalidation. Local fixtures are made inside quietly, and every name carries the stamp
 * n so runs do not clash.
 */
package jetbrains.youtrack.ring.maintenance

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.ws.rs.ForbiddenException
import jetbrains.charisma.persistent.UserActionJob
import jetbrains.jetpass.rest.dto.*
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.persistent.profile
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.LocalHubData
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.awaitSynced
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.cache.getAllProjectsCache
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.isTeam
import jetbrains.youtrack.ring.listeners.hub.HubEventListenersTest.Companion.quietly
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.rest.HubIntegrationJob
import jetbrains.youtrack.ring.rest.HubJobResource
import jetbrains.youtrack.ring.rest.HubJobsResource
import jetbrains.youtrack.ring.rest.hubIntegrationJobRunner
import kotlinx.dnq.query.*
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MaintenanceJobsTest {
    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own stamp.
     */
    private val n = System.nanoTime()

    @Test
    fun `jobs resource lists the jobs and starts the export behind the running job`() {
        quietly {
            XdUserGroup.new("EG$n")
            XdUserGroup.new("LG$n")
            // n % 100000 keeps at most five digits of the stamp in the short name.
            XdProject.new { name = "EP$n"; shortName = "E${n % 100000}" }
            XdUser.new { login = "nu$n" }
        }
        // LG exists on Hub before export, so export has to link the local LG to this group; the
        // check comes further down.
        val existing = hubSide.userGroupClient.createUserGroup(UserGroupJSON().apply { name = "LG$n" }, null)
        val resource = ServiceLocator.getBean("hubJobsResource") as HubJobsResource
        val release = CountDownLatch(1)
        // Holds the runner until release counts down or 30 seconds pass, so the export requested
        // next must wait behind it.
        val running = object : HubIntegrationUserActionJob("Test job") {
            override val uiName = "Test job"
            override val uiDescription = ""
            override val ordinal = 99
            override fun run() { release.await(30, TimeUnit.SECONDS) }
        }
        asUser({ it.root }) {
            val jobs = tx { resource.getAll().toList() }
            // The resource lists exactly these four jobs in this order; jobs[1] is therefore the
            // export job.
            assertEquals(listOf(syncUsersWithHubJob, hubExportJob, hubMappingValidationJob, invalidateRemoteCachesJob).map { it.uuid }, jobs.map { it.id })
            // An empty job DTO has to be refused with a bad request.
            assertThrows<LocalizedBadRequestException> { tx { resource.getElementResource(HubIntegrationJob()) } }
            running.start()
            tx { (resource.getElementResource(jobs[1]) as HubJobResource).doApply(HubIntegrationJob()) }
            // === checks identity: the runner must be busy with this very object, not just some
            // job.
            awaitSynced { hubIntegrationJobRunner.currentJob === running }
            assertEquals("Test job", (ServiceLocator.getBean("HubIntegration") as HubIntegrationTelemetry).runningJob)
            // While the test job blocks the queue, EG still has no Hub id.
            assertNull(tx { XdUserGroup.all().filter { it.name eq "EG$n" }.first().hubUuid })
        }
        // Unblocks the test job; awaitJobs then also waits for the export queued behind it.
        release.countDown()
        awaitJobs()

        tx {
            val group = XdUserGroup.all().filter { it.name eq "EG$n" }.first()
            // After export, EG exists on Hub, LG maps to the group made on Hub earlier, and the
            // project exists as a Hub resource.
            assertEquals("EG$n", hubSide.userGroupClient.getUserGroup(group.hubUuid!!, null)!!.name)
            assertEquals(existing.id, XdUserGroup.all().filter { it.name eq "LG$n" }.first().hubUuid)
            assertEquals("EP$n", hubSide.resourceClient.getResource(XdProject.all().filter { it.name eq "EP$n" }.first().hubUuid!!, null)!!.name)
        }
        // A user who was just created is forbidden to list the jobs.
        asUser({ it.login == "nu$n" }) { assertThrows<ForbiddenException> { tx { resource.getAll().toList() } } }
    }

    @Test
    fun `export job with Hub down exports nothing and says so in the export log`() {
        quietly { XdUserGroup.new("DG$n") }
        // Hub is stopped outside try but restarted in finally, so later tests get a running Hub
        // even if the job fails.
        val hub = TestHost.host.hub!!
        hub.stop()
        try {
            hubClientFactory.testConnection()
            hubExportJob.start()
            awaitJobs()
        } finally {
            hub.start()
            hubClientFactory.testConnection()
        }
        tx {
            // With Hub down, the group stays without a Hub id and the profile log holds the
            // no-connection message.
            assertNull(XdUserGroup.all().filter { it.name eq "DG$n" }.first().hubUuid)
            assertTrue(ringSettings.profile.messages.toList().any { it.message == "Can't export to Hub: No connection to Hub" })
        }
    }

    @Test
    fun `sync job brings Hub users, groups and teams`() {
        // User 0 asks for locale de and user 1 for xx; locally user 1 must end up with no locale
        // at all.
        val users = listOf("de", "xx").mapIndexed { i, language ->
            hubSide.userClient.createUser(UserJSON().apply {
                login = "hu$i$n"; name = "Hub user $i"
                profile = ProfileJSON().apply { locale = LocaleJSON().apply { this.language = language } }
            }, null).id
        }
        val group = hubSide.userGroupClient.createUserGroup(UserGroupJSON().apply { name = "HG$n" }, null)
        // Group membership is added through a raw REST call to the usergroups endpoint.
        users.forEach { hubSide.call("POST", "usergroups/${group.id}/users", null, mapOf("id" to it)) }
        val project = hubSide.projectClient.createProject(ProjectJSON().apply { key = "HP$n"; name = "HP$n" }, null)
        // Only user 0 joins the project team, so the local team must contain just that user.
        hubSide.projectTeamClient.getUsersClient(project.team.id).addUser(UserJSON().apply { id = users[0] })

        syncUsersWithHubJob.start()
        awaitJobs()
        tx {
            val local = users.map { id -> XdUser.all().toList().single { it.hubUuid == id } }
            assertEquals(listOf("hu0$n", "hu1$n"), local.map { it.login })
            assertEquals(listOf("de", null), local.map { it.profile.locale?.language })
            // The synced group holds both users, compared as sets so their order does not matter.
            assertEquals(local.toSet(), XdUserGroup.all().toList().single { it.hubUuid == group.id }.users.toList().toSet())
            val team = XdUserGroup.all().toList().single { it.hubUuid == project.team.id }
            assertTrue(team.isTeam)
            assertEquals(listOf(local[0]), team.users.toList())
        }
        // The status text is read after awaitJobs, once the job has completed.
        assertEquals("Hub data sync job completed", syncUsersWithHubJob.status)
    }

    @Test
    fun `diagnostics job lists broken mappings with quick fixes`() {
        quietly {
            XdRole.new { name = "BR$n"; hubUuid = "bogus$n" }
            XdUserGroup.new("BG$n")
            XdUser.new { login = "bu$n"; hubUuid = "bogus$n" }
        }
        // a mapped project whose Hub resource has an alias is no unknown resource
        val mapped = LocalHubData.projects("AP$n").single()
        // Adds an alias to the mapped project's Hub resource through a raw REST call.
        hubSide.call("POST", "resources/${tx { mapped.hubUuid }}", null, mapOf("aliases" to listOf(mapOf("id" to "alias$n"))))
        hubMappingValidationJob.start()
        awaitJobs()
        val log = tx {
            // Keeps this run's messages plus the global permissions summary, each mapped to its
            // quick fix's simple class name or null.
            ringSettings.profile.messages.toList().filter { it.message.contains("$n") || it.message.startsWith("All permissions") }
                .associate { it.message to it.quickfix?.javaClass?.simpleName }
        }
        // A bogus Hub id on a role or user means an invalid mapping, and a group with no Hub id is
        // reported as not exported.
        assertEquals(mapOf(
            "All permissions have valid mappings in Hub" to null,
            "Role BR$n has invalid Hub mapping" to "XdRoleMappingQuickFix",
            "User group BG$n is not exported to hub" to "XdGroupMappingQuickFix",
            "User bu$n has invalid Hub mapping" to "XdUserMappingQuickFix"
        ), log)
    }

    @Test
    fun `invalidate caches job rebuilds the replica and the security cache`() {
        quietly { XdProject.new { name = "IP$n"; shortName = "I${n % 100000}" } }
        // True when the project appears in the all-projects cache; with the n suffix, only this
        // run's project can match.
        fun cached() = tx { getAllProjectsCache().getAllProjectsSorted(true).any { it.toXd<XdProject>().name == "IP$n" } }
        assertFalse(cached())
        // Kept so that the check after the job can show, by identity, that a new delegate replaced
        // it.
        val replica = ringApi.delegate
        invalidateRemoteCachesJob.start()
        awaitJobs()
        assertNotSame(replica, ringApi.delegate)
        assertTrue(cached())
        assertEquals("Invalidate Hub caches job completed", invalidateRemoteCachesJob.status)

        // the new replica has the Hub listeners
        quietly { XdProject.all().filter { it.name eq "IP$n" }.first().delete() }
        // The role exists only on Hub, so it can reach local data only through event processing.
        hubSide.roleClient.createRole(RoleJSON().apply { name = "IR$n" }, null)
        awaitSynced { tx { XdRole.all().filter { it.name eq "IR$n" }.isNotEmpty } }
    }

    /** Waits until the runner has finished every job submitted so far (it runs them one at a time, in order). */
    private fun awaitJobs() {
        val done = CountDownLatch(1)
        hubIntegrationJobRunner.submitJob(object : UserActionJob("marker") {
            override fun executeAction() = done.countDown()
        })
        // Fails the test if the marker has not run within 60 seconds.
        assertTrue(done.await(60, TimeUnit.SECONDS))
    }

    private fun asUser(which: (XdUser) -> Boolean, block: () -> Unit) {
        // first throws if no user matches, so a wrong predicate fails the test before block runs.
        principalManager.setTemporaryServerPrincipal(tx { XdUser.all().toList().first(which).entity })
        try {
            block()
        } finally {
            // Cleared in finally so the temporary principal does not stay set for later calls.
            principalManager.unsetTemporaryServerPrincipal()
        }
    }
}
