/*
 * Describes the outcome of a Hub connection test as a success flag plus a message held in two
 * forms: a localization key and a literal English text. The companion holds the fixed outcomes,
 * and OK is the only one marked successful. As a data class, it compares the flag, the key and the
 * text for equality.
 */
package jetbrains.youtrack.ring.client

import jetbrains.youtrack.api.l10n.localizer

data class ConnectionTestResult(
    val isSuccessful: Boolean,
    private val localizedMessageId: String,
    private val message: String
) {
    /**
     * For messages without a key, the text itself serves as both key and literal, and null becomes
     * the empty string; e.g. (true, null) gives "" for both.
     */
    constructor(successful: Boolean, message: String?) : this(successful, message ?: "", message ?: "")

    /**
     * With localized true, the key is resolved through localizer; otherwise the stored text is
     * returned unchanged.
     */
    fun getMessage(localized: Boolean): String {
        return if (localized) localizer.localizedMsg(localizedMessageId) else message
    }

    override fun toString(): String {
        // Uses the unlocalized text so the output does not depend on the localizer.
        return "[Message: ${getMessage(false)}, isSuccessful: $isSuccessful]"
    }

    companion object {
        val NOT_YET_DEFINED =
            ConnectionTestResult(false, "ConnectionTestResult.Not_yet_defined", "Not yet defined")

        val EMPTY_URL = ConnectionTestResult(false, "ConnectionTestResult.Empty_Hub_URL", "Empty Hub URL")

        val MALFORMED_URL =
            ConnectionTestResult(false, "ConnectionTestResult.Malformed_Hub_URL", "Malformed Hub URL")

        val UNKNOWN_HOST = ConnectionTestResult(
            false,
            "ConnectionTestResult.Unknown_host_in_Hub_URL",
            "Unknown host in Hub URL"
        )

        val CANT_CONNECT =
            ConnectionTestResult(false, "ConnectionTestResult.Can_t_connect_to_Hub", "Can't connect to Hub")

        val TIMEOUT = ConnectionTestResult(
            false,
            "ConnectionTestResult.Connection_to_Hub_timed_out",
            "Connection to Hub timed out"
        )

        val WRONG_URL =
            ConnectionTestResult(false, "ConnectionTestResult.Wrong_Hub_URL", "Wrong Hub URL")

        val FORBIDDEN_URL =
            ConnectionTestResult(false, "ConnectionTestResult.Connection_to_this_Hub_instance_is_not_allowed", "Connection to this Hub instance is not allowed")

        val SERVICE_NOT_TRUSTED = ConnectionTestResult(
            false,
            "ConnectionTestResult.YouTrack_isn_t_trusted_in_Hub",
            "YouTrack isn't trusted in Hub"
        )

        val SERVICE_NOT_REGISTERED = ConnectionTestResult(
            false,
            "ConnectionTestResult.YouTrack_is_not_registered_in_Hub",
            "YouTrack is not registered in Hub"
        )

        val SERVICE_WRONG_SECRET = ConnectionTestResult(
            false,
            "ConnectionTestResult.YouTrack_is_registered_in_Hub_but_its_service_ID_and_secret_do_not_match",
            "YouTrack is registered in Hub but its service ID and secret do not match"
        )

        val OK =
            ConnectionTestResult(true, "ConnectionTestResult.Active_and_working", "Active and working")
    }
}
