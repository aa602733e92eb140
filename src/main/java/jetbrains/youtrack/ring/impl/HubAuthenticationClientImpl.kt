/*
 * Implements the two Hub authentication operations. doClientLogin does not call Hub from the
 * server: it builds a JavaScript snippet and queues it on the template as an eval response, so the
 * browser posts the user's credentials to Hub's interactive OAuth2 login endpoint and then
 * navigates to the redirect URI. loginAsHubService runs the OAuth2 client flow with this service's
 * id and secret and returns the resulting token. Settings, URLs and clients come from top-level
 * accessors such as ringSettings, ringUrls and hubClientFactory.
 */
package jetbrains.youtrack.ring.impl

import com.intellij.hub.auth.oauth2.token.AccessToken
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent
import jetbrains.mps.webr.runtime.util.ContentBuilder
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil.stringLiteral
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil
import jetbrains.youtrack.api.ring.HubAuthenticationClient
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.config.ringUrls
import org.springframework.stereotype.Component
import webr.framework.runtime.response.JsCommandResponse
import webr.framework.textBuilder.TBuilderContext

@Component("hubAuthenticationClient")
class HubAuthenticationClientImpl:HubAuthenticationClient {
    override fun doClientLogin(template: TemplateComponent, redirectUri: String, login: String, password: String) {
        // The service id and base URL are URL-encoded as UTF-8 because they are spliced into a
        // query string; the id is used both as client_id and as scope.
        val id = URLEncoder.encode(ringSettings.serviceId, StandardCharsets.UTF_8.displayName())
        val uri = URLEncoder.encode(XdNotificationsConfig.get().baseUrl, StandardCharsets.UTF_8.displayName())
        val hubLoginUrl = ringUrls.hubUrl + "/api/rest/oauth2/interactive/login?response_type=token&redirect_uri=" + uri + "&client_id=" + id + "&scope=" + id
        // Script posts the credentials to the Hub login endpoint and redirects whatever the outcome
        template.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(_FunctionTypes._void_P1_E0<TBuilderContext> { builderContext ->
            LinkUtil.addScriptDependencies(builderContext, arrayListOf("Webr.Event", "jetbrains.mps.webr.jquery.jquery"))
            builderContext.appendIndent()
            // The redirect function is defined before the ajax call so the same function can serve
            // as both the success and the error handler.
            builderContext.append("var redirect = function () {")
            builderContext.appendNewLine()
            builderContext.increaseIndent()
            builderContext.appendIndent()
            builderContext.append("Webr.Event.redirect(\"")
            // Every interpolated value goes through stringLiteral before being placed between the
            // quotes appended around it; the same holds for the login, password and URL below.
            builderContext.append(stringLiteral(redirectUri))
            builderContext.append("\");")
            builderContext.appendNewLine()
            builderContext.decreaseIndent()
            builderContext.appendIndent()
            builderContext.append("};")
            builderContext.appendNewLine()
            builderContext.appendIndent()
            builderContext.append("var data = {")
            builderContext.append("username: \"")
            builderContext.append(stringLiteral(login))
            builderContext.append("\", ")
            builderContext.append("password: \"")
            builderContext.append(stringLiteral(password))
            builderContext.append("\", ")
            // rememberMe is always sent as true, whatever the caller passes.
            builderContext.append("rememberMe: true, ")
            builderContext.append("service: \"")
            // The service field reuses the redirect URI rather than the service id.
            builderContext.append(stringLiteral(redirectUri))
            builderContext.append("\"};")
            builderContext.appendNewLine()
            builderContext.appendIndent()
            builderContext.append("jQuery.ajax({")
            builderContext.append("url: \"")
            builderContext.append(stringLiteral(hubLoginUrl))
            builderContext.append("\", ")
            builderContext.append("type: \"post\", ")
            builderContext.append("contentType: \"application/x-www-form-urlencoded\", ")
            builderContext.append("data: data, ")
            builderContext.append("success: redirect, ")
            builderContext.append("error: redirect")
            builderContext.append("});")
            builderContext.appendNewLine()
        }, false, template)) as JsCommandResponse)
    }

    override fun loginAsHubService(): AccessToken {
        // The client flow is configured with this service's own id and secret from ringSettings.
        val oauth2Client = hubClientFactory.clients.oauthClient
        val clientFlowBuilder = oauth2Client.clientFlow()

        clientFlowBuilder.clientId(ringSettings.serviceId)
        clientFlowBuilder.clientSecret(ringSettings.secret)
        // Every service returned by the service DAO is added as a scope, one scope per service id;
        // with no services, no scope is added.
        for (service in ringApi.serviceDAO.allItems) {
            clientFlowBuilder.addScope(service.id)
        }
        val clientFlow = clientFlowBuilder.build()
        // The token from the built flow is returned unchanged to the caller.
        return clientFlow.token
    }
}
