/*
 * Hub client filter that adds a User-Agent header naming the YouTrack application version to every
 * outgoing Hub request; responses go to the interface's default handling.
 */
package jetbrains.youtrack.ring.client

import javax.ws.rs.client.ClientRequestContext
import javax.ws.rs.client.ClientResponseContext
import javax.ws.rs.core.HttpHeaders

import jetbrains.youtrack.api.ring.HubClientFilter
import jetbrains.youtrack.config.centralManager

import org.springframework.stereotype.Component

@Component
class UserAgentFilter : HubClientFilter {
    /**
     * Built lazily on first use, so the version is read from centralManager only once.
     */
    val agent by lazy { "Hub Client Library (YouTrack ${centralManager.appicationVersion})" }

    override fun handleRequest(request: ClientRequestContext) {
        request.headers.add(HttpHeaders.USER_AGENT, agent)
    }

    override fun handleResponse(request: ClientRequestContext, response: ClientResponseContext) {
        super.handleResponse(request, response)
    }
}
