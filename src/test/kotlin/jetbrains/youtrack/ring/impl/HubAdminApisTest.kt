package jetbrains.youtrack.ring.impl

import com.intellij.hub.auth.OAuthException
import jetbrains.charisma.installation.localizationService
import jetbrains.jetpass.auth.module.core.rest.client.json.CoreauthmoduleJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.HubProjectCloneHandler
import jetbrains.youtrack.ring.LocalHubData
import jetbrains.youtrack.ring.LocalHubData.grant
import jetbrains.youtrack.ring.LocalHubData.hubProjectId
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.maintenance.HubIntegrationTelemetry
import jetbrains.youtrack.ring.maintenance.syncUsersWithHubJob
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.lang.management.ManagementFactory
import java.util.Locale
import javax.management.ObjectName

class HubAdminApisTest {

    @Test
    fun `telemetry MBean reports state, its operations change mappings and start jobs`() {
        val n = System.nanoTime()
        val project = LocalHubData.projects("JP$n").single()
        val user = LocalHubData.user("ju$n")
        val group = tx { XdUserGroup.new("jg$n") }
        val server = ManagementFactory.getPlatformMBeanServer()
        val name = ObjectName("jetbrains.youtrack.ring.maintenance:name=HubIntegration,type=HubIntegrationTelemetry")
        fun attribute(attribute: String) = server.getAttribute(name, attribute)
        assertEquals(listOf("Active and working", "Hub permission management", "None"),
            listOf("HubIntegrationStatus", "PermissionCacheStatus", "RunningJob").map(::attribute))
        // The counters are read before the Hub change so the wait below can tell that a new event
        // arrived and was processed.
        val (received, processed) = attribute("HubEventsReceived") as Int to attribute("HubEventsProcessed") as Int
        hubSide.call("POST", "projects/${hubProjectId(project)}", null, mapOf("description" to "described in Hub"))
        TestHost.awaitSynced { attribute("HubEventsReceived") as Int > received && attribute("HubEventsProcessed") as Int > processed }

        val telemetry = TestHost.host.context.getBean(HubIntegrationTelemetry::class.java)
        // The setters find the user by login and the group by name; an unknown login throws
        // IllegalArgumentException, as checked below.
        telemetry.setUserHubUuid("ju$n", "id-$n")
        telemetry.markUserGroupAsTeamFor("jg$n", hubProjectId(project))
        tx {
            assertEquals("id-$n", user.hubUuid)
            assertEquals(project.entity, ringTeamApi.getTeamProject(group.entity))
        }
        assertThrows(IllegalArgumentException::class.java) { telemetry.setUserHubUuid("none$n", "x") }

        // Hub answers nothing while its store is held, so the started sync job stays running
        val running = synchronized(TestHost.host.hub!!.store) {
            server.invoke(name, "startSyncJob", null, null)
            val end = System.currentTimeMillis() + 10_000
            // Polls every 20 ms for at most 10 s until the job shows as running; past the deadline
            // None is returned and the assertion below fails.
            while (attribute("RunningJob") == "None" && System.currentTimeMillis() < end) Thread.sleep(20)
            attribute("RunningJob")
        }
        assertEquals(syncUsersWithHubJob.uiName, running)
        // Once the store is released the job must finish and RunningJob must return to None.
        TestHost.awaitSynced { syncUsersWithHubJob.status == "Hub data sync job completed" && attribute("RunningJob") == "None" }
    }

    @Test
    fun `a locale change re-sends permissions and roles to Hub`() {
        val n = System.nanoTime()
        TestHost.host
        // The role is exported to Hub right after creation so it has a hubUuid for the check at
        // the end.
        val role = tx { XdRole.new { name = "lr$n"; addPermission(Permission.READ_ISSUE) }.also { hubAdapterFactory.roleAdapter.export(it) } }
        val permission = tx { Permission.READ_ISSUE.hubUuid!! }
        // Renaming the permission in Hub makes its name differ from the local visibleName, so the
        // later equality shows the locale change wrote it back.
        hubSide.call("POST", "permissions/$permission", null, mapOf("name" to "Renamed $n"))
        // The description changes only locally, so it can reach Hub only through the re-send that
        // changeLocale triggers.
        tx { role.description = "described $n" }
        localizationService.changeLocale(Locale.ENGLISH)
        assertEquals(Permission.READ_ISSUE.visibleName, hubSide.call("GET", "permissions/$permission", null, null)!!["name"].asText())
        assertEquals("described $n", hubSide.roleClient.getRole(tx { role.hubUuid!! }, null)!!.description)
    }

