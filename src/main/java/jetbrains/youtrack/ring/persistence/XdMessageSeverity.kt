/*
 * Defines the persistent enum of message severities, INFO, WARNING and ERROR, that export messages
 * link to.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.xdStringProp

class XdMessageSeverity(entity: Entity) : XdEnumEntity(entity) {
    /**
     * Optional string stored on each severity entity; the three enum fields leave it unset.
     */
    var type: String? by xdStringProp()

    companion object : XdEnumEntityType<XdMessageSeverity>("MessageSeverity", LegacyStoreContainer) {
        val INFO by enumField {  }
        val WARNING by enumField {  }
        val ERROR by enumField {  }
    }
}
