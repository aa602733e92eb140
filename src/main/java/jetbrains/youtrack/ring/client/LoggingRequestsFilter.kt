/*
 * Logs each Hub HTTP response as a Spring component implementing HubClientFilter. It picks the log
 * level from the status code and builds the message through formatRequest. The message is the
 * method, URI, status code and reason phrase, with headers appended when trace logging is enabled.
 */
package jetbrains.youtrack.ring.client

import javax.ws.rs.client.ClientRequestContext
import javax.ws.rs.client.ClientResponseContext

import jetbrains.youtrack.api.ring.HubClientFilter

import mu.KLogging

import org.springframework.stereotype.Component

@Component
class LoggingRequestsFilter : HubClientFilter {
    override fun handleResponse(request: ClientRequestContext, response: ClientResponseContext) {

        // 404 goes to info and codes above 300 go to warn. Everything else, including 300 itself
        // and 200, goes to trace. The lambdas defer formatting until the level is enabled.
        if(response.getStatus() == 404)
            logger.info { formatRequest(request, response) }
        else if (response.getStatus() > 300)
            logger.warn { formatRequest(request, response) }
        else
            logger.trace { formatRequest(request, response) }
    }

    private fun formatRequest(request: ClientRequestContext, response: ClientResponseContext): String {
        val rootLine = StringBuilder().append(request.method).append(' ').append(request.uri).append(' ').append(response.statusInfo.statusCode).append(' ').append(response.statusInfo.reasonPhrase).toString()
        if(logger.isTraceEnabled)
            // Lists one header per line with only its first value. For example, a header with
            // values a and b is written as "Header:a".
            return rootLine + "\n" + response.headers.map { it.key + ":" + it.value.first() }.joinToString("\n")
        else
            return rootLine
    }

    companion object : KLogging()
}
