/*
 * Switches Hub's database read-only flag through its backup settings and checks which local writes
 * are refused. While the flag is on, editing or creating a user throws
 * ReadonlyTransactionException, but changing a project flag still commits. After the flag is
 * cleared, a user name edit reaches Hub again.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.exodus.env.ReadonlyTransactionException
import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.rest.dto.BackupSettingsJSON
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.hubUuidNotNull
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class HubReadOnlyManagerTest {
    @Test
    fun `changes Hub must receive fail while Hub is read-only, other changes pass`() {
        val s = System.nanoTime()
        val (user, project) = TestHost.host.let { tx { XdUser.new { login = "ro$s" } to XdProject.new { name = "RO $s"; shortName = "RO$s" } } }
        // first throws if no backup setting is listed on that page, and !! fails if it has no id.
        val backup = hubSide.settingsClient.getSettingPage(null, null).items.first { it is BackupSettings }.id!!
        fun hubReadOnly(readOnly: Boolean) {
            hubSide.settingsClient.updateSetting(backup, BackupSettingsJSON().apply { databaseReadonly = readOnly })
            // Returns only once the local manager reports the new flag, so the transactions that
            // follow see the intended state.
            TestHost.awaitSynced { hubReadOnlyManager.isReadOnly() == readOnly }
        }
        hubReadOnly(true)
        try {
            val e = assertThrows<ReadonlyTransactionException> { tx { user.fullName = "Refused" } }
            assertEquals("Hub is in readonly state", e.message)
            assertThrows<ReadonlyTransactionException> { tx { XdUser.new { login = "new$s" } } }
            tx { project.fieldsSorted = true }
        } finally {
            // Runs even when an assertion fails, so Hub is not left read-only for other tests.
            hubReadOnly(false)
        }
        tx { user.fullName = "Accepted" }
        // Reading the name back from Hub confirms the edit was passed on, not only stored locally.
        assertEquals("Accepted", hubSide.userClient.getUser(tx { user.hubUuidNotNull }, null)!!.name)
    }
}
