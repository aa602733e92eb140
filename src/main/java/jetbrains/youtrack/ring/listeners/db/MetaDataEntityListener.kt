/*
 * Sends application metadata entities to Hub: new ones are exported and updated ones are pushed
 * through the metadata config adapter, while removals are ignored.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.sync.youtrackService
import kotlinx.dnq.toXd
import kotlinx.dnq.util.hasChanges

class MetaDataEntityListener : HubReplicatingEntityAdapter<Entity>() {
    override fun areChangesInterestingForHub(old: Entity, current: Entity) = true

    override fun added(added: Entity) { hubAdapterFactory.metadataConfigAdapter.export(added.toXd<XdApplicationMetaData>()) }

    override fun updated(old: Entity, current: Entity) {
        hubAdapterFactory.metadataConfigAdapter.update(current.toXd<XdApplicationMetaData>())
        // youtrackService is refreshed only when the license property changed.
        if (old.toXd<XdApplicationMetaData>() hasChanges XdApplicationMetaData::license) {
            youtrackService.update()
        }
    }

    override fun removed(removed: Entity) {}
}
