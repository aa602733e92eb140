/*
 * Defines how YouTrack describes a Hub service: its key, uuid and secret, whether it is
 * registered, and how to register or update it. It also gives shared defaults. client returns the
 * accounts service client that each implementation uses. youTrackIconDataUri turns the bundled SVG
 * icon into a data URI for the records' icon field. The companion holds the vendor, version and
 * release date that are sent as vendor data.
 */
package jetbrains.youtrack.ring.sync.service

import com.intellij.hub.core.data.uri.DataURI
import jetbrains.charisma.main.applicationReleaseDateManager
import jetbrains.jetpass.client.accounts.ServiceClient
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.ring.client.hubClient
import mu.KLogging
import java.util.Calendar

interface RingService {

    /**
     * Service key, see [jetbrains.jetpass.api.Service.getKey]
     */
    val key: String

    /**
     * Service uuid, see [jetbrains.jetpass.api.Service.getId]
     */
    val uuid: String

    val secret: String

    fun isRegistered(): Boolean

    fun register()

    fun update()

    val client: ServiceClient
        get() = hubClient.accountsClient.getServiceClient()

    /**
     * This is rebuilt on every read. Any exception while loading or encoding the icon is logged as
     * a warning and yields null, which leaves the icon unset.
     */
    val youTrackIconDataUri: String?
        get() {
            try {
                val resource = javaClass.classLoader.getResourceAsStream("jetbrains/youtrack/application/youtrack.svg")
                return DataURI("image/svg+xml", resource).getDataURI()
            } catch (e: Exception) {
                KLogging().logger.warn("Can't fetch an icon for YouTrack Ring service", e)
            }

            return null
        }

    companion object {
        const val VENDOR = "JetBrains"

        /**
         * The version and build are joined with a dot, and the value is computed once, when the
         * companion is first initialised.
         */
        val VERSION: String = centralManager.getAppicationVersion() + '.' + centralManager.getAppicationBuild()
        val RELEASE_DATE: Calendar = applicationReleaseDateManager.getReleaseDateAsCaledar()
    }
}
