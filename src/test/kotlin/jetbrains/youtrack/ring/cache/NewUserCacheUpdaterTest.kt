/*
 * Checks that a user created in Hub and then resolved locally gets an entry in the custom fields
 * permissions cache; the resolve happens between two Hub syncs, and after the second one the cache
 * data must hold permissions under the user's userKey.
 */
package jetbrains.youtrack.ring.cache

import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class NewUserCacheUpdaterTest {
    @Test
    fun `a user taken from Hub gets custom field permissions on the next sync`() {
        val hubUser = TestHost.host.let { hubSide.userClient.createUser(UserJSON().apply { login = "taken${System.nanoTime()}"; name = "Taken" }, null) }
        TestHost.syncHub()
        val user = tx { hubUuidResolver.resolveUser(hubUser.id)!! }
        TestHost.syncHub()
        tx { assertNotNull(customFieldsPermissionsCache.data!!.userPermissions[user.userKey]) }
    }
}
