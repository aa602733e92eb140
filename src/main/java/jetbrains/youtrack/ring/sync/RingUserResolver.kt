/*
 * Maps an HTTP Authorization header to a YouTrack user, or returns null. It returns null when Ring
 * is disabled or the header is absent, empty or not a Bearer token. If the token carries a user
 * id, that user is resolved or synced through RingUser inside a transaction, with Ring
 * notifications suspended for the thread. If there is no user id, the token is taken as a service
 * client's token: its client id is looked up among external service users and, if absent, imported
 * from Hub.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdExternalServiceUser
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.charisma.persistence.user.ExternalServiceUserImpl
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.stereotype.Service

@Service
class RingUserResolver {
    companion object : KLogging()

    fun resolveByAuthHeader(authorizationHeader: String?): XdUser? {
        if (authorizationHeader.isNullOrEmpty() || !ringConfig.isEnabled) {
            return null
        }

        /**
         * The non-null assertion relies on the isNullOrEmpty check above.
         */
        if (!authorizationHeader!!.startsWith("Bearer ")) {
            return null
        }
        val userId = ringApi.requestValidator.getUserId(authorizationHeader)

        /**
         * A null or empty user id means the token names no user, so it is resolved as a service
         * client's token.
         */
        return if (userId.isNullOrEmpty()) {
            resolveServiceUser(authorizationHeader)
        } else {
            resolve(userId)
        }
    }

    private fun resolveServiceUser(authorizationHeader: String) = transactional {
        val serviceUserId = ringApi.requestValidator.getAccessToken(authorizationHeader).client
        // The import runs only when no local service user exists. If the import returns null, the
        // result is null.
        findServiceUser(serviceUserId) ?: importServiceUser(serviceUserId)?.toXd<XdExternalServiceUser>()
    }

    private fun importServiceUser(serviceId: String): Entity? {
        val service = hubClient.accountsClient.serviceClient.getService(
                serviceId,
                FieldPartial(Partial.Service.HOME_URL, Partial.Service.TRUSTED))
        if (service == null) {
            logger.warn("Failed to get info about service $serviceId")
            return null
        }
        // Only an explicit false rejects the service; a null trust flag lets the import go ahead.
        if (service.isTrusted == false) {
            logger.warn("Login attempt from an untrusted service $serviceId")
            return null
        }

        // The spec is keyed by the service id. It supplies a creator that builds the service user
        // from the id and home URL, and a lookup that throws IllegalStateException when no
        // matching service user exists.
        return hubImportSynchronizer.doImport(object : HubImportSynchronizer.ImportSpec<Entity>(serviceId) {
            override fun doImport(): Entity = ExternalServiceUserImpl.constructor(serviceId, service.homeUrl)
            override fun findAlreadyImported() = findServiceUser(serviceId)?.entity
                    ?: throw IllegalStateException("Failed to create service account from Hub, giving up")
        })
    }

    private fun findServiceUser(serviceId: String): XdExternalServiceUser? {
        return XdExternalServiceUser.all()
                .filter { it.serviceId.eq(serviceId) }
                .firstOrNull()
    }

    fun resolve(uuid: String): XdUser? {
        // Notifications are suspended before the transaction starts and resumed in finally, so the
        // thread's suspension is lifted even when resolution throws.
        HubReplicatingMarker.suspendRingNotificationsForThread()
        return try {
            transactional {
                RingUser(uuid).resolveOrSyncIfMissing()
            }
        } finally {
            HubReplicatingMarker.resumeRingNotificationsForThread()
        }
    }
}
