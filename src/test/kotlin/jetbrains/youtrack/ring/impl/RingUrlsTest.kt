/*
 * Checks the URLs RingUrlsImpl builds from the test Hub's address: the Hub URL itself, the
 * new-project page, and avatar URLs. One avatar belongs to a local user linked to a Hub account
 * that has an avatar, the other to a user with no Hub link. The users are created in a single tx
 * that ends with revert() in finally.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.jetpass.rest.dto.AvatarJSON
import jetbrains.jetpass.rest.dto.ProfileJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.config.ringUrls
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RingUrlsTest {
    @Test
    fun `Hub URLs and user avatars`() {
        // Read so that the test host is up before ringUrls is used.
        TestHost.host
        val urls = ringUrls as RingUrlsImpl
        val hub = TestHost.hubUrl
        assertEquals(hub, urls.hubUrl)
        assertEquals("$hub/projects/new", urls.getCreateHubProjectUrl())

        val login = "avatar-${System.nanoTime()}"
        val id = hubSide.userClient.createUser(UserJSON().apply {
            this.login = login
            profile = ProfileJSON().apply { avatar = AvatarJSON().apply { url = "$hub/api/rest/avatar/x?etag=abc" } }
        }, null).id
        // The linked user's avatar URL is built from Hub's user record, so the test waits until
        // that record is known locally.
        TestHost.awaitSynced { ringApi.userDAO.get(id) != null }
        tx {
            try {
                val linked = XdUser.new { this.login = login; hubUuid = id }
                // Hub's avatar URL ends in /avatar/x?etag=abc. The result puts the user's id in
                // place of x, adds s=48 and keeps the etag, giving
                // $hub/api/rest/avatar/$id?s=48&etag=abc.
                assertEquals("$hub/api/rest/avatar/$id?s=48&etag=abc", urls.getAbsoluteHubUserAvatarUrl(linked.entity))
                val local = XdUser.new { this.login = "$login-local" }
                // A user with no hubUuid gets the default avatar at the same size.
                assertEquals("$hub/api/rest/avatar/default?s=48", urls.getHubUserAvatarUrl(local.entity))
            } finally {
                revert()
            }
        }
    }
}
