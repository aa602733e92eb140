/*
 * Tests the Hub-backed security against grants made in Hub and synced to the host. The first test
 * gives a user the default role on P and a group PROJECT_ADMIN on Q, then checks permissions,
 * project lists and roles for the user, the group, guest and the system user, and that the host's
 * own security bean knows none of these grants. The second moves Q's Hub resource into P's Hub
 * project and then archives that project in Hub, checking the mapping, the all-projects cache and
 * what the user can read.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.ring.LocalHubData
import jetbrains.youtrack.ring.LocalHubData.grant
import jetbrains.youtrack.ring.LocalHubData.hubProjectId
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.cache.AllProjectsCache
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.sync.hubUuidCache
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class HubSecurityTest {
    /**
     * Turns project entities into a set of names so comparisons ignore order; an element that is
     * not an Entity throws on the cast.
     */
    private fun names(projects: Collection<*>) = projects.map { XdProject.wrap(it as jetbrains.exodus.entitystore.Entity).name }.toSet()

    @Test
    fun `security answers from Hub grants per project, role and group, system users get everything`() {
        val n = System.nanoTime()
        val (p, q) = LocalHubData.projects("SP$n", "SQ$n")
        val user = LocalHubData.user("su$n")
        val group = tx { XdUserGroup.new("sg$n") }
        // A grant with no role gives DEVELOPER, as the role checks below show.
        grant(hubSide.userClient, tx { user.hubUuid!! }, hubProjectId(p))
        grant(hubSide.userGroupClient, tx { group.hubUuid!! }, hubProjectId(q), DefaultRole.PROJECT_ADMIN)
        TestHost.syncHub()
        tx {
            assertEquals("Hub permission management", security.getImplementationName(false))
            val u = user.entity
            assertTrue(security.hasPermission(u, Permission.UPDATE_ISSUE, p.entity))
            assertFalse(security.hasPermission(u, Permission.UPDATE_ISSUE, q.entity))
            assertTrue(security.hasPermission(u, Permission.READ_ISSUE))
            // The user holds READ_ISSUE in a project but not in the global project, so these two
            // checks differ.
            assertFalse(security.hasPermissionInGlobalProject(u, Permission.READ_ISSUE))
            assertEquals(setOf("SP$n"), names(security.getProjects(u, Permission.READ_ISSUE, false)))
            assertEquals(setOf("SP$n"), names(security.getProjectsUnordered(u, Permission.READ_ISSUE, false)))
            // hasRole without a project is true here from the role held in P alone.
            assertTrue(security.hasRole(u, DefaultRole.DEVELOPER.name))
            assertTrue(security.hasRole(u, p.entity, DefaultRole.DEVELOPER.name))
            assertFalse(security.hasRole(u, q.entity, DefaultRole.DEVELOPER.name))
            assertFalse(security.hasRole(u, DefaultRole.SYSTEM_ADMIN.name))
            assertEquals(setOf("SQ$n"), names(security.getProjectsWithRoles(group.entity)))
            assertFalse(security.hasPermission(security.guest, Permission.READ_ISSUE, p.entity))
            // the host's own security knows nothing of Hub grants: the Hub one answered
            val local = ServiceLocator.getBean("youtrackSecurityInternal") as Security
            assertFalse(local.hasPermission(u, Permission.UPDATE_ISSUE, p.entity))

            // The system user is found by its isSystem flag and holds rights in Q without any
            // grant.
            val system = XdUser.all().filter { it.isSystem eq true }.first().entity
            assertTrue(security.hasPermission(system, Permission.UPDATE_PROJECT, q.entity))
            assertTrue(names(security.getProjects(system, Permission.READ_ISSUE, false)).containsAll(setOf("SP$n", "SQ$n")))
        }
    }

    @Test
    fun `Hub project mapping and archiving in Hub carry over to permissions`() {
        val n = System.nanoTime()
        val (p, q) = LocalHubData.projects("MP$n", "MQ$n")
        val user = LocalHubData.user("mu$n")
        val hubP = hubProjectId(p)
        grant(hubSide.userClient, tx { user.hubUuid!! }, hubP)
        // The Hub uuid cache must give the same permission id as the permission's own hubUuid.
        tx { assertEquals(Permission.READ_ISSUE.hubUuid, hubUuidCache.getPermissionId(Permission.READ_ISSUE)) }

        // Q's resource moved into P's Hub project: Q shares P's grants
        hubSide.call("POST", "resources/${tx { q.hubUuid }}", null, mapOf("project" to mapOf("id" to hubP)))
        // Moving the resource is a Hub event; the wait ends once the local cache maps Q to P's Hub
        // project.
        TestHost.awaitSynced { tx { hubUuidCache.getProjectId(q.entity) == hubP } }
        tx {
            assertEquals(setOf("MP$n", "MQ$n"), names(hubUuidCache.getProjects(hubP)))
            assertTrue(security.hasPermission(user.entity, Permission.READ_ISSUE, q.entity))
        }

        hubSide.call("POST", "projects/$hubP", null, mapOf("archived" to true))
        val all = TestHost.host.context.getBean(AllProjectsCache::class.java)
        // Waits both for P to be marked archived locally and for the sorted list without archived
        // projects to drop it.
        TestHost.awaitSynced { tx { p.archived && "MP$n" !in names(all.getAllProjectsSorted(false)) } }
        tx {
            assertTrue(names(all.getAllProjectsSorted(true)).contains("MP$n"))
            assertFalse(security.hasPermission(user.entity, Permission.READ_ISSUE, p.entity))
            // Q now sits in P's archived Hub project, so without archived projects nothing is
            // readable, while including them brings both back.
            assertEquals(emptySet<String>(), names(security.getProjects(user.entity, Permission.READ_ISSUE, false)))
            assertEquals(setOf("MP$n", "MQ$n"), names(security.getProjects(user.entity, Permission.READ_ISSUE, true)))
        }
    }
}
