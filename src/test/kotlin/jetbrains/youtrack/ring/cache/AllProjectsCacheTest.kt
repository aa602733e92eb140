/*
 * Checks the project list that security gives the system user: sorted by name, with archived
 * projects only when asked for, and with the archived one also held in the all-projects cache's
 * archived list.
 */
package jetbrains.youtrack.ring.cache

import jetbrains.charisma.main.HostApplication
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.tx
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AllProjectsCacheTest {
    @Test
    fun `system user gets every project sorted, archived ones on request`() {
        // The nanoTime suffix keeps names and short names unique among the projects other tests
        // leave on the shared host.
        val n = System.nanoTime()
        tx {
            XdProject.new { name = "Zulu $n"; shortName = "Z$n" }
            XdProject.new { name = "Alpha $n"; shortName = "A$n"; archived = true }
        }
        val system = tx { HostApplication.systemUser().entity }
        fun names(includeArchived: Boolean) =
                tx { security.getProjects(system, Permission.READ_ISSUE, includeArchived).map { it.getProperty("name") as String } }
        // the cache is rebuilt when Hub's permission cache is recalculated after the export
        TestHost.awaitSynced { "Alpha $n" in names(true) }
        // Alpha $n is created after Zulu $n yet must sort before it, so a list kept in creation
        // order would fail the check below.
        val all = names(true)
        assertEquals(all.sorted(), all)
        assertEquals(all - "Alpha $n", names(false))
        assertTrue(tx { getAllProjectsCache().archived.any { it.getProperty("name") == "Alpha $n" } })
    }
}
