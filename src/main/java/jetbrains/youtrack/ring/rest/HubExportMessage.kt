/*
 * Exposes one stored export log entry as a REST bean. timestamp and message come from field
 * delegates, while error and hasQuickFix are computed from the backing XdExportMessage.
 * quickFixApplied reads from and writes through that entity, and canAccess and canUpdate tie
 * reading and writing to the admin permissions.
 */
package jetbrains.youtrack.ring.rest

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.ring.persistence.XdExportMessage
import kotlin.reflect.KProperty

open class HubExportMessage : DatabaseEntity(), Secured {

    override val xdEntity by entityDelegate<XdExportMessage>()

    val timestamp by long()

    val message by string()

    val error by readOnlyDelegate { xdEntity.isError }

    val hasQuickFix by readOnlyDelegate { xdEntity.quickfix != null }

    /**
     * The applied state is read from the stored message: it is true when the text contains the
     * "(quickfix applied)" marker.
     */
    open var quickFixApplied by object : PropertyDelegate<Boolean>(PropertyMetaData("quickFixApplied", null)) {
        override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>) =
                xdEntity.message.contains("(quickfix applied)")

        // The assigned value is ignored; any assignment calls applyQuickFix on the entity.
        override fun setValue(thisRef: DatabaseEntity, property: KProperty<*>, value: Boolean) {
            xdEntity.applyQuickFix()
        }
    }

    override fun canAccess() = loggedInUser.hasPermission(Permission.ADMIN_READ_APP)

    override fun canUpdate() = loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)

    /**
     * An update from a client applies the quick fix, whatever fields the incoming entity carries.
     */
    override fun updateFrom(that: Entity) {
        xdEntity.applyQuickFix()
    }
}
