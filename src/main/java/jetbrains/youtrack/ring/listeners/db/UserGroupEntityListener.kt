/*
 * Mirrors the local group lifecycle in Hub through the group adapter, with a DTO builder chosen
 * per event. Creation and removal use the export builder. Edits use an update builder that holds
 * the old group. Only name, description and icon count as changes worth sending.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.icon
import jetbrains.youtrack.ring.export.dto.ExportGroupHubDtoBuilder
import jetbrains.youtrack.ring.export.dto.UpdateGroupHubDtoBuilder
import jetbrains.youtrack.ring.export.hubAdapterFactory

import kotlinx.dnq.util.hasChanges

/**
 * Mirrors local groups in Hub; membership changes go through UserEntityListener.
 */
class UserGroupEntityListener : HubReplicatingXdEntityAdapter<XdUserGroup>() {

    override fun added(added: XdUserGroup) {
        hubAdapterFactory.getGroupAdapter(ExportGroupHubDtoBuilder()).export(added)
    }

    override fun updated(old: XdUserGroup, current: XdUserGroup) {
        // Unlike the other two events, the builder here is made from old, so the previous group
        // state reaches the adapter along with current.
        hubAdapterFactory.getGroupAdapter(UpdateGroupHubDtoBuilder(old)).update(current)
    }

    override fun removed(removed: XdUserGroup) {
        hubAdapterFactory.getGroupAdapter(ExportGroupHubDtoBuilder()).remove(removed)
    }

    override fun areChangesInterestingForHub(old: XdUserGroup, current: XdUserGroup): Boolean {
        return old.hasChanges(XdUserGroup::name)
            || old.hasChanges(XdUserGroup::description)
            || old.hasChanges(XdUserGroup::icon)
    }
}
