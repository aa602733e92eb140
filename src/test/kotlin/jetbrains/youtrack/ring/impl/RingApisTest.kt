/*
 * Covers three services built on data shared with Hub: ringDataStore, ringTeamApi and the
 * RingImporter. ringDataStore maps local projects to Hub projects and icons. RingImporter exports
 * one local entity at a time to Hub. ringTeamApi maps Hub project teams to local team groups.
 * Changes made on the Hub side are waited for with syncHub or awaitSynced, and checks on
 * persistent data run inside tx.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.charisma.ring.ringDataStore
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.RingImporter
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.LocalHubData
import jetbrains.youtrack.ring.LocalHubData.hubProjectId
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.asIterable
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class RingApisTest {

    @Test
    fun `data store finds Hub project and icon of local projects`() {
        val n = System.nanoTime()
        val project = LocalHubData.projects("DP$n").single()
        val hubP = hubProjectId(project)
        // Sets the icon through Hub's REST API; syncHub then copies it to the local side.
        hubSide.call("POST", "projects/$hubP", null, mapOf("iconUrl" to "http://icons/p.png?v=1"))
        TestHost.syncHub()
        tx {
            // Clearing hubUuid yields a project with no Hub link, for which each lookup below
            // gives null. It is deleted at the end of the block.
            val unlinked = XdProject.new { name = "DU$n"; shortName = "DU$n" }.apply { hubUuid = null }
            assertEquals(project, ringDataStore.getProject(hubP))
            assertNull(ringDataStore.getProject("unknown$n"))
            assertEquals(hubP, ringDataStore.getProjectRingId(project))
            assertNull(ringDataStore.getProjectRingId(unlinked))
            assertEquals("http://icons/p.png?v=1", ringDataStore.getProjectIconUrl(project))
            assertNull(ringDataStore.getProjectIconUrl(unlinked))
            unlinked.delete()
        }
    }

    @Test
    fun `importer exports one entity each, refuses exported ones and reports failed exports`() {
        val n = System.nanoTime()
        val project = LocalHubData.projects("IP$n").single()
        val importer = ServiceLocator.getBean("ringImporter") as RingImporter
        // While suspended, local changes on this thread are not sent to Hub, so the four entities
        // are created without Hub ids and the importer has something to export. Resume sits in
        // finally, so a failing transaction does not leave the thread suspended.
        HubReplicatingMarker.suspendRingNotificationsForThread()
        val (user, group, newProject, role) = try {
            tx { listOf(XdUser.new { login = "iu$n" }, XdUserGroup.new("ig$n"), XdProject.new { name = "IN$n"; shortName = "IN$n" },
                XdRole.new { name = "ir$n"; addPermission(Permission.READ_ISSUE) }) }
        } finally {
            HubReplicatingMarker.resumeRingNotificationsForThread()
        }
        tx {
            // Each import gives the entity a hubUuid, which the following Hub read uses to find
            // the exported copy.
            importer.importUser(user.entity)
            assertEquals("iu$n", hubSide.userClient.getUser(user.hubUuid!!, null)!!.login)
            importer.importProject(newProject.entity)
            assertEquals("IN$n", hubSide.resourceClient.getResource(newProject.hubUuid!!, null)!!.name)
            importer.importRole(role.entity)
            assertEquals("ir$n", hubSide.roleClient.getRole(role.hubUuid!!, null)!!.name)
            // the project's team group exists once the team is resolved
            val team = ringApi.projectDAO[hubProjectId(project)]!!.team.id
            ringTeamApi.resolveTeam(team)
            // importGroup takes the group, the project whose team it joins, and a role. The check
            // is only that Hub's team then lists the group's id.
            importer.importGroup(group.entity, project.entity, role.entity)
            assertTrue(hubSide.projectTeamClient.getProjectTeam(team, null)!!.groups.any { it.id == group.hubUuid })
            // The user now has a hubUuid, so importing it again is refused with
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException::class.java) { importer.importUser(user.entity) }

            val failing = XdRole.new { name = "if$n"; addPermission(Permission.CREATE_ISSUE) }
            // With the permission's hubUuid cleared, a role holding it cannot be exported and the
            // importer reports ExportFailedException. The id is then written back to the shared
            // Permission.CREATE_ISSUE.
            val id = Permission.CREATE_ISSUE.hubUuid
            Permission.CREATE_ISSUE.hubUuid = null
            assertThrows(RingImporter.ExportFailedException::class.java) { importer.importRole(failing.entity) }
            Permission.CREATE_ISSUE.hubUuid = id
            failing.delete()
        }
    }

    @Test
    fun `team API answers membership and team groups from Hub teams`() {
        val n = System.nanoTime()
        val project = LocalHubData.projects("TP$n").single()
        val member = LocalHubData.user("tm$n")
        val outsider = LocalHubData.user("to$n")
        val team = ringApi.projectDAO[hubProjectId(project)]!!.team.id
        // Adds member to the Hub team through the REST API only; outsider is never added.
        hubSide.call("POST", "projectteams/$team/users", null, mapOf("id" to tx { member.hubUuid }))
        val teamApi = ringTeamApi
        // Waits until the team has reached the local side, so the transaction below sees the team
        // group.
        TestHost.awaitSynced { tx { teamApi.getProjectTeam(project.entity) != null } }
        tx {
            // resolveTeam returns the raw entity of the team group, wrapped here to read its
            // users.
            val teamGroup = XdUserGroup.wrap(teamApi.resolveTeam(team))
            assertEquals(listOf(member), teamGroup.users.asIterable().toList())
            assertEquals(teamGroup.entity, teamApi.getProjectTeam(project.entity))
            assertEquals(project.entity, teamApi.getTeamProject(teamGroup.entity))
            assertEquals(listOf(teamGroup.entity), teamApi.getProjectTeamAsQuery(project.entity).toList())
            assertTrue(teamApi.isTeamMember(member.entity, project.entity))
            assertFalse(teamApi.isTeamMember(outsider.entity, project.entity))
            val plain = XdUserGroup.new("tg$n")
            // From a mixed list, excludeTeamGroups keeps the plain group and drops the team group.
            assertEquals(listOf(plain.entity), teamApi.excludeTeamGroups(listOf(teamGroup.entity, plain.entity)).toList())
        }
    }
}
