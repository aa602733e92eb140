/*
 * Looks up services registered in Hub by application name, but only while the Hub integration is
 * enabled and the Hub API reports it is up and running. allByType filters Hub's full service list
 * by name, ignoring case, and throws otherwise. firstByType turns that failure into null. For the
 * Slack integration name it picks the service whose key matches the stored connector key and wraps
 * it so its secret comes from local storage instead of Hub.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.jetpass.api.Service
import jetbrains.youtrack.api.ring.RingServiceDiscovery
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.ring.client.RemoteApiStatus
import jetbrains.youtrack.ring.client.hubApiStatus
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.sync.slackIntegrationService

import mu.KLogging

import org.springframework.stereotype.Component

@Component("ringServiceDiscovery")
class ServiceDiscoveryImpl : RingServiceDiscovery {

  override fun allByType(name: String): Iterable<Service> =
    if ((ringConfig.isEnabled) && (hubApiStatus.get() == RemoteApiStatus.UP_AND_RUNNING)) {
      ringApi.serviceDAO.allItems
        .filter {it.applicationName.equals(name, ignoreCase = true)}
    } else {
      // The word "not" is inserted only when the config is disabled, so the message names which of
      // the two conditions failed.
      val msg = "can't rely on Hub: ring config is ${if (ringConfig.isEnabled) "" else "not"} enabled and status ${hubApiStatus.get()}"
      logger.warn(msg)
      throw IllegalStateException(msg)
    }

  override fun firstByType(name: String): Service? {
    // Any exception, including the IllegalStateException above, becomes null, so callers get null
    // rather than an error when Hub cannot be used.
    val services = try {
      allByType(name)
    } catch (e: Exception) {
      null
    }
    return when (name) {
      "YouTrack Slack Integration" ->
        services
          ?.firstOrNull {it.key == ringSettings.konnectorKey}
          ?.let {SecretAwareServiceDecorator(it, slackIntegrationService.secret)}
      else ->
        services?.firstOrNull()
    }
  }

  // Hub service view whose secret is replaced by the locally stored one
  private class SecretAwareServiceDecorator(hubService: Service, val localSecret: String) : Service by hubService {

    override fun getSecret(): String = localSecret
  }

  companion object : KLogging()
}
