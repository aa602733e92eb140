/*
 * Checks refactorings that bring local roles, permissions, users, groups and projects in line with
 * Hub on the shared TestHost. apply deletes the applied-refactoring records of the given
 * refactorings before running them, so they run again even if startup or an earlier test already
 * ran them. Refactorings come from the host's Spring context through bean. hubRole makes a Hub
 * role holding one permission, found by that permission's hubUuid. permissions reads a role back
 * as the set of key parts after the last dot. The last test rewrites every Hub mapping, so it
 * saves every id first and writes them all back in a finally block.
 */
package jetbrains.youtrack.ring.refactoring

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set
import javax.ws.rs.NotFoundException
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.jetpass.rest.dto.*
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.deprecated.PermissionImpl
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.pinnedProjects
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.refactoring.XdAppliedRefactoring
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.*
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.persistence.ringSettings
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class HubRefactoringsTest {
    /**
     * Looks the refactoring up by its class in the host's Spring context.
     */
    private inline fun <reified R : XdRefactoring> bean() = TestHost.host.context.getBean(R::class.java)

    /** Applies the refactorings through the host runner, their earlier runs forgotten. */
    private fun apply(vararg refactorings: XdRefactoring) {
        // Applied records are keyed by refactoring class name, so the names are collected before
        // the matching records are deleted.
        val names = refactorings.map { it.javaClass.name }
        tx { XdAppliedRefactoring.all().toList().filter { it.refactoringClass in names }.forEach { it.delete() } }
        XdRefactoring.applyRefactorings(refactorings.asList())
    }

    private fun hubRole(name: String, permission: Permission) = hubSide.roleClient.createRole(RoleJSON().apply {
        this.name = name
        permissions = listOf(PermissionJSON().apply { id = tx { permission.hubUuid } })
    }, null).id!!

    /**
     * Permission keys are compared by their last dot-separated part, e.g. a key ending in
     * .READ_ISSUE counts as READ_ISSUE.
     */
    private fun permissions(role: String) = hubSide.roleClient.getRole(role, null)!!.permissions.map { it.key!!.substringAfterLast('.') }.toSet()

    @Test
    fun `ring-context and Hub role refactorings grant the implied permissions in Hub`() {
        val n = System.nanoTime()
        // Referenced only so that its getter starts the host before Hub is called.
        TestHost.host
        // Four Hub roles, each holding the one permission it is named after.
        val (work, project, reader, admin) = listOf(Permission.UPDATE_WORK_ITEM, Permission.UPDATE_PROJECT, Permission.READ_ISSUE,
            Permission.ADMIN_UPDATE_APP).map { hubRole("$it $n", it) }
        // Creates a permission under this service through a raw Hub REST call and takes the id
        // from the JSON answer.
        val obsolete = hubSide.call("POST", "services/${tx { ringSettings.serviceId }}/permissions", null, mapOf("key" to "old$n", "name" to "Old $n"))!!["id"].asText()
        // Stores that id on the settings entity under the property kept for READ_NOT_OWN_PROFILE.
        // The last assertion expects the refactorings to delete this Hub permission.
        tx { set(ringSettings.entity, "\$\$permission_READ_NOT_OWN_PROFILE\$\$", obsolete, String::class.java) }
        // Forgets earlier runs of every refactoring in every list of the ring-context container,
        // as apply does, because applyAll runs the whole container.
        tx { ringContextRefactoringContainer.refactoringLists.flatMap { it.refactorings }.map { it.javaClass.name } }.let { names ->
            tx { XdAppliedRefactoring.all().toList().filter { it.refactoringClass in names }.forEach { it.delete() } }
        }
        XdRefactoring.applyAll(ringContextRefactoringContainer)
        apply(bean<RefactoringSupportLowLevelReadAdminPermission>(), bean<RefactoringSupportReadProjectBasicPermission>())

        // Each role keeps its own permission and gains the implied ones. For example,
        // UPDATE_WORK_ITEM adds CREATE_WORK_ITEM, and READ_ISSUE adds READ_REPORT and
        // READ_PROJECT_BASIC.
        assertEquals(setOf("UPDATE_WORK_ITEM", "CREATE_WORK_ITEM"), permissions(work))
        assertEquals(setOf("UPDATE_PROJECT", "UPDATE_ARTICLE", "DELETE_ARTICLE", "UPDATE_ARTICLE_COMMENT", "DELETE_ARTICLE_COMMENT",
            "APPLY_COMMANDS_SILENTLY"), permissions(project))
        assertEquals(setOf("READ_ISSUE", "READ_REPORT", "READ_PROJECT_BASIC"), permissions(reader))
        assertEquals(setOf("ADMIN_UPDATE_APP", "ADMIN_READ_APP"), permissions(admin))
        // Hub no longer knows the obsolete permission, so the raw GET throws NotFoundException.
        assertThrows(NotFoundException::class.java) { hubSide.call("GET", "permissions/$obsolete", null, null) }
    }

    @Test
    fun `refactorings take the admin account, teams, guest groups, pins and logins from Hub`() {
        val n = System.nanoTime()
        // A local admin with the default login and name; the expectation is that both get replaced
        // by the unique email.
        val admin = tx { XdUser.new { login = "default_admin_login"; fullName = "default_admin_name"; email = "adm$n@mail" } }
        // The project exists only in Hub; its team is expected under the name RT<n> Team.
        val hubProject = hubSide.projectClient.createProject(ProjectJSON().apply { name = "RT$n"; key = "RT$n" }, null).id!!
        val guestGroup = tx { XdUserGroup.new("rg$n") }
        // Adds the guest's Hub account to the group in Hub only.
        hubSide.call("POST", "usergroups/${tx { guestGroup.hubUuid }}/users", null, mapOf("id" to tx { security.guest.hubUuid }))
        val project = LocalHubData.projects("RP$n").single()
        val (pinner, renamed, clash, spaced) = listOf("rp$n", "rr$n", "rc$n", "rs$n").map { LocalHubData.user(it) }
        // Pins the project for pinner in Hub only, through the favorites client.
        hubSide.userClient.getFavoriteProjectsClient(tx { pinner.hubUuid!! }).addFavoriteProject(ProjectJSON().apply { id = LocalHubData.hubProjectId(project) }, null)
        val other = LocalHubData.user("xx$n")
        // Hub logins taken from Hub unless another local user holds them
        for ((user, login) in listOf(renamed to "rn$n", other to "hx$n", clash to "xx$n")) {
            hubSide.userClient.updateUser(tx { user.hubUuid!! }, UserJSON().apply { this.login = login })
        }
        // Lets the host sync with Hub before the refactorings run.
        TestHost.syncHub()

        apply(bean<RefactoringFixDefaultAdminAccount>(), bean<RefactoringMarkGroupsAsTeams>(), bean<RefactoringSyncGuest>(),
            bean<RefactoringSyncProjectPinStatus>())
        System.setProperty("jetbrains.youtrack.ring.syncLoginsFromHub", "true")
        // The property is set only for this run and cleared in finally, so later tests and the run
        // below see it unset.
        try { apply(bean<RefactoringSyncLoginsWithHub>()) } finally { System.clearProperty("jetbrains.youtrack.ring.syncLoginsFromHub") }
        tx {
            // The admin now uses the email as both login and full name, and Hub has the same
            // login.
            assertEquals(listOf("adm$n@mail", "adm$n@mail"), listOf(admin.login, admin.fullName))
            assertEquals("adm$n@mail", hubSide.userClient.getUser(admin.hubUuid!!, null)!!.login)
            assertEquals("RT$n Team", XdUserGroup.findTeamByProjectUuid(hubProject)?.name)
            // The guest's Hub group membership reached the local guest user.
            assertTrue(guestGroup in security.guest.toXd<XdUser>().groups.toList())
            assertEquals(listOf(project), pinner.pinnedProjects.toList())
            // renamed and other took their Hub logins. clash keeps rc<n> because its Hub login
            // xx<n> was held locally by other.
            assertEquals(listOf("rn$n", "rc$n", "hx$n"), listOf(renamed.login, clash.login, other.login))
            // A login with a leading space and an inner space. The expectation below is rs_<n> in
            // Hub: the leading space is dropped and the inner one becomes an underscore.
            spaced.login = " rs $n"
        }
        // without the parameter local logins are normalized and pushed to Hub (in the background)
        apply(bean<RefactoringSyncLoginsWithHub>())
        // The push runs in the background, so the check polls.
        TestHost.awaitSynced { hubSide.userClient.getUser(tx { spaced.hubUuid!! }, null)!!.login == "rs_$n" }
    }

    @Test
    fun `local refactorings rewrite role permissions and migrate or clear Hub ids`() {
        val n = System.nanoTime()
        // Two roles, one holding ADMIN_READ_APP and the other READ_ISSUE.
        val (admin, reader) = tx { listOf(Permission.ADMIN_READ_APP, Permission.READ_ISSUE).map { p -> XdRole.new { name = "$p $n"; addPermission(p) } } }
        apply(bean<RefactoringAddReadHiddenStuff>())
        tx {
            // READ_HIDDEN_STUFF is expected only on the role with ADMIN_READ_APP; the raw
            // permissions link is checked.
            val hidden = PermissionImpl.READ_HIDDEN_STUFF.get()
            assertTrue(hidden in AssociationSemantics.getToMany(admin.entity, "permissions"))
            assertFalse(hidden in AssociationSemantics.getToMany(reader.entity, "permissions"))
        }

        // both rewrite every mapping: the shared host gets its ids back afterwards
        TestHost.syncHub()
        // Saves the Hub id of every user, group, project and role and of the application metadata,
        // so the finally block can restore them.
        val ids = tx { (XdUser.all().toList() + XdUserGroup.all().toList() + XdProject.all().toList() + XdRole.all().toList() + xdApplicationMetaData).associateWith<XdEntity, String?> { it.hubUuid } }
        val permissionIds = tx { Permission.values().associateWith { it.hubUuid } }
        try {
            val (user, group) = tx {
                // Builds the legacy shape. The user gets a linked RingUserData entity holding
                // ringUserId, and the group gets a ringGroupId property.
                val data = XdModel.store.newEntity("RingUserData").also { set(it, "ringUserId", "ru$n", String::class.java) }
                XdUser.new { login = "rm$n" }.apply { DirectedAssociationSemantics.setToOne(entity, "ringData", data) } to
                    XdUserGroup.new("rm$n").apply { set(entity, "ringGroupId", "rg$n", String::class.java) }
            }
            apply(bean<RefactoringMigrateFromRingUserData>())
            // The migration moved both ids into hubUuid and removed the ringData link.
            tx { assertEquals(listOf("ru$n", "rg$n", null), listOf(user.hubUuid, group.hubUuid, AssociationSemantics.getToOne(user.entity, "ringData"))) }

            apply(bean<RefactoringCleanUpAllRingData>())
            // Without clearLinks, the cleanup leaves permission ids alone; READ_ISSUE keeps its
            // saved id.
            tx { assertEquals(permissionIds[Permission.READ_ISSUE], Permission.READ_ISSUE.hubUuid) }
            System.setProperty("jetbrains.youtrack.ring.clearLinks", "true")
            try { apply(bean<RefactoringCleanUpAllRingData>()) } finally { System.clearProperty("jetbrains.youtrack.ring.clearLinks") }
            tx {
                // With clearLinks, every saved entity and every permission lost its Hub id, and
                // the settings profile holds no messages.
                assertEquals(emptyList<Any>(), ids.keys.mapNotNull { it.hubUuid } + Permission.values().mapNotNull { it.hubUuid })
                assertEquals(0, ringSettings.profile.messages.toList().size)
            }
        } finally {
            tx {
                // Restores the saved ids, including nulls, whether or not the assertions passed.
                ids.forEach { (entity, id) -> entity.hubUuid = id }
                permissionIds.forEach { (permission, id) -> permission.hubUuid = id }
            }
        }
    }
}
