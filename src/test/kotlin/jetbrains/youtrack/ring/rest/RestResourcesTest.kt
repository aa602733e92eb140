/*
 * Checks the Hub integration REST resources by calling their beans directly inside asUser. asUser
 * runs a call in a transaction as nobody (null), as reader (who may read but not update app
 * settings) or as root. The jobs, export log and settings resources refuse anonymous callers with
 * ForbiddenException and refuse updates from reader. The token endpoint instead answers with a
 * status and a JSON body. messagesSince reads the export log from a given time, so checks see only
 * messages written after that point.
 */
package jetbrains.youtrack.ring.rest

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.gap.resource.RestJson
import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.persistence.XdExportMessage
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.persistence.quickfix.XdGroupMappingQuickFix
import jetbrains.youtrack.ring.persistence.ringSettings
import kotlinx.dnq.query.toList
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import javax.ws.rs.ForbiddenException

class RestResourcesTest {
    /**
     * Keeps messages stamped at or after start.
     */
    private fun messagesSince(start: DateTime) = tx { XdExportMessage.all().toList().filter { it.timestamp >= start } }

    @Test
    fun `jobs are listed by ordinal and an update starts the job`() {
        val jobs = bean<HubJobsResource>("hubJobsResource")
        assertThrows<ForbiddenException> { asUser(null) { jobs.list() } }
        val listed = asUser(reader) { jobs.list() }
        // Jobs are listed in ordinal order, so index 2 is Run diagnostics.
        assertEquals(listOf("Sync", "Export", "Run diagnostics", "Invalidate caches"), listed.map { it.name })
        val diagnostics = listed[2]
        // An update with an empty JSON body on the job element starts that job.
        fun start(user: Any) = asUser(user as jetbrains.exodus.entitystore.Entity) {
            @Suppress("UNCHECKED_CAST") (jobs.element(diagnostics.id) as EntityUpdater<HubIntegrationJob>).update("{}")
        }
        assertThrows<ForbiddenException> { start(reader) }

        val n = System.nanoTime()
        // A group mapped to a Hub id that doesn't exist, for diagnostics to report.
        tx { XdUserGroup.new("Unlinked $n").hubUuid = "gone-$n" }
        // Taken before the start, so only messages of this run are checked.
        val since = DateTime.now()
        start(root)
        TestHost.awaitSynced { messagesSince(since).any { it.message == "Hub mapping validation job completed" } }
        assertTrue(tx { messagesSince(since).any { it.message == "User group Unlinked $n has invalid Hub mapping" && it.quickfix != null } })
        // The job's status shows its last message.
        assertEquals("Hub mapping validation job completed", asUser(root) { jobs.list() }.single { it.id == diagnostics.id }.status)
    }

    @Test
    fun `export log lists the newest 50 messages and applies a quick fix on update`() {
        val log = bean<HubExportLogResource>("hubExportLogResource")
        val n = System.nanoTime()
        val group = tx { XdUserGroup.new("Relinked $n") }
        tx { group.hubUuid = "gone-$n" }
        // Fifty fillers and then the error make 51 messages. Only the newest 50 are listed, and
        // the error, written last, is among them.
        repeat(50) { persistentLog.info("Filler $n") }
        tx { persistentLog.error("Group $n broken", XdGroupMappingQuickFix.new(group)) }

        assertThrows<ForbiddenException> { asUser(null) { log.list() } }
        val listed = asUser(reader) { log.list().map { RestJson.tree(it) } }
        assertEquals(50, listed.size)
        // Negated timestamps are already sorted, so the list runs newest first.
        assertEquals(listed.map { -it["timestamp"].asLong() }.sorted(), listed.map { -it["timestamp"].asLong() })
        val id = listed.single { it["message"].asText() == "Group $n broken" }.also { assertTrue(it["hasQuickFix"].asBoolean()) }["id"].asText()

        fun apply(user: jetbrains.exodus.entitystore.Entity) = asUser(user) {
            // Setting quickFixApplied to true in the update body applies the fix.
            @Suppress("UNCHECKED_CAST") RestJson.tree((log.element(id) as EntityUpdater<DatabaseEntity>).update("{\"quickFixApplied\":true}"))
        }
        assertThrows<ForbiddenException> { apply(reader) }
        val applied = apply(root)
        // The applied message gets the suffix (quickfix applied), stops being an error and no
        // longer has a quick fix.
        assertEquals(listOf("Group $n broken (quickfix applied)", "false", "false", "true"),
                listOf("message", "error", "hasQuickFix", "quickFixApplied").map { applied[it].asText() })
        // The fix exported the group again under a new Hub id that has its name.
        assertEquals("Relinked $n", hubSide.userGroupClient.getUserGroup(tx { group.hubUuid }!!, null)!!.name)
    }

