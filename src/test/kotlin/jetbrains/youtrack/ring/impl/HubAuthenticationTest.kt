/*
 * Tests the Hub authentication manager and client: logging in with a Hub password or a Hub
 * permanent token, the login and logout URLs built for a request, the script that posts
 * credentials to Hub, and the service token. A user made in Hub is found locally after its first
 * successful login, with a hubUuid equal to the Hub id.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.charisma.authentication.LoginContext
import jetbrains.jetpass.auth.module.core.rest.client.json.LoginuserdetailsJSON
import jetbrains.jetpass.auth.module.core.rest.client.json.ShapasswordJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.httpRequest
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.persistence.ringSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import webr.framework.controller.BaseApplication

class HubAuthenticationTest {
    /**
     * Looked up from the ServiceLocator by bean name on each access.
     */
    private val manager get() = ServiceLocator.getBean("hubAuthenticationManager") as HubAuthenticationManager

    @Test
    fun `login with a Hub password or a permanent token gives the Hub user, synced locally`() {
        TestHost.host
        val login = "hub-login-${System.nanoTime()}"
        val id = hubSide.userClient.createUser(UserJSON().apply {
            this.login = login
            name = "Hub Login"
            details = listOf(LoginuserdetailsJSON().apply { this.login = login; password = ShapasswordJSON().apply { value = "pa55" } })
        }, null).id
        // A wrong password yields null rather than an exception.
        assertNull(tx { manager.authorize(LoginContext(login, "wrong", null)) })
        assertEquals(login, tx { manager.authorize(LoginContext(login, "pa55", null))?.getProperty("login") })
        assertEquals(id, tx { XdUser.findUser(login)!!.hubUuid })

        val token = hubSide.call("POST", "users/$id/permanenttokens", null, emptyMap<String, String>())["access_token"].asText()
        assertEquals(login, tx { manager.authorize(LoginContext(login, token, null))?.getProperty("login") })
        // A perm: string that Hub does not know is refused with null as well.
        assertNull(tx { manager.authorize(LoginContext(login, "perm:unknown", null)) })
    }

    @Test
    fun `login and logout URLs lead to the oauth page with a relative return address`() {
        TestHost.host
        BaseApplication.processRequest(httpRequest("https", "yt.example", 443, "/yt")) {
            assertEquals("/yt/oauth?state=%2Fyt%2F", manager.login.url())
            // The absolute return address is cut to its path and query, then URL-encoded into
            // state.
            assertEquals("/yt/oauth?state=%2Fyt%2Fissues%3Fq%3Dopen", manager.login.returnTo("https://yt.example/yt/issues?q=open").url())
            // Logout differs from login only by the #renew fragment.
            assertEquals("/yt/oauth?state=%2Fyt%2F#renew", manager.logout.url())
        }
    }

    @Test
    fun `client login script posts the credentials to Hub, service login gets a service token`() {
        TestHost.host
        val client = ServiceLocator.getBean("hubAuthenticationClient") as HubAuthenticationClientImpl
        val page = TemplateComponent()
        // The return URL, login and password each contain a quote so the script's escaping can be
        // checked: double quotes become \" and the single quote becomes \'.
        client.doClientLogin(page, "http://yt/\"back", "me\"", "pa'ss")
        val script = page.commandResponses.single().script
        val serviceId = tx { ringSettings.serviceId!! }
        assertTrue("Webr.Event.redirect(\"http://yt/\\\"back\");" in script)
        assertTrue("{username: \"me\\\"\", password: \"pa\\'ss\", rememberMe: true, service: \"http://yt/\\\"back\"}" in script)
        assertTrue("url: \"${TestHost.hubUrl}/api/rest/oauth2/interactive/login?response_type=token&redirect_uri=" +
                "http%3A%2F%2F127.0.0.1%3A8080&client_id=$serviceId&scope=$serviceId\"" in script)
        assertTrue("success: redirect, error: redirect" in script)

        val token = client.loginAsHubService()
        assertEquals(serviceId, hubSide.getTokenInfo(token.authorizationHeader)!!.client)
        // The service token's scope must cover both this service and the Hub service.
        assertTrue(token.scope.containsAll(listOf(serviceId, hubServiceUuid)))
    }
}
