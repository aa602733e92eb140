/*
 * Checks that local database changes are replicated to Hub by the entity listeners. Covered are
 * users, groups, projects, project pins, locale, licence data and the logo, each read back through
 * hubSide clients. The assertions read Hub right after each tx without waiting, so they expect
 * replication to have finished when the transaction ends. One test checks the opposite direction:
 * switching SMTP off is refused while Hub's public settings require email verification. Each test
 * first touches TestHost.host, so the host runs before its first transaction.
 */
package jetbrains.youtrack.ring.listeners.db

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.setHashed
import jetbrains.jetpass.api.settings.PublicSettings
import jetbrains.jetpass.auth.module.core.rest.client.json.LoginuserdetailsJSON
import jetbrains.jetpass.rest.dto.PublicSettingsJSON
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.XdPersistentFile
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.profile
import jetbrains.youtrack.persistent.setPinned
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.sync.hubUuidCache
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayInputStream
import java.util.Locale

class DbListenersTest {
    /**
     * Name suffix. JUnit 5 builds a new instance per test method by default, so each test gets its
     * own value.
     */
    private val s = System.nanoTime()

    private fun hubUser(id: String) = hubSide.userClient.getUser(id, null)!!

    /**
     * Reads the hashed password Hub keeps in the user's single login-details entry, for comparison
     * with the local hash.
     */
    private fun hubPassword(id: String) = hubSide.userClient.getUserDetailsClient(id).getUserDetailPage(null, null).items
        .filterIsInstance<LoginuserdetailsJSON>().single().password!!.hashedValue

    @Test
    fun `user changes reach the Hub user and system users stay local`() {
        val (user, group, system) = TestHost.host.let {
            tx {
                val group = XdUserGroup.new("Members $s")
                val user = XdUser.new { login = "user$s"; fullName = "First"; groups.add(group) }
                // Stores the password in hashed form on the raw entity, so it can later be
                // compared with Hub's hashed value.
                setHashed(user.entity, "password", "first")
                Triple(user, group, XdUser.new { login = "system$s"; isSystem = true })
            }
        }
        // A system user gets no hubUuid, while the ordinary user and its group are linked when
        // created.
        val (id, groupId) = tx { assertNull(system.hubUuid); user.hubUuidNotNull to group.hubUuidNotNull }
        hubUser(id).let { assertEquals("user$s", it.login); assertEquals("First", it.name); assertTrue(groupId in it.groups!!.map { g -> g.id }) }
        tx {
            user.login = "renamed$s"
            user.fullName = "Second"
            user.banned = true
            // Banning and leaving the group are sent together with the renames; the check below
            // expects all four in the Hub user.
            user.groups.remove(group)
            setHashed(user.entity, "password", "second")
        }
        hubUser(id).let {
            assertEquals("renamed$s", it.login)
            assertEquals("Second", it.name)
            assertTrue(it.banned!!)
            assertFalse(groupId in it.groups!!.map { g -> g.id })
        }
        // the login details the service created get the new password
        assertEquals(tx { user.password }, hubPassword(id))
    }