    @Test
    fun `a cloned project gets the source's team and project roles in Hub`() {
        val n = System.nanoTime()
        val (source, clone) = LocalHubData.projects("KS$n", "KC$n")
        val member = LocalHubData.user("km$n")
        val developer = LocalHubData.user("kd$n")
        val group = tx { XdUserGroup.new("kg$n") }
        val (hubSource, hubClone) = hubProjectId(source) to hubProjectId(clone)
        val team = ringApi.projectDAO[hubSource]!!.team.id
        // member joins the source's Hub team directly, developer gets the default grant and group
        // gets PROJECT_ADMIN, so the clone is checked on all three kinds.
        hubSide.call("POST", "projectteams/$team/users", null, mapOf("id" to tx { member.hubUuid }))
        grant(hubSide.userClient, tx { developer.hubUuid!! }, hubSource)
        grant(hubSide.userGroupClient, tx { group.hubUuid!! }, hubSource, DefaultRole.PROJECT_ADMIN)
        TestHost.syncHub()

        tx { TestHost.host.context.getBean(HubProjectCloneHandler::class.java).clone(source, clone) }
        TestHost.syncHub()
        val cloneTeam = hubSide.projectClient.getProject(hubClone, null)!!.team
        // Only the team's own users are compared, so the clone's team must hold member and no one
        // else.
        assertEquals(listOf(tx { member.hubUuid }), cloneTeam.ownUsers.map { it.id })
        tx {
            assertTrue(security.hasPermission(developer.entity, Permission.UPDATE_ISSUE, clone.entity))
            // The source is removed because the group keeps its role there; what remains must be
            // the clone alone.
            assertEquals(setOf(clone.entity), security.getProjectsWithRoles(group.entity) - source.entity)
            assertEquals(listOf("km$n"), XdUserGroup.wrap(ringTeamApi.getProjectTeam(clone.entity)!!).users.toList().map { it.login })
        }
    }

    @Test
    fun `root restore makes root log in through Hub again`() {
        TestHost.host
        val rootId = tx { XdUser.all().filter { it.root eq true }.first().hubUuid!! }
        val core = hubSide.authModuleClient.getAuthModulePage(null, null).items.first { it is CoreauthmoduleJSON }
        hubSide.userClient.updateUser(rootId, UserJSON().apply { isBanned = true })
        hubSide.call("POST", "authmodules/${core.id}", null, mapOf("disabled" to true))
        // Each call runs the OAuth resource owner flow for root and throws OAuthException when Hub
        // rejects the password.
        val login = { password: String -> hubSide.hubClient.oAuthClient.resourceOwnerFlow().username("root").password(password).build().token }
        try {
            // restoreRoot is expected to unban root in Hub, re-enable the core module and set the
            // given password.
            tx { security.restoreRoot("root", "restored") }
            assertFalse(hubSide.userClient.getUser(rootId, null)!!.isBanned!!)
            assertFalse(hubSide.call("GET", "authmodules/${core.id}", null, null)!!["disabled"].asBoolean())
            login("restored")
            assertThrows(OAuthException::class.java) { login("root") }
        } finally {
            // Setting the password back to root keeps root usable for later tests on the shared
            // host.
            tx { security.restoreRoot("root", "root") }
        }
        login("root")
        // Root must also keep its SYSTEM_ADMIN project role in Hub after both restores.
        assertTrue(hubSide.call("GET", "users/$rootId", null, null)!!["projectRoles"].any { it["role"]["name"].asText() == DefaultRole.SYSTEM_ADMIN.name })
    }
}
