/*
 * Combines every injected HubClientFilter into a single Jersey request and response filter, which
 * HubClientBuilderProvider registers on each Hub client configuration it creates.
 */
package jetbrains.youtrack.ring.client

import javax.ws.rs.client.ClientRequestContext
import javax.ws.rs.client.ClientRequestFilter
import javax.ws.rs.client.ClientResponseContext
import javax.ws.rs.client.ClientResponseFilter

import jetbrains.youtrack.api.ring.HubClientFilter
import jetbrains.youtrack.api.webr.LocalScoped

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@LocalScoped
@Component
class HubClientFilterStack @Autowired constructor(private val filters: List<HubClientFilter>) : ClientRequestFilter, ClientResponseFilter {
    override fun filter(request: ClientRequestContext) {
        // Filters run in list order, and an exception from one skips the remaining filters and
        // leaves this method.
        filters.forEach { it.handleRequest(request) }
    }

    override fun filter(request: ClientRequestContext, response: ClientResponseContext) {
        // Each filter sees the original request together with the response, in the same order as
        // on the request side.
        filters.forEach { it.handleResponse(request,response) }
    }
}
