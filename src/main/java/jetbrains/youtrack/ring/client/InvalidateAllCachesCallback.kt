/*
 * Runs with a TransientStoreSession to point the shared Api at a new RemoteAPI built on
 * accountsClientForApi. It does this only when hubClientFactory has clients whose last connection
 * result succeeded. Progress is reported through the shared Ref: INCOMPATIBLE_SERVER_DETECTED on
 * that path, or FAILED_TO_START just before it throws.
 */
package jetbrains.youtrack.ring.client

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.dao.remote.api.RemoteAPI

import kotlin.jvm.internal.Ref

class InvalidateAllCachesCallback(private val api: HubRemoteApiFactory.Api,
                                  private val status: Ref.ObjectRef<RemoteApiStatus>) : (TransientStoreSession) -> Unit {

    override fun invoke(session: TransientStoreSession) {
        val clients = hubClientFactory.clients
        if (clients != null && clients.connectionTestResult.isSuccessful) {
            status.element = RemoteApiStatus.INCOMPATIBLE_SERVER_DETECTED
            val newApi = RemoteAPI.create(clients.accountsClientForApi, 3000)
            HubRemoteApiFactory.logger.info("Syncing Hub events...")
            // Swapping the delegate redirects callers of api to the newly created client.
            api.delegate = newApi
        } else {
            status.element = RemoteApiStatus.FAILED_TO_START
            throw java.lang.IllegalStateException("Cannot create Hub remote API client: no suitable Hub client found")
        }
    }
}
