/*
 * Tests mapping quick fixes. One test logs an "organization not exported" error with an
 * XdOrganizationMappingQuickFix and applies the fix from the stored XdExportMessage. It then
 * expects to find the organization on Hub under its name. The other test creates each kind of fix
 * twice for the same group, role and project and checks that none of those targets is removed.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.persistence.XdExportMessage
import jetbrains.youtrack.ring.persistence.persistentLog
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MappingQuickFixTest {

    @Test
    fun `an organization fix applied from its log message exports the organization`() {
        val n = System.nanoTime()
        val text = "Organization $n is not exported to Hub"
        val org = tx { XdOrganization.new { name = "Org $n"; key = "O$n" } }
        // The message text carries n, so the lookup below finds this message and no other.
        tx { persistentLog.error(text, XdOrganizationMappingQuickFix.new(org)) }
        tx { XdExportMessage.all().filter { it.message eq text }.first().applyQuickFix() }
        // hubUuid is set only if the fix exported the organization; without it the name is null
        // and the assertion fails instead of throwing.
        tx { assertEquals("Org $n", org.hubUuid?.let { hubSide.organizationClient.getOrganization(it, null)?.name }) }
    }

    @Test
    fun `a new fix replaces the old one and keeps its target`() {
        val n = System.nanoTime()
        tx {
            val group = XdUserGroup.new("Fixed $n")
            val role = XdRole.new { name = "Fixed $n" }
            val project = XdProject.new { name = "Fixed $n"; shortName = "FX$n" }
            // The second round makes a new fix for a target that already has one.
            repeat(2) {
                XdGroupMappingQuickFix.new(group)
                XdRoleMappingQuickFix.new(role)
                XdResourceLocationQuickFix.new(project)
            }
            // Each target must survive having its fix replaced.
            assertEquals(listOf(false, false, false), listOf(group, role, project).map { it.isRemoved })
        }
    }
}
