/*
 * Keeps one instance of each of seven database listeners and attaches or detaches them as a group.
 * installEntityListeners registers the metadata listener with the events multiplexer under the
 * "ApplicationMetaData" key, and the other six as local listeners on their entity types. stop,
 * inherited from the application lifecycle adapter, removes the same field instances in the same
 * order. Removal works only because both methods pass the very objects held in these fields.
 */
package jetbrains.youtrack.ring.listeners

import jetbrains.charisma.main.addLocalListener
import jetbrains.charisma.main.eventsMultiplexerProxy
import jetbrains.charisma.main.removeLocalListener
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectPin
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.ring.listeners.db.MetaDataEntityListener
import jetbrains.youtrack.ring.listeners.db.NotificationsConfigEntityListener
import jetbrains.youtrack.ring.listeners.db.ProjectEntityListener
import jetbrains.youtrack.ring.listeners.db.ProjectPinEntityListener
import jetbrains.youtrack.ring.listeners.db.UserEntityListener
import jetbrains.youtrack.ring.listeners.db.UserGroupEntityListener
import jetbrains.youtrack.ring.listeners.db.UserProfileEntityListener

import org.springframework.stereotype.Component

@Component
@LocalScoped
/**
 * Registers db listeners and unregisters them on stop.
 */
class DbListenersInstaller : AppLifecycleListenerAdapter() {

    /**
     * Each listener is a val created once per installer. Every install and stop therefore works
     * with the same objects, which lets the remove calls match the earlier add calls.
     */
    private val metadataListener: MetaDataEntityListener = MetaDataEntityListener()
    private val userGroupListener: UserGroupEntityListener = UserGroupEntityListener()
    private val notificationsConfigListener : NotificationsConfigEntityListener = NotificationsConfigEntityListener()
    private val projectEntityListener : ProjectEntityListener = ProjectEntityListener()
    private val userEntityListener : UserEntityListener = UserEntityListener()
    private val userProfileListener : UserProfileEntityListener = UserProfileEntityListener()
    private val projectPinListener : ProjectPinEntityListener = ProjectPinEntityListener()


    fun installEntityListeners() {
        // The metadata listener goes through the events multiplexer by key rather than onto an
        // entity type. stop must use the identical "ApplicationMetaData" key to detach it.
        eventsMultiplexerProxy.addListener("ApplicationMetaData", metadataListener)
        // The remaining six are local listeners bound to one entity type each, for example user
        // groups to UserGroupEntityListener.
        XdUserGroup.addLocalListener(userGroupListener)
        XdNotificationsConfig.addLocalListener(notificationsConfigListener)
        XdProject.addLocalListener(projectEntityListener)
        XdUser.addLocalListener(userEntityListener)
        XdUserProfile.addLocalListener(userProfileListener)
        XdProjectPin.addLocalListener(projectPinListener)
    }


    /**
     * Mirrors installEntityListeners call for call. A listener added there but left out here would
     * stay attached after stop.
     */
    override fun stop() {
        eventsMultiplexerProxy.removeListener("ApplicationMetaData", metadataListener)
        XdUserGroup.removeLocalListener(userGroupListener)
        XdNotificationsConfig.removeLocalListener(notificationsConfigListener)
        XdProject.removeLocalListener(projectEntityListener)
        XdUser.removeLocalListener(userEntityListener)
        XdUserProfile.removeLocalListener(userProfileListener)
        XdProjectPin.removeLocalListener(projectPinListener)
    }
}
