/*
 * Checks that, with the embedded Hub flag on, ringDataStore.getProjectIconUrl drops the scheme and
 * host from the icon URL Hub holds and keeps its path and query. The flag is a private field of
 * RingConfigImpl. It is set through reflection for the test and put back in finally, so later
 * tests see the value it had.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.charisma.ring.ringDataStore
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProjectIconUrlTest {

    @Test
    fun `with an embedded Hub the project icon URL is host-relative`() {
        val n = System.nanoTime()
        val project = tx { XdProject.new { name = "Icon $n"; shortName = "IC$n" } }
        val hubProject = tx { ringApi.resourceDAO.get(project.hubUuid!!)!!.project!!.id }
        // hasEmbeddedHub is written here through reflection with isAccessible = true, directly on
        // the live ringConfig instance.
        val embedded = RingConfigImpl::class.java.getDeclaredField("hasEmbeddedHub").apply { isAccessible = true }
        val was = embedded.get(ringConfig)
        embedded.set(ringConfig, true)
        try {
            for ((iconUrl, expected) in listOf("http://hub.test/icons/$n" to "/icons/$n", "http://hub.test/icons/$n?v=2" to "/icons/$n?v=2")) {
                hubSide.projectClient.updateProject(hubProject, ProjectJSON().apply { this.iconUrl = iconUrl })
                // Waits until the local copy of the Hub project carries the new icon URL, so the
                // assertion does not read the previous value.
                TestHost.awaitSynced { tx { ringApi.projectDAO[hubProject]?.iconUrl == iconUrl } }
                assertEquals(expected, tx { ringDataStore.getProjectIconUrl(project) })
            }
        } finally {
            embedded.set(ringConfig, was)
        }
    }
}
