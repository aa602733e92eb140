/*
 * Reads and changes the read-only flag of the Hub database, which lives in Hub backup settings.
 * `isReadOnly` checks the flag inside a transaction, and only when Hub integration is enabled and
 * the Hub API is up. In every other case it reports false. `setReadOnly` works only with an
 * embedded Hub. It sends an update that sets just this flag on the current backup settings record.
 * `assertIsNotReadOnly` turns a true result into a `ReadonlyTransactionException`.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.exodus.env.ReadonlyTransactionException
import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.client.accounts.SettingClient
import jetbrains.jetpass.rest.dto.BackupSettingsJSON
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.ring.client.RemoteApiStatus
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.hubApiStatus
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.config.ringConfig

import org.springframework.stereotype.Component

@Component
class HubReadOnlyManager{
    private fun getClient(): SettingClient {
        return hubClient.accountsClient.settingsClient
    }

    /**
     * If integration is disabled or the API status is not UP_AND_RUNNING, the settings are never
     * read and the result is false.
     */
    fun isReadOnly(): Boolean = transactional {
            if (ringConfig.isEnabled && hubApiStatus.get()== RemoteApiStatus.UP_AND_RUNNING){
                if (getSettings().isDatabaseReadonly){
                    return@transactional true
                }
            }
            return@transactional false;
    }

    fun setReadOnly(readOnly: Boolean) {
        if (!ringConfig.hasEmbeddedHub()) {
            throw IllegalStateException("Cannot enforce readonly mode for an external Hub instance")
        }
        // The existing settings are fetched only to get their id as the update target.
        val settings = getSettings()
        // A fresh DTO carries only the read-only flag; other fields are left unset.
        val dto = BackupSettingsJSON()
        dto.databaseReadonly = readOnly
        getClient().updateSetting(settings.id, dto)
    }

    fun assertIsNotReadOnly() {
        if (isReadOnly()){
            throw ReadonlyTransactionException("Hub is in readonly state")
        }
    }


    private fun getSettings(): BackupSettings {
        return ringApi.settingsDAO.backupSettings
    }
}
