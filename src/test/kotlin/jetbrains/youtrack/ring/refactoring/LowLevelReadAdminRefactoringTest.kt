/*
 * Checks that a refactoring, looked up by its bean name, replaces the legacy ADMIN_APP permission
 * on roles with ADMIN_UPDATE_APP and ADMIN_READ_APP and deletes the ADMIN_APP permission entity.
 * One transaction links ADMIN_APP to a new role through the raw permissions association, a second
 * runs the refactoring on the application metadata, and a third reads the role back by its unique
 * name.
 */
package jetbrains.youtrack.ring.refactoring

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.security.XdPermissionEntity
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.tx
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LowLevelReadAdminRefactoringTest {

    @Test
    fun `roles holding the legacy ADMIN_APP get update and read app permissions instead`() {
        // Referenced so that the host is up before ServiceLocator is asked for the bean.
        TestHost.host
        val name = "Legacy admin ${System.nanoTime()}"
        tx {
            val role = XdRole.new { this.name = name }
            DirectedAssociationSemantics.createToMany(role.entity, "permissions", XdPermissionEntity.get("ADMIN_APP").entity)
        }
        tx {
            val refactoring = ServiceLocator.getBean("refactoringAddLowLevelReadPermissionToYTDatabaseRoles") as RefactoringAddLowLevelReadPermissionToYTDatabaseRoles
            refactoring.apply(xdApplicationMetaData)
        }
        tx {
            val role = XdRole.all().filter { it.name eq name }.toList().single()
            assertEquals(setOf(Permission.ADMIN_UPDATE_APP, Permission.ADMIN_READ_APP), role.permissions.toSet())
            assertTrue(XdPermissionEntity.all().filter { it.constName eq "ADMIN_APP" }.isEmpty)
        }
    }
}
