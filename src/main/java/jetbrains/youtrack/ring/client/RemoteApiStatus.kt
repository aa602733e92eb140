/*
 * Lists the lifecycle states of the Hub remote API, each able to describe itself either as a
 * localized message or as a fixed English string. The shared current state lives in the Holder
 * bean, which starts at NOT_INITIALIZED_YET and can be read and swapped atomically.
 */
package jetbrains.youtrack.ring.client

import java.util.concurrent.atomic.AtomicReference

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.config.ringConfig

import org.springframework.stereotype.Component

enum class RemoteApiStatus {
    NOT_INITIALIZED_YET {
        override fun getMessage(localized: Boolean): String {
            // The not-started text depends on whether Hub integration is enabled in the config:
            // when it is enabled, the message asks for a restart to begin sync.
            return if (ringConfig.isEnabled) {
                if (localized) localizer.localizedMsg("RemoteApiStatus.Not_started_yet_please_restart_YouTrack_to_enable_sync") else "Not started yet, please restart YouTrack to enable sync"
            } else {
                if (localized) localizer.localizedMsg("RemoteApiStatus.Not_started") else "Not started"
            }
        }
    },
    INITIALIZING {
        override fun getMessage(localized: Boolean): String {
            return if (localized) localizer.localizedMsg("RemoteApiStatus.Initializing") else "Initializing..."
        }
    },
    FAILED_TO_START {
        override fun getMessage(localized: Boolean): String {
            return if (localized) localizer.localizedMsg("RemoteApiStatus.Initialization_error_see_log_files_for_details") else "Initialization error, see log files for details"
        }
    },
    INCOMPATIBLE_SERVER_DETECTED {
        override fun getMessage(localized: Boolean): String {
            return if (localized) localizer.localizedMsg("RemoteApiStatus.Incompatible_Hub_server_detected_see_log_files_for_details")
            else "Incompatible Hub server detected, see log files for details"
        }
    },
    UP_AND_RUNNING {
        override fun getMessage(localized: Boolean): String {
            return if (localized) localizer.localizedMsg("RemoteApiStatus.Active_syncing_everything") else "Active, syncing everything"
        }
    };

    /**
     * With false, returns the built-in English text without using the localizer; with true, looks
     * up the matching localization key.
     */
    abstract fun getMessage(localized: Boolean): String

    /**
     * Spring bean named hubApiStatus that holds the current status; extending AtomicReference
     * gives atomic get, set and compareAndSet.
     */
    @Component("hubApiStatus")
    @LocalScoped
    class Holder : AtomicReference<RemoteApiStatus> (NOT_INITIALIZED_YET)
}
