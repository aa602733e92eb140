/*
 * Registers this application as a service with a Hub server and keeps that registration current.
 * register creates the service through an anonymous client, asking back only for id and secret,
 * stores both in ringSettings and flushes. update, when Hub is embedded, rewrites the embedded
 * Hub's service and license settings and makes the root user group a viewer. It then sends a fresh
 * service description whose redirect URIs are merged with those already stored. Both paths share
 * one payload builder and finish by ensuring base URLs are registered redirect URIs.
 */
package jetbrains.youtrack.ring.sync.service

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.pojo.api.ServiceImpl
import jetbrains.jetpass.pojo.api.settings.LicenseSettingsImpl
import jetbrains.jetpass.rest.dto.LicenseJSON
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.ring.client.ConnectionTestResult
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.ring.impl.hubServiceUuid
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.ring.rest.redirectUriRegistry

import mu.KLogging

import org.springframework.stereotype.Component

import webr.framework.controller.BaseApplication
import webr.framework.url.UrlUtil

@Component
@LocalScoped
class YouTrackService : RingService {

    /**
     * Throws until register has stored a service id, so every member reading uuid or key needs
     * registration first.
     */
    override val uuid: String get() = ringSettings.serviceId!!

    override val secret: String get() = ringSettings.secret!!

    override val key: String get() = uuid

    /**
     * Any connection result other than SERVICE_NOT_REGISTERED, including other failures, counts as
     * registered.
     */
    override fun isRegistered(): Boolean =
        hubClientFactory.testConnection() != ConnectionTestResult.SERVICE_NOT_REGISTERED

    override fun register() {
        val client = hubClient.anonymousAccountsClient.serviceClient

        // REGISTER_PARTIAL limits the response to id and secret, the only fields read from it
        // below.
        val savedService = client.createService(getServiceJsonForCreate(), REGISTER_PARTIAL)

        ringSettings.serviceId = savedService.id
        ringSettings.secret = savedService.secret

        flush()
        ensureBaseUrls()
    }

    override fun update() {
        // update embedded service
        val hubLicenseSettings = ringApi.settingsDAO.licenseSettings
        if (ringConfig.hasEmbeddedHub()) {
            val hubService = hubLicenseSettings.service

            // Only when Hub's license settings point at the embedded Hub's own service are that
            // service and its license replaced with this application's name, license name and key.
            if (hubService!!.id == hubServiceUuid) {
                // update the working service
                val serviceImpl = ServiceImpl()
                serviceImpl.id = ringSettings.serviceId
                serviceImpl.applicationName = "YouTrack"
                ringApi.serviceDAO.update(ringSettings.serviceId, serviceImpl)

                val licenseSettings = LicenseSettingsImpl()
                licenseSettings.service = serviceImpl
                licenseSettings.licenseName = xdApplicationMetaData.username
                licenseSettings.licenseKey = xdApplicationMetaData.license
                ringApi.settingsDAO.update(hubLicenseSettings.id, licenseSettings)
            }
        }
        if (ringConfig.hasEmbeddedHub()) {
            // add the root user group as viewer of YouTrack
            val userGroup = UserGroupJSON(ringApi.userGroupDAO.rootUserGroup)
            // The root group becomes a viewer only if Hub already knows a service with this uuid.
            val service: Service? = ringApi.serviceDAO.get(uuid)
            if (service != null) {
                client.getViewersClient(uuid).addViewer(userGroup, null)
            }
        }

        // update online service
        val serviceJson = getServiceJsonForUpdate()

        // Defaults and stored URIs merge in a set, so duplicates collapse, and sorting fixes the
        // order: defaults plus stored {./oauth, base/} give [./admin/hub, ./oauth, base/].
        val urls = serviceJson.redirectUris!!.toMutableSet()
        // A null lookup result leaves only the two default URIs.
        urls.addAll(client.getService(ringSettings.serviceId!!, null)?.redirectUris ?: emptySet())
        serviceJson.redirectUris = urls.sorted()
        client.updateService(ringSettings.serviceId!!, serviceJson)

        ensureBaseUrls()
    }

    /**
     * The create payload is the update payload plus the application name.
     */
    private fun getServiceJsonForCreate(): ServiceJSON = getServiceJsonForUpdate().also {
        it.name = centralManager.applicationName
    }


    private fun getServiceJsonForUpdate(): ServiceJSON {
        val serviceJson = ServiceJSON()
        // Before registration id and secret are still null here, so the create request carries
        // neither.
        serviceJson.id = ringSettings.serviceId
        serviceJson.secret = ringSettings.secret
        serviceJson.homeUrl = getServiceHomeUrl()
        serviceJson.applicationName = "YouTrack"
        serviceJson.version = RingService.VERSION
        serviceJson.vendor = "JetBrains"
        serviceJson.iconUrl = youTrackIconDataUri
        serviceJson.releaseDate = RingService.RELEASE_DATE
        // Relative patterns and URIs resolve against the home URL set above.
        serviceJson.userUriPattern = "./users/:id"
        serviceJson.groupUriPattern = ""
        serviceJson.redirectUris = listOf("./admin/hub", "./oauth")

        val licenseSettings = LicenseJSON()
        licenseSettings.licenseName = xdApplicationMetaData.username
        licenseSettings.licenseKey = xdApplicationMetaData.license
        serviceJson.licenseSettings = licenseSettings

        return serviceJson
    }

    /**
     * The configured base URL is registered when set, and the current request's URL is registered
     * only while a request is in progress.
     */
    private fun ensureBaseUrls() {
        val baseUrl = xdNotificationsConfig.baseUrl
        if (baseUrl != null) {
            redirectUriRegistry.ensureRedirectUriExists(baseUrl)
        }
        BaseApplication.getRequest()?.let {
            redirectUriRegistry.ensureRedirectUriExists(it)
        }
    }

    private fun getServiceHomeUrl(): String {
        val url: String?
        try {
            // The configured base URL wins over the global one; any exception falls back to the
            // loopback address without normalizing.
            url = xdNotificationsConfig.baseUrl ?: UrlUtil.getGlobalBaseUrl()
        } catch (e: Exception) {
            logger.warn("Unable to compute home URL for YouTrack service, falling back to 127.0.0.1", e)
            return "http://127.0.0.1"
        }

        return normalizeUrl(url ?: "http://127.0.0.1")
    }

    /**
     * Only the http prefix is checked, so https URLs also pass unchanged.
     */
    private fun normalizeUrl(url: String): String = if (!url.startsWith("http")) "http://$url" else url

    companion object : KLogging() {

        val REGISTER_PARTIAL: Partial<Partial.Service> = Partial.service(Partial.Service.ID, Partial.Service.SECRET)
    }
}
