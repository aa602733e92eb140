/*
 * Copies Hub ids into each entity's hubUuid property. Users take it from ringUserId on their
 * linked ringData entity, and groups take it from their own ringGroupId property. The old link or
 * property is cleared as it goes. Users are processed in batches of 250 and groups in batches of
 * 50, logged with the given progress messages. Then the RingUserData entity type is dropped and
 * changes are flushed before marking applied.
 */
package jetbrains.youtrack.ring.refactoring

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.ring.hubUuid
import org.springframework.stereotype.Component

@Component
class RefactoringMigrateFromRingUserData : XdRefactoring() {
    override fun apply(meta: XdApplicationMetaData) {
        XdUser.all().processInBatches(
            "Migrated %d user mappings from RingUserData",
            250
        ) { user ->
            val ringData = AssociationSemantics.getToOne(user.entity, "ringData")
            user.hubUuid = PrimitiveAssociationSemantics.get(ringData, "ringUserId", String::class.java, null)
            // The link is cleared so no user still points at RingUserData once that type is
            // deleted below.
            DirectedAssociationSemantics.setToOne(user.entity, "ringData", null)
        }

        XdUserGroup.all().processInBatches(
            "Migrated %d user group mappings to a new id format",
            50
        ) { userGroup ->
            userGroup.hubUuid = PrimitiveAssociationSemantics.get(userGroup.entity, "ringGroupId", String::class.java, null)
            PrimitiveAssociationSemantics.set(userGroup.entity, "ringGroupId", null)
        }

        // Must follow the user pass, which still reads ringData from each user.
        transientEntityStore.deleteEntityTypeRefactoring("RingUserData")
        flush()

        markApplied()
    }
}
