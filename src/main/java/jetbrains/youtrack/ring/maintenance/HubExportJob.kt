/*
 * A maintenance job that exports local data Hub lacks through ringApi.exportAll when run. With the
 * integration switched off, it logs an error instead. Any Exception is logged rather than thrown
 * to the runner.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.persistence.persistentLog

import org.springframework.stereotype.Component

/**
 * Runs the startup export on demand: local data not yet in Hub is exported.
 */
@Component
@LocalScoped
class HubExportJob : HubIntegrationUserActionJob("Hub export job") {
    override val ordinal: Int
        get() = 1

    override val uiName: String
        get() = localizer.localizedMsg("HubExportJob.Export")
    override val uiDescription: String
        get() = localizer.localizedMsg("HubExportJob.Export_local_data_that_is_not_yet_in_Hub")

    override fun run() {
        try {
            // exportAll already logs each failed step and carries on, so this catch sees only
            // failures outside those steps, such as reading ringApi's delegate before it has been
            // set.
            when {
                ringConfig.isEnabled -> ringApi.exportAll()
                else -> persistentLog.error("Can't export to Hub: No connection to Hub")
            }
        } catch (e: Exception) {
            persistentLog.error("Failed to export data to Hub", e)
        }
    }
}