    @Test
    fun `integration settings show the connection to admins`() {
        val resource = bean<HubIntegrationSettingsResource>("hubIntegrationSettingsResource")
        assertThrows<ForbiddenException> { asUser(null) { resource.get() } }
        // reader can read the settings, as below, but not update them.
        assertThrows<ForbiddenException> { asUser(reader) { resource.update("{}") } }
        val json = asUser(reader) { RestJson.tree(resource.get()) }
        // Both URLs are the test Hub URL, and the service id is the one in the ring settings.
        assertEquals(listOf(TestHost.hubUrl, TestHost.hubUrl, tx { ringSettings.serviceId }, "true", "true", "Active and working",
                "Active, syncing everything", "Hub permission management"),
                listOf("url", "internalUrl", "serviceId", "hasExternalHub", "connectionTestIsSuccessful", "integrationStatus",
                        "eventSyncStatus", "permissionManagementStatus").map { json[it].asText() })
        assertNotNull(json["ringConfiguratorUri"])
    }

    @Test
    fun `token endpoint answers by the Hub token and the logged-in user`() {
        val n = System.nanoTime()
        // The password is set hashed; the token request below logs in with it.
        val user = tx { XdUser.new { login = "t$n"; PrimitiveAssociationSemantics.setHashed(entity, "password", "pw$n") } }
        // Waits until the user is exported and has a Hub id.
        TestHost.awaitSynced { tx { user.hubUuid != null } }
        val form = "grant_type=password&username=t$n&password=pw$n&scope=0"
        // Gets an access token from Hub's OAuth2 token endpoint using the password grant.
        val token = RestJson.mapper.readTree(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI("${TestHost.hubUrl}/api/rest/oauth2/token"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.ofString()).body())["access_token"].asText()
        val resource = bean<HubTokenResource>("hubTokenResource")
        // Calls the endpoint as the user when asUser is true, otherwise with nobody logged in, and
        // renders the answer as status and JSON.
        fun post(header: String?, asUser: Boolean) = asUser(if (asUser) tx { user.entity } else null) {
            resource.postToken(header).let { "${it.status} ${RestJson.write(it)}" }
        }
        // No header means a missing token, and a wrong bearer is refused by Hub. A valid token
        // with nobody logged in counts as the guest.
        assertEquals("""403 {"message":"Hub token is missing or invalid","authenticated":false}""", post(null, false))
        assertEquals("""403 {"message":"Token not accepted by Hub","authenticated":false}""", post("Bearer wrong$n", false))
        assertEquals("""200 {"message":"Authenticated as guest user","authenticated":true}""", post("Bearer $token", false))
        // a ban made in Hub reaches the user through the sync the endpoint queues
        val uuid = tx { user.hubUuid }!!
        hubSide.userClient.updateUser(uuid, UserJSON().apply { banned = true })
        // Waits until the local Hub data shows the ban.
        TestHost.awaitSynced { tx { ringApi.userDAO.get(uuid)?.isBanned == true } }
        post("Bearer $token", true) // queues the user's sync (the ban may already be local: no assertion on this answer)
        // Waits until the ban reaches the local user.
        TestHost.awaitSynced { tx { user.banned } }
        assertEquals("""403 {"message":"User is banned","authenticated":false}""", post("Bearer $token", true))
    }
}
