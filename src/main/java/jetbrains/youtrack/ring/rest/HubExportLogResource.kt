/*
 * Serves the Hub export log as JSON under admin/hub/exportLog. It extends the generic Xodus
 * sequence resource, and a SimpleTypeMapping wraps each stored XdExportMessage as a
 * HubExportMessage bean. Listing requires ADMIN_READ_APP and updating requires ADMIN_UPDATE_APP.
 */
package jetbrains.youtrack.ring.rest

import javax.ws.rs.Path
import javax.ws.rs.Produces

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.defaultSecurityFilter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.mapping.SimpleTypeMapping
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.ring.persistence.XdExportMessage

import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.take

import org.springframework.stereotype.Component

@Component
@Path("admin/hub/exportLog")
@Produces("application/json")
class HubExportLogResource :
        XodusRootEntitySequenceResource<HubExportMessage, XdExportMessage>(
                gapStoreProvider,
                SimpleTypeMapping(XdExportMessage, HubExportMessage::class.java),
                defaultSecurityFilter) {

    override fun getAll(): Sequence<DatabaseEntity> = run {
        // The permission is checked before the query runs, so a user without it receives no
        // entries.
        assertAccess(loggedInUser.hasPermission(Permission.ADMIN_READ_APP))
        // Sorting by timestamp with asc set to false puts the newest first. take(50) then limits
        // the result to the 50 latest messages, even if more are stored.
        XdExportMessage.all().sortedBy(XdExportMessage::timestamp, false)
                .take(50).entityIterable.asSequence().map {
            typeMapping.wrap(it)
        }

    }

    override fun assertUpdateAccess() {
        assertAccess(loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP))
    }
}