    @Test
    fun `a locale change reaches the edited user, whoever edits it`() {
        // Two users, each with its profile read inside the creating transaction.
        val (editor, user) = TestHost.host.let { tx { listOf("editor", "edited").map { name -> XdUser.new { login = "$name$s" }.also { it.profile } } } }
        tx { editor.profile.locale = Locale.GERMANY }
        // For the next change the server principal is the editor, so the user's locale is changed
        // by someone else. The assertions expect Hub to store fr_FR on the edited user and leave
        // the editor at de_DE.
        principalManager.setTemporaryServerPrincipal(tx { editor.entity })
        try {
            tx { user.profile.locale = Locale.FRANCE }
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
        assertEquals("de_DE", hubUser(tx { editor.hubUuidNotNull }).profile!!.locale!!.name)
        assertEquals("fr_FR", hubUser(tx { user.hubUuidNotNull }).profile!!.locale!!.name)
    }

    @Test
    fun `group create, change and delete are mirrored in Hub`() {
        val group = TestHost.host.let { tx { XdUserGroup.new("Group $s") { description = "first" } } }
        val id = tx { group.hubUuidNotNull }
        tx { group.name = "Renamed $s"; group.description = "second" }
        hubSide.userGroupClient.getUserGroup(id, null)!!.let { assertEquals("Renamed $s", it.name); assertEquals("second", it.description) }
        tx { group.delete() }
        // After the local delete, Hub returns null for the group's id.
        assertNull(hubSide.userGroupClient.getUserGroup(id, null))
    }

    @Test
    fun `project create, change and delete are mirrored as a Hub resource and pins as favourites`() {
        val (project, user) = TestHost.host.let { tx { XdProject.new { name = "Project $s"; shortName = "PRJ$s" } to XdUser.new { login = "pinner$s" } } }
        val id = tx { project.hubUuidNotNull }
        assertEquals("PRJ$s", hubSide.resourceClient.getResource(id, null)!!.key)
        tx { project.name = "Renamed $s" }
        // Keeps the Hub project behind the resource, used below as the expected favourite.
        val hubProject = hubSide.resourceClient.getResource(id, null)!!.let { assertEquals("Renamed $s", it.name); it.project!!.id }
        // pins go to Hub once the uuid cache knows the project's Hub project (rebuilt here: a scheduled sync may have
        // taken Hub's project event before the local transaction ended)
        TestHost.awaitSynced { tx { hubUuidCache.recalculate(); hubUuidCache.getProjectId(project.entity) } == hubProject }
        // The pinner's favourite Hub project ids, or an empty list when Hub gives none.
        val favourites = { hubUser(tx { user.hubUuidNotNull }).favoriteProjects.orEmpty().map { it.id } }
        // Pinning and unpinning are replicated as adding and removing the project in the Hub
        // user's favourites.
        tx { project.setPinned(true, user) }
        assertEquals(listOf(hubProject), favourites())
        tx { project.setPinned(false, user) }
        assertEquals(emptyList<String>(), favourites())
        tx { project.delete() }
        assertNull(hubSide.resourceClient.getResource(id, null))
    }

    @Test
    fun `SMTP cannot be switched off while Hub requires email verification`() {
        // Id of Hub's public settings record, which holds the email verification flag.
        val settings = TestHost.host.let { hubSide.settingsClient.getSettingPage(null, null).items.first { it is PublicSettings }.id!! }
        // Changes the flag in Hub and waits until the local copy of the settings shows it.
        fun requireVerification(required: Boolean) {
            hubSide.settingsClient.updateSetting(settings, PublicSettingsJSON().apply { isEmailVerificationRequired = required })
            TestHost.awaitSynced { ringApi.settingsDAO.publicSettings.isEmailVerificationRequired == required }
        }
        // SMTP is switched on first, so the refusal below concerns switching it off.
        tx { XdNotificationsConfig.get().enableSmtp = true }
        requireVerification(true)
        try {
            // The change is rejected with LocalizedLogicException and the stored value stays true.
            assertThrows<LocalizedLogicException> { tx { XdNotificationsConfig.get().enableSmtp = false } }
            tx { assertTrue(XdNotificationsConfig.get().enableSmtp) }
        } finally {
            // Verification is turned off again before SMTP is switched off, since that last step
            // would otherwise be refused the same way.
            requireVerification(false)
        }
        tx { XdNotificationsConfig.get().enableSmtp = false }
    }

    @Test
    fun `licence change updates the service record and the logo goes to Hub`() {
        // Reads the company logo from Hub's single public settings record.
        val logo = { hubSide.settingsClient.getSettingPage(null, null).items.filterIsInstance<PublicSettingsJSON>().single().companyLogo }
        val meta = TestHost.host.let { tx { XdApplicationMetaData.get() } }
        tx {
            meta.username = "Licensee $s"
            meta.license = "key $s"
            meta.logo = XdPersistentFile.new { mimeType = "image/png"; content = ByteArrayInputStream(byteArrayOf(1, 2, 3)) }
        }
        // The licence name and key land on Hub's record of this instance's own service.
        tx { hubSide.serviceClient.getService(ringSettings.serviceId!!, null)!!.licenseSettings!! }.let {
            assertEquals("Licensee $s", it.licenseName)
            assertEquals("key $s", it.licenseKey)
        }
        // The logo reaches Hub as a data URI built from its MIME type and base64 content.
        assertEquals("data:image/png;base64,AQID", logo())
        tx { meta.username = null; meta.license = null; meta.logo = null }
        // Clearing the metadata locally also clears the logo in Hub.
        assertEquals("", logo())
    }
}
