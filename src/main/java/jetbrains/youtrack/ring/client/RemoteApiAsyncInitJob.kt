/*
 * Background job that eagerly sets up the Hub remote API: it tests the Hub connection in a
 * read-only transaction, then creates the API only if that test succeeds, logging any exception as
 * a warning instead of rethrowing it.
 */
package jetbrains.youtrack.ring.client

import jetbrains.charisma.persistent.UserActionJob
import jetbrains.youtrack.core.legacy.transactionalReadonly

class RemoteApiAsyncInitJob : UserActionJob("Hub Remote Api Init") {
    override fun executeAction() {
        try {
            HubRemoteApiFactory.logger.info("Initializing Hub Remote Api...")
            var isSuccessful = false
            transactionalReadonly { isSuccessful = hubClientFactory.testConnection().isSuccessful }
            if (isSuccessful) {
                ringApiFactory.createRemoteApi()
            }
            // Logged even when the connection test failed and no API was created.
            HubRemoteApiFactory.logger.info("Hub Remote Api initialized")
        } catch (e: Exception) {
            HubRemoteApiFactory.logger.warn("Eager init for remote api init failed", e)
        }
    }
}
