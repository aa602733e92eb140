/*
 * Finds or creates a Hub auth module of the Jira type for a server URL. The one-argument overload
 * reads the URL from the jiraIntegrationSettings bean and stops early on an unusable value. The
 * two-argument overload first looks up an existing module by URL, and only if none is found builds
 * a new module description and asks Hub to create it. A WebApplicationException during creation is
 * logged with its HTTP status and turns into a null result.
 */
package jetbrains.youtrack.ring.export

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Response
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.auth.module.jira.rest.client.json.JiraauthmoduleJSON
import jetbrains.jetpass.client.accounts.AuthModuleClient
import jetbrains.jetpass.rest.dto.AuthmoduleJSON
import jetbrains.springframework.configuration.runtime.ServiceLocator
import mu.KLogging

class JiraProviderFactory {
  companion object : KLogging() {
    const val VOLFMAN_CONSTANT: String = "http://"
    const val TYPE_NAME: String = "Atlassian Jira"
  }

  fun getOrCreate(client: AuthModuleClient): AuthmoduleJSON? {
    val settings = ServiceLocator.getBean("jiraIntegrationSettings") as Entity
    val jiraUrl: String? = PrimitiveAssociationSemantics.get(settings, "jiraUrl", String::class.java, null)

    // A null URL, or one exactly equal to VOLFMAN_CONSTANT, means nothing is looked up or created,
    // and null is returned.
    if (jiraUrl != null && VOLFMAN_CONSTANT != jiraUrl) {
      return getOrCreate(client, jiraUrl)
    }

    return null
  }

  fun getOrCreate(client: AuthModuleClient, url: String?): AuthmoduleJSON? {
    logger.debug("Try to find Atlassian Jira Hub auth module for url: $url")

    // A null url skips the lookup but still goes on to creation.
    if (url != null) {
      val authModule = client.getAuthModuleByUrl(url, null)

      if (authModule != null) {
        logger.debug("Module Atlassian Jira for url: $url found. Provider type: " + authModule.javaClass.simpleName)
        return authModule
      }
    }

    logger.info("Creating Atlassian Jira Hub auth module for url: $url")

    val authModuleToCreate = createNewAuthModuleJSON(url)
    val failHeader = "Failed to create Atlassian Jira"

    // Only WebApplicationException is caught here; any other exception from the client reaches the
    // caller.
    var result: AuthmoduleJSON? = try {
      client.createAuthModule(authModuleToCreate, null)
    } catch (ex: WebApplicationException) {
      val response: Response = ex.getResponse()
      logger.warn("$failHeader code: " + response.getStatus() + ". See more in Hub logs", ex)
      null
    }

    if (result != null) {
      logger.info("Module Atlassian Jira created with id " + result.id)
    } else {
      logger.warn("$failHeader for url: $url")
    }

    return result
  }

  private fun createNewAuthModuleJSON(url: String?): AuthmoduleJSON {
    val jira = JiraauthmoduleJSON()
    jira.setName("$TYPE_NAME $url")
    jira.setServerUrl(url)
    jira.setName(TYPE_NAME)
    return jira
  }
}
