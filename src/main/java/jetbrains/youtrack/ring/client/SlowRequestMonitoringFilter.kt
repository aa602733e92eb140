/*
 * Hub client filter that times each request. The request hook stores the start time as a context
 * property, and the response hook reads it back and logs a warning for calls slower than three
 * seconds.
 */
package jetbrains.youtrack.ring.client

import javax.ws.rs.client.ClientRequestContext
import javax.ws.rs.client.ClientResponseContext

import jetbrains.youtrack.api.ring.HubClientFilter

import mu.KLogging

import org.springframework.stereotype.Component

@Component
class SlowRequestMonitoringFilter : HubClientFilter {
    override fun handleRequest(request: ClientRequestContext) {
        request.setProperty(TIMESTAMP, System.currentTimeMillis())
    }

    override fun handleResponse(request: ClientRequestContext, response: ClientResponseContext) {
        val currentTimeMillis = System.currentTimeMillis()
        // Relies on handleRequest having stored the timestamp on this context. For example, a
        // start of 1000 and a current time of 4500 give 3500 ms, which is logged.
        val reqTime = currentTimeMillis - request.getProperty(TIMESTAMP) as Long
        if (reqTime > 3000) {
            logger.warn("Request to Hub (" + request.uri + ") took " + reqTime + " ms")
        }
    }

    companion object : KLogging() {
        const val TIMESTAMP = "request_start_time"
    }
}
