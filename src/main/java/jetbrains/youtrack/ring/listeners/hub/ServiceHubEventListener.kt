/*
 * Reacts to Hub service events by refreshing local integrations. An update to the service whose id
 * equals ringSettings.serviceId reloads the redirect URIs from that service's base URLs. Any
 * service removal refreshes the mobile and Slack integration services.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.rest.redirectUriRegistry
import jetbrains.youtrack.ring.sync.slackIntegrationService
import jetbrains.youtrack.ring.sync.youtrackMobileService

class ServiceHubEventListener : FilteringHubEventListener<Service>(false) {
    override fun handleUpdated(event: Event) {
        if (event.targetId == ringSettings.serviceId) {
            updateUris(event.targetId)
        }
    }

    override fun handleRemoved(event: Event) {
        // This runs for every removed service, not only this instance's own.
        youtrackMobileService.update()
        slackIntegrationService.update()
    }

    private fun updateUris(id: String) {
        val partial = Partial.service(Partial.Service.BASE_URLS)
        val service = hubClient.accountsClient.serviceClient.getService(id, partial)
        // If the service or its baseUrls is null, the registry keeps its current URIs; duplicate
        // URLs collapse in the set.
        service?.baseUrls?.let { redirectUriRegistry.updateRedirectUris(it.toSet()) }
    }
}
