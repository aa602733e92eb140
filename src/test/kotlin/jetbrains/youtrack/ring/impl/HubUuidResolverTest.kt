/*
 * Runs the Hub id resolver against the test host and its Hub side. It checks that ids of users,
 * groups, projects and roles map to local entities, including an id kept as an alias after a
 * merge, and that users and groups made only in Hub are found as well. It checks that bearer
 * headers resolve to a user or to a service user. The third test calls the import synchronizer
 * directly and checks that a failed import, or a failed flush, leaves its key open for the next
 * caller. Entity reads and lookups in the first test run inside tx, after TestHost.syncHub() has
 * brought Hub's changes in.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.jetpass.rest.dto.VcsUserNameJSON
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.HubUuidResolver
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.XdExternalServiceUser
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.LocalHubData
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.sync.HubImportSynchronizer
import jetbrains.youtrack.ring.sync.hubImportSynchronizer
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.query.firstOrNull
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class HubUuidResolverTest {
    /**
     * A getter, so the bean is fetched from ServiceLocator on each access rather than once when
     * the test instance is built.
     */
    private val resolver get() = ServiceLocator.getBean("hubUuidResolver") as HubUuidResolver

    @Test
    fun `Hub ids resolve to local entities, through aliases, and Hub-only ones are synced in`() {
        // Nanosecond suffix that makes every login, group and project name in this test new, both
        // on the shared host and in Hub.
        val n = System.nanoTime()
        val user = LocalHubData.user("ru$n")
        val group = tx { XdUserGroup.new("rg$n") }
        val project = LocalHubData.projects("RP$n").single()
        // Created only in Hub, never locally, with one VCS user name. After syncHub the test
        // expects resolveUser to return a local user with this login, and findUsersByVcsUsername
        // to find it.
        val hubOnly = hubSide.userClient.createUser(UserJSON().apply {
            login = "rh$n"
            name = "RH"
            setVCSUserNames(listOf(VcsUserNameJSON().apply { name = "vcs$n" }))
        }, null).id!!
        val hubGroup = hubSide.userGroupClient.createUserGroup(UserGroupJSON().apply { name = "rhg$n" }, null).id!!
        // the local user's Hub account merged into another one: its id lives on as an alias
        val mergedInto = hubSide.userClient.createUser(UserJSON().apply { login = "rm$n"; name = "RM" }, null).id!!
        // user.hubUuid is read in its own tx. After the merge, both that id and mergedInto are
        // expected to resolve to the same local user.
        hubSide.userClient.mergeUsers(listOf(mergedInto, tx { user.hubUuid!! }), "rm$n", "M", null, null)
        // Brings every Hub change above into the local database before any lookup runs.
        TestHost.syncHub()
        tx {
            assertEquals(user, resolver.resolveUser(user.hubUuid))
            assertEquals(user, resolver.resolveUser(mergedInto))
            assertEquals("rh$n", resolver.resolveUser(hubOnly)!!.login)
            assertEquals(listOf("rh$n"), resolver.findUsersByVcsUsername("vcs$n").map { it.login })
            // An id Hub never issued and a null id both give null rather than an exception.
            assertNull(resolver.resolveUser("unknown$n"))
            assertNull(resolver.resolveUser(null))
            assertEquals(group, resolver.resolveGroup(group.hubUuid!!))
            assertEquals("rhg$n", resolver.resolveGroup(hubGroup)!!.name)
            assertNull(resolver.resolveGroup("unknown$n"))
            assertEquals(project, resolver.resolveProjectByResourceUuid(project.hubUuid!!))
            assertNull(resolver.resolveProjectByResourceUuid("unknown$n"))
            val role = XdRole.all().first()
            // resolveRole returns the raw entity, so it is compared with role.entity and not with
            // the XdRole wrapper.
            assertEquals(role.entity, resolver.resolveRole(role.hubUuid!!))
            // Roles differ from users, groups and projects here: an unknown role id throws
            // NoSuchElementException instead of returning null.
            assertThrows(NoSuchElementException::class.java) { resolver.resolveRole("unknown$n") }
        }
    }

    @Test
    fun `a bearer header resolves to its user or to the calling service`() {
        val n = System.nanoTime()
        LocalHubData.user("rt$n", "secret$n")
        val oauth = hubSide.hubClient.oAuthClient
        // Resource-owner flow with the local user's login and password. authorizationHeader is the
        // full header value handed to the resolver.
        val userToken = oauth.resourceOwnerFlow().username("rt$n").password("secret$n").build().token.authorizationHeader
        assertEquals("rt$n", resolver.resolveUserByAuthHeader(userToken)!!.login)

        val service = hubSide.serviceClient.createService(ServiceJSON().apply { name = "svc$n"; homeUrl = "http://svc$n" }, null)
        val serviceToken = oauth.clientFlow().clientId(service.id).clientSecret(service.secret).build().token.authorizationHeader
        // A client-credentials token has no user behind it, so the resolver is expected to answer
        // with an XdExternalServiceUser for the calling service.
        val serviceUser = resolver.resolveUserByAuthHeader(serviceToken)
        assertTrue(serviceUser is XdExternalServiceUser)
        tx { assertEquals("http://svc$n", (serviceUser as XdExternalServiceUser).homeUrl) }
        // A second call with the same token must return the same entity, so one service user
        // serves the service across requests.
        assertEquals(serviceUser, resolver.resolveUserByAuthHeader(serviceToken))

        val untrusted = hubSide.serviceClient.createService(ServiceJSON().apply { name = "svu$n"; isTrusted = false }, null)
        // A service created with isTrusted = false, a non-bearer header and an empty header all
        // resolve to null.
        assertNull(resolver.resolveUserByAuthHeader(oauth.clientFlow().clientId(untrusted.id).clientSecret(untrusted.secret).build().token.authorizationHeader))
        assertNull(resolver.resolveUserByAuthHeader("Basic cnQ6c2VjcmV0"))
        assertNull(resolver.resolveUserByAuthHeader(""))
    }

    @Test
    fun `an import that fails, or whose flush fails, is run again by the next caller for its key`() {
        val n = System.nanoTime()
        // Runs one import in its own transaction. The key doubles as a custom field prototype
        // name, so findAlreadyImported detects a finished import by looking that name up.
        fun import(key: String, create: () -> String) = tx {
            hubImportSynchronizer.doImport(object : HubImportSynchronizer.ImportSpec<String>(key) {
                override fun doImport() = create()
                override fun findAlreadyImported() = XdCustomFieldPrototype.all().filter { it.name eq key }.firstOrNull()?.name
            })
        }
        fun prototype(name: String) = XdCustomFieldPrototype.new { this.name = name }.name
        // The first import throws. The second call with the same key must run its create block
        // again, so the failure left nothing marking the key as done.
        assertThrows(IllegalStateException::class.java) { import("ia$n") { throw IllegalStateException("Hub is gone") } }
        assertEquals("ia$n", import("ia$n") { prototype("ia$n") })
        // the name is taken, so the flush after the import fails
        assertThrows(ConstraintsValidationException::class.java) { import("ib$n") { prototype("ia$n") } }
        // The failed flush for ib$n left the key open, so this call runs create again and the new
        // prototype is returned.
        assertEquals("ib$n", import("ib$n") { prototype("ib$n") })
        // findAlreadyImported now finds ib$n, so create is never invoked; fail() would only run if
        // the import were repeated.
        assertEquals("ib$n", import("ib$n") { fail("imported twice") })
    }
}
