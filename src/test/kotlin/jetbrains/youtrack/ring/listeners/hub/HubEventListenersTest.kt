/*
 * Makes changes on the Hub side and checks that the local copies follow. Covered are key stores
 * and trusted certificates, organizations, projects with their teams and resources, roles and
 * permissions, this instance's service URLs, Jabber and licence settings, and permission-change
 * notifications. Hub events arrive asynchronously. Each check therefore waits with awaitSynced
 * until a condition holds, or with awaitHandled when the expected outcome is that nothing changed.
 * Local set-up that must not echo back to Hub goes through quietly. The companion makes a
 * throwaway PKCS12 store with keytool, so Hub receives real key material.
 */
package jetbrains.youtrack.ring.listeners.hub

import java.io.File
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.ssl.keystore.keyStorage
import jetbrains.charisma.ssl.keystore.trustStorage
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.rest.dto.*
import jetbrains.youtrack.api.ring.UserPermissionChangeListener
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.ssl.XdKeyStorage
import jetbrains.youtrack.persistent.groupRoles
import jetbrains.youtrack.persistent.icon
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.persistent.security.XdUserRole
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.TestHost.awaitSynced
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.cache.getAllProjectsCache
import jetbrains.youtrack.ring.failedHubEventsCounter
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.isTeam
import jetbrains.youtrack.ring.listeners.getAggregatingPermissionChangeListener
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.rest.redirectUriRegistry
import kotlinx.dnq.query.*
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class HubEventListenersTest {
    /**
     * Unique suffix per test method, since JUnit 5 builds a new instance for each by default.
     */
    private val n = System.nanoTime()

    @Test
    fun `key stores and trusted certificates follow Hub`() {
        val file = keyStoreFile("CN=ks$n")
        // Packs the key store file as MIME base64 with the given store password; only PASSWORD
        // opens the file.
        fun data(password: String) = KeyStoreDataJSON().apply { bytes = Base64.getMimeEncoder().encodeToString(file.readBytes()); this.password = password }
        // The local key storage entry carrying the given Hub id, as name and certificate, or null
        // if no single entry matches.
        fun entry(id: String) = tx { keyStorage.toXd<XdKeyStorage>().entries.toList().singleOrNull { it.hubUuid == id }?.let { it.name to it.certificate } }
        tx { keyStorage; trustStorage } // the storages exist before the sync threads look them up

        // A wrong password makes the handling of Hub's create event fail locally: the
        // failed-events counter rises past its old value and no entry appears.
        val failed = failedHubEventsCounter.get()
        val store = hubSide.storeClient.createKeyStore(KeyStoreJSON().apply { name = "ks$n"; data = data("wrong") }, null)
        awaitSynced { failedHubEventsCounter.get() > failed }
        assertNull(entry(store.id))
        // With the right password the update is taken: the entry is renamed and holds the key's
        // certificate.
        hubSide.storeClient.updateKeyStore(store.id, KeyStoreJSON().apply { name = "ks2$n"; data = data(PASSWORD) })
        awaitSynced { entry(store.id)?.first == "ks2$n" }
        assertEquals(certificate(file), entry(store.id)!!.second)
        hubSide.storeClient.deleteKeyStore(store.id)
        awaitSynced { entry(store.id) == null }

        fun trusted(id: String) = tx { trustStorage.entries.toList().singleOrNull { it.hubUuid == id }?.let { it.name to it.certificate } }
        // Certificates go to the trust storage. The certificate from the same file is sent as
        // base64 of its encoded form and is enabled.
        val cert = hubSide.certificateClient.createCertificate(CertificateJSON().apply {
            name = "c$n"; data = Base64.getEncoder().encodeToString(certificate(file).encoded); setDisabled(false)
        }, null)
        awaitSynced { trusted(cert.id) != null }
        assertEquals(certificate(file), trusted(cert.id)!!.second)
        hubSide.certificateClient.updateCertificate(cert.id, CertificateJSON().apply { name = "c2$n" })
        awaitSynced { trusted(cert.id)?.first == "c2$n" }
        hubSide.certificateClient.deleteCertificate(cert.id)
        awaitSynced { trusted(cert.id) == null }
    }

    @Test
    fun `organizations follow Hub`() {
        // n % 100000 lies between 0 and 99999, so the short name has at most five digits after OP.
        tx { XdProject.new { name = "OP$n"; shortName = "OP${n % 100000}" } }
        val hubProject = hubProject("OP$n")
        // The local organization with the given Hub id as name, key, description and project
        // names, or null.
        fun local(id: String) = tx { XdOrganization.all().toList().singleOrNull { it.hubUuid == id }?.let { listOf(it.name, it.key, it.description, it.projects.toList().map { p -> p.name }) } }

        val org = hubSide.organizationClient.createOrganization(OrganizationJSON().apply { name = "Org$n"; description = "d"; projects = listOf(ProjectJSON().apply { id = hubProject.id }) })
        awaitSynced { local(org.id) != null }
        // An organization created without a key gets its Hub id as the local key.
        assertEquals(listOf("Org$n", org.id, "d", listOf("OP$n")), local(org.id))
        hubSide.organizationClient.updateOrganization(org.id, OrganizationJSON().apply { name = "Org2$n"; key = "K$n"; projects = listOf() })
        awaitSynced { local(org.id)?.get(0) == "Org2$n" }
        // The update sets a key and an empty project list. The description, not sent in the
        // update, stays d.
        assertEquals(listOf("Org2$n", "K$n", "d", listOf<String>()), local(org.id))

        // one removed before it is synced leaves nothing behind
        val count = tx { XdOrganization.all().size() }
        // Created and deleted straight away, before its create event is handled.
        hubSide.organizationClient.deleteOrganization(hubSide.organizationClient.createOrganization(OrganizationJSON().apply { name = "Gone$n" }).id)
        hubSide.organizationClient.deleteOrganization(org.id)
        awaitSynced { local(org.id) == null }
        // One fewer than the count taken before: org is gone and Gone$n added nothing.
        assertEquals(count - 1, tx { XdOrganization.all().size() })
    }

    @Test
    fun `projects, teams and resources follow Hub`() {
        val names = listOf("A$n", "B$n", "C$n")
        tx {
            // Short names are the index followed by the shortened suffix, for example 0, 1 and 2
            // in front of n % 100000.
            names.forEachIndexed { i, name -> XdProject.new { this.name = name; shortName = "$i${n % 100000}" } }
            XdUser.new { login = "tu$n" }
        }
        val (a, b, c) = names.map { hubProject(it) }
        // Hub id of the root user, later added to team a together with tu$n.
        val root = tx { XdUser.all().toList().first { it.root }.hubUuid!! }
        val user = tx { XdUser.all().filter { it.login eq "tu$n" }.first().hubUuid!! }
        fun team(id: String) = tx { XdUserGroup.all().toList().singleOrNull { it.hubUuid == id }?.let { it.name to it.users.toList().map { u -> u.login }.toSet() } }

        // Team membership changed in Hub shows up as the users of the local group that carries the
        // team's id.
        listOf(root, user).forEach { hubSide.projectTeamClient.getUsersClient(a.team.id).addUser(UserJSON().apply { id = it }) }
        awaitSynced { team(a.team.id)?.second == setOf("root", "tu$n") }
        hubSide.projectTeamClient.getUsersClient(a.team.id).removeUser(user)
        awaitSynced { team(a.team.id)?.second == setOf("root") }

        // One update renames the project, sets a description, archives it and gives it a data URI
        // icon. Locally the project is still found as A$n, while the description, archived flag
        // and icon type follow. The team group is renamed after the new name.
        hubSide.projectClient.updateProject(a.id, ProjectJSON().apply {
            name = "A2$n"; description = "from Hub"; setArchived(true); icon = "data:image/png;base64,iVBORw0KGgo="
        })
        awaitSynced { tx { XdProject.all().filter { it.name eq "A$n" }.first().archived } }
        tx {
            val project = XdProject.all().filter { it.name eq "A$n" }.first()
            assertEquals("from Hub", project.description)
            assertEquals("image/png", project.icon!!.mimeType)
        }
        assertEquals("A2$n Team", team(a.team.id)!!.first)

        // Deleting only the Hub resource unlinks the local project: its hubUuid becomes null and
        // the project itself stays.
        val resource = tx { XdProject.all().filter { it.name eq "B$n" }.first().hubUuid!! }
        hubSide.resourceClient.deleteResource(resource)
        awaitSynced { tx { XdProject.all().filter { it.name eq "B$n" }.first().hubUuid == null } }

        // removed Hub projects: a team group in use stays as a plain group with its members, an unused one goes
        hubSide.projectTeamClient.getUsersClient(c.team.id).addUser(UserJSON().apply { id = root })
        awaitSynced { team(c.team.id) != null }
        // Only team a's group gets a role here; team c's group has a member but no role.
        tx { XdUserGroup.all().toList().single { it.hubUuid == a.team.id }.groupRoles.add(XdUserRole.new { role = XdRole.all().first() }) }
        hubSide.projectClient.deleteProject(a.id, null)
        hubSide.projectClient.deleteProject(c.id, null)
        awaitSynced { team(c.team.id) == null && team(a.team.id) == null }
        // The group left from team a is no longer a team but keeps a Hub id, and Hub lists root as
        // its only user.
        val group = tx { XdUserGroup.all().filter { it.name eq "A2$n Team" }.first().let { Triple(it.isTeam, it.hubUuid!!, it.users.toList().map { u -> u.hubUuid }) } }
        assertFalse(group.first)
        assertEquals(listOf(root), hubSide.userGroupClient.getUserGroup(group.second, null)!!.users!!.map { it.id })
    }

    @Test
    fun `roles follow Hub`() {
        // The local role with the given Hub id as name, description and permission set, or null.
        fun local(id: String) = tx { XdRole.all().toList().singleOrNull { it.hubUuid == id }?.let { Triple(it.name, it.description, it.permissions.toSet()) } }
        val role = hubSide.roleClient.createRole(RoleJSON().apply { name = "R$n" }, null)
        awaitSynced { local(role.id) != null }
        // Permission references are built from the Hub ids of two local permissions, read in tx.
        val ids = tx { listOf(Permission.READ_ISSUE, Permission.UPDATE_ISSUE).map { p -> PermissionJSON().apply { id = p.hubUuid } } }
        hubSide.roleClient.updateRole(role.id, RoleJSON().apply { name = "R2$n"; description = "d"; permissions = ids.toSet() })
        awaitSynced { local(role.id)?.first == "R2$n" }
        assertEquals(Triple("R2$n", "d", setOf(Permission.READ_ISSUE, Permission.UPDATE_ISSUE)), local(role.id))
        // Removing one permission in Hub leaves only UPDATE_ISSUE locally.
        hubSide.roleClient.getPermissionsClient(role.id).removePermission(ids[0].id)
        awaitSynced { local(role.id)?.third == setOf(Permission.UPDATE_ISSUE) }
        hubSide.roleClient.deleteRole(role.id, null)
        awaitSynced { local(role.id) == null }
    }

    @Test
    fun `own service URLs and settings follow Hub`() {
        val serviceId = tx { ringSettings.serviceId!! }
        // The base URLs of this instance's own service feed the redirect URI registry, read below
        // through its private field.
        hubSide.serviceClient.updateService(serviceId, ServiceJSON().apply { baseUrls = setOf("http://a$n", "http://b$n") })
        awaitSynced { redirectUris() == setOf("http://a$n", "http://b$n") }
        // An update to the service with id 0-0-0-0-0. The later check expects the registry to
        // still hold only a$n and b$n.
        hubSide.serviceClient.updateService("0-0-0-0-0", ServiceJSON().apply { baseUrls = setOf("http://other$n") })

        val settings = hubSide.settingsClient.getSettingPage(null, null).items
        val jabber = settings.filterIsInstance<JabberSettingsJSON>().single()
        val license = settings.filterIsInstance<LicenseSettingsJSON>().single()
        fun localJabber() = tx { XdNotificationsConfig.get().let { listOf(it.enableJabber, it.jabberServer, it.jabberLogin) } }
        fun localLicense() = tx { xdApplicationMetaData.let { it.username to it.license } }
        // Local values saved so finally can put them back without replicating to Hub.
        val (jabberBefore, licenseBefore) = localJabber() to localLicense()
        try {
            // invalid Jabber settings and another service's license are not taken
            hubSide.settingsClient.updateSetting(jabber.id, JabberSettingsJSON().apply { isEnabled = true; port = 5222; login = "j$n" })
            hubSide.settingsClient.updateSetting(license.id, LicenseSettingsJSON().apply { licenseName = "other$n"; licenseKey = "k" })
            awaitHandled()
            assertEquals(setOf("http://a$n", "http://b$n"), redirectUris())
            assertEquals(jabberBefore, localJabber())
            assertEquals(licenseBefore, localLicense())

            // With a host, the Jabber settings are taken. The licence naming this instance's
            // service is taken too, together with the key k that the first update set in Hub.
            hubSide.settingsClient.updateSetting(jabber.id, JabberSettingsJSON().apply { isEnabled = true; host = "jh$n"; port = 5222; login = "j$n" })
            hubSide.settingsClient.updateSetting(license.id, LicenseSettingsJSON().apply { licenseName = "own$n"; service = ServiceJSON().apply { id = serviceId } })
            awaitSynced { localLicense().first == "own$n" }
            assertEquals(listOf(true, "jh$n", "j$n"), localJabber())
            assertEquals("own$n" to "k", localLicense())
        } finally {
            // Hub settings are reset and handled before the local values are restored quietly, so
            // the restore comes after Hub's reset events.
            hubSide.settingsClient.updateSetting(jabber.id, JabberSettingsJSON().apply { isEnabled = false })
            hubSide.settingsClient.updateSetting(license.id, license.apply { id = null })
            awaitHandled()
            quietly {
                XdNotificationsConfig.get().apply { enableJabber = jabberBefore[0] as Boolean; jabberServer = jabberBefore[1] as String?; jabberLogin = jabberBefore[2] as String? }
                xdApplicationMetaData.apply { username = licenseBefore.first; this.license = licenseBefore.second }
            }
        }
    }

    @Test
    fun `permission changes in Hub reach the permission listeners`() {
        // CopyOnWriteArrayList, because listener calls can arrive on threads other than the
        // test's.
        val calls = CopyOnWriteArrayList<String>()
        val aggregating = getAggregatingPermissionChangeListener()
        val listeners = aggregating.localListeners
        // Adds a recording listener next to the existing ones. Each call records the sorted
        // logins, joined, or all for a change that affects every user. The original list is
        // restored in finally.
        aggregating.localListeners = listeners + object : UserPermissionChangeListener {
            override fun permissionsChanged(users: Sequence<XdUser>) { calls += users.map { it.login }.sorted().joinToString() }
            override fun permissionsChanged() { calls += "all" }
        }
        try {
            tx {
                val group = XdUserGroup.new("PG$n")
                (1..2).forEach { i -> XdUser.new { login = "pu$i$n" }.groups.add(group) }
            }
            val (user, group) = tx { XdUser.all().filter { it.login eq "pu1$n" }.first().hubUuid!! to XdUserGroup.all().filter { it.name eq "PG$n" }.first().hubUuid!! }
            // Lets the events from the local set-up be handled and drops what they recorded, so
            // only the Hub changes below are counted.
            awaitHandled()
            calls.clear()
            val grant = ProjectRoleJSON().apply { role = RoleJSON().apply { id = tx { XdRole.all().first().hubUuid } } }
            // After the rename and the role grant, exactly one entry is expected, naming pu1$n.
            hubSide.userClient.updateUser(user, UserJSON().apply { name = "renamed" })
            hubSide.userClient.addProjectRole(user, grant)
            awaitSynced { calls.isNotEmpty() }
            assertEquals(listOf("pu1$n"), calls)
            calls.clear()
            // A role given to the group is reported as one call naming both members.
            hubSide.userGroupClient.addProjectRole(group, grant)
            awaitSynced { calls.isNotEmpty() }
            assertEquals(listOf("pu1$n, pu2$n"), calls)
            calls.clear()
            // Creating a role and adding a permission to it is expected to give a single all
            // entry.
            val role = hubSide.roleClient.createRole(RoleJSON().apply { name = "PR$n" }, null)
            hubSide.roleClient.getPermissionsClient(role.id).addPermission(PermissionJSON().apply { id = tx { Permission.READ_ISSUE.hubUuid } })
            awaitSynced { calls.isNotEmpty() }
            assertEquals(listOf("all"), calls)
        } finally {
            aggregating.localListeners = listeners
        }

        // each permission cache calculation in Hub invalidates the local security cache
        quietly { XdProject.new { name = "Q$n"; shortName = "Q${n % 100000}" } }
        fun cached() = tx { getAllProjectsCache().getAllProjectsSorted(true).any { it.toXd<XdProject>().name == "Q$n" } }
        // Q$n was created quietly, so the cached project list does not hold it yet; the Hub role
        // creation below must cause it to appear.
        assertFalse(cached())
        hubSide.roleClient.createRole(RoleJSON().apply { name = "QR$n" }, null)
        awaitSynced { cached() }
        // Removed quietly; awaitHandled then waits until the events from the role creation have
        // been handled.
        quietly { XdProject.all().filter { it.name eq "Q$n" }.first().delete() }
        awaitHandled()
    }

    /**
     * The single Hub project matched by name through Hub's query filter; single() throws if none
     * or several match.
     */
    private fun hubProject(name: String) = hubSide.projectClient.getProjectPage(Filter().query("name: {$name}"), null).projects.single()

    /**
     * Reads the private baseUrls set of the redirect URI registry by reflection.
     */
    private fun redirectUris() = redirectUriRegistry.let { r -> r.javaClass.getDeclaredField("baseUrls").apply { isAccessible = true }.get(r) as Set<*> }

    /** Waits until a role made in Hub now arrives: every Hub change made before it has been handled. */
    private fun awaitHandled() {
        // The nanoTime name keeps each marker role distinct from earlier ones.
        val name = "marker ${System.nanoTime()}"
        hubSide.roleClient.createRole(RoleJSON().apply { this.name = name }, null)
        awaitSynced { tx { XdRole.all().filter { it.name eq name }.isNotEmpty } }
    }

    companion object {
        /**
         * Store password of files made by keyStoreFile; certificate opens them with the same
         * value.
         */
        private const val PASSWORD = "secret1"

        /** Local changes the module does not send to Hub. */
        fun quietly(block: () -> Unit) {
            // Resume is in finally, so an exception in the transaction does not leave replication
            // suspended for the thread.
            HubReplicatingMarker.suspendRingNotificationsForThread()
            try {
                tx(block)
            } finally {
                HubReplicatingMarker.resumeRingNotificationsForThread()
            }
        }

        /** A PKCS12 file with one RSA key (alias "k") and its self-signed certificate. */
        fun keyStoreFile(dname: String): File = File.createTempFile("store", ".p12").also { file ->
            file.delete()
            // Only the unique path from createTempFile is kept; keytool writes the store there,
            // and deleteOnExit removes it when the JVM exits.
            file.deleteOnExit()
            // keytool from the bin directory of the running Java installation.
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(keytool, "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", "k", "-keyalg", "RSA", "-keysize", "1024", "-dname", dname, "-validity", "2").redirectErrorStream(true).start()
            // Output is merged and read to the end before waitFor, so the process cannot stall on
            // a full pipe. check throws if keytool exits with a non-zero code.
            process.inputStream.readBytes()
            check(process.waitFor() == 0)
        }

        /**
         * Opens the store with PASSWORD and returns the certificate under alias k, the one
         * keyStoreFile generated.
         */
        fun certificate(file: File) = KeyStore.getInstance("PKCS12").apply { load(file.inputStream(), PASSWORD.toCharArray()) }.getCertificate("k")
    }
}
