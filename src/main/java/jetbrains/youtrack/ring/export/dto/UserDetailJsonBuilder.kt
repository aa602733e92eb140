/*
 * Assembles the Hub user-detail DTOs exported for one user. A login-details entry built from the
 * user's own fields always comes first. After it come the entries from each injected
 * HubExportUserDataFactory, each tagged with the auth module that factory resolves through the Hub
 * accounts client, so the factory order sets the result order.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.auth.module.core.rest.client.json.LoginuserdetailsJSON
import jetbrains.jetpass.auth.module.core.rest.client.json.ShapasswordJSON
import jetbrains.jetpass.rest.dto.DetailsJSON
import jetbrains.jetpass.rest.dto.JabberJSON
import jetbrains.youtrack.api.ring.HubExportUserDataFactory
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.ring.client.hubClient
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class UserDetailJsonBuilder {

    /**
     * Injection is optional, so with no factory beans the list stays empty and only the login
     * entry is returned.
     */
    @Autowired(required = false)
    var userDataFactories: List<HubExportUserDataFactory> = emptyList()

    fun getUserDetails(user: XdUser): Iterable<DetailsJSON> {
        val details = ArrayList<DetailsJSON>()

        details.add(getLoginUserDetailsJSON(user))
        userDataFactories.forEach { factory ->
            val authModule = factory.getAuthModuleJson(hubClient.accountsClient.authModuleClient)
            val list = factory.getUserDetailsJson(user.entity).map {
                it.authModule = authModule
                it
            }
            details.addAll(list)
        }

        return details
    }

    fun getLoginUserDetailsJSON(user: XdUser): LoginuserdetailsJSON {
        val details = LoginuserdetailsJSON()
        details.originService = null
        details.login = user.login
        details.email = ExportUserHubDtoBuilder.toEmailJson(user)
        val jabber = JabberJSON()
        jabber.jabber = user.jabberAccountName
        details.jabber = jabber
        val pass = ShapasswordJSON()
        // The user's stored password value is copied as is into hashedValue.
        pass.hashedValue = user.password
        details.password = pass
        return details
    }

    companion object : KLogging()

}
