/*
 * Links the application metadata entity to Hub and pushes its locale and company logo into Hub's
 * public settings. add finds the built-in authorization module and uses that module's id as the
 * entity's hubUuid, because Hub has no separate metadata object. add and update both go through
 * updateLocaleAndLogoSettings. It sends the locale and the logo as two separate partial
 * PublicSettingsJSON updates to the first public setting. The locale part runs only with an
 * embedded Hub.
 */
package jetbrains.youtrack.ring.export.adapter

import com.intellij.hub.core.data.uri.DataURI

import javax.ws.rs.WebApplicationException

import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.AuthModuleClient
import jetbrains.jetpass.client.accounts.SettingClient
import jetbrains.jetpass.rest.dto.LocaleJSON
import jetbrains.jetpass.rest.dto.PublicSettingsJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.ring.persistence.persistentLog

import mu.KLogging

class MetaDataHubSyncAdapter : XdEntityHubSyncAdapter<XdApplicationMetaData>() {

    private val authModuleClient: AuthModuleClient
        get() {
            return hubClient.accountsClientWithLongTimeouts.authModuleClient
        }
    private val settingsClient: SettingClient
        get() {
            return hubClient.accountsClientWithLongTimeouts.settingsClient
        }


    override fun add(youtrackEntity: XdApplicationMetaData): HubExportResult {
        val filter = Filter().query("type: {Build-in Authorization}")
        val coreAuthModules = authModuleClient.getAuthModulePage(filter, null).authmodules
        if (coreAuthModules.isEmpty()) {
            // No module found means no hubUuid is set and no settings are synced.
            return FailureExportResult("Can't locate built-in authorization module in Hub", IllegalStateException())
        }
        val ringId = coreAuthModules[0].id!!
        youtrackEntity.hubUuid = ringId
        // An IllegalStateException from the settings lookup is not caught here, so add throws
        // rather than returning a failure result.
        updateLocaleAndLogoSettings(youtrackEntity)
        return SuccessExportResult(ringId, "Application metadata synchronized with Hub")
    }


    override fun update(youtrackEntity: XdApplicationMetaData) {
        updateLocaleAndLogoSettings(youtrackEntity)
    }


    private fun updateLocaleAndLogoSettings(config: XdApplicationMetaData) {
        val publicSettings = settingsClient.getSettingPage(Filter().query("type: public"), null).items
        if (publicSettings.isEmpty()) {
            throw IllegalStateException("Hub returned no Settings for type 'public', skipping locale and logo sync")
        }
        val publicSettingsId = publicSettings[0].id!!
        // The locale and the logo are caught separately, so a failed locale update still lets the
        // logo update run. WebApplicationException comes before the general Exception handler so
        // that its response body gets logged.
        if (ringConfig.hasEmbeddedHub()) {
            try {
                val localeSettings = updateLocale(publicSettingsId)
                settingsClient.updateSetting(publicSettingsId, localeSettings)
            } catch (e: WebApplicationException) {
                val msg = e.response.readEntity(String::class.java)
                logger.warn(msg, e)
                persistentLog.warn("Got error while exporting locale data into Hub: ${e.message} $msg")
            } catch (e: Exception) {
                persistentLog.warn("Hub is not able to switch locale to ${XdApplicationMetaData.locale}", e)
            }
        }
        try {
            settingsClient.updateSetting(publicSettingsId, updateCompanyLogo(config, publicSettingsId))
        } catch (e: WebApplicationException) {
            val msg = e.response.readEntity(String::class.java)
            logger.warn(msg, e)
            persistentLog.warn("Got error while exporting custom logo into Hub: ${e.message}")
        } catch (e: Exception) {
            persistentLog.warn("Failed to update custom logo in Hub", e)
        }
    }

    /**
     * Sends only the id, the logo and the hidden-motto flag. When no logo is set, an empty string
     * clears Hub's logo. Otherwise the content becomes a data URI, with a missing MIME type
     * treated as image/png.
     */
    private fun updateCompanyLogo(config: XdApplicationMetaData, publicSettingsId: String): PublicSettingsJSON {
        val logo = config.logo
        val publicSettingsJSON = PublicSettingsJSON()
        publicSettingsJSON.id = publicSettingsId
        if (logo == null) {
            publicSettingsJSON.companyLogo = ""
        } else {
            publicSettingsJSON.companyLogo = DataURI(logo.mimeType ?: "image/png", logo.content!!).dataURI
        }
        publicSettingsJSON.isHubMottoHidden = true
        return publicSettingsJSON
    }

    private fun updateLocale(publicSettingsId: String): PublicSettingsJSON {
        // Taken from the companion object, not from the entity passed to
        // updateLocaleAndLogoSettings.
        val locale = XdApplicationMetaData.locale
        val publicSettings = PublicSettingsJSON()
        val localeData = LocaleJSON()
        publicSettings.id = publicSettingsId
        // Example: Locale("de", "DE") gives the tag "de-DE", so the name is "de_DE", the region
        // "DE" and the language "de".
        localeData.name = locale.toLanguageTag().replace("-", "_")
        localeData.region = locale.country
        localeData.language = locale.language
        publicSettings.locale = localeData
        return publicSettings
    }

    override fun remove(youtrackEntity: XdApplicationMetaData) {
        throw UnsupportedOperationException("Application metadata cannot be removed")
    }

    companion object : KLogging()
}
