/*
 * Adds READ_HIDDEN_STUFF to each role that already holds ADMIN_READ_APP or ADMIN_UPDATE_APP, in
 * one pass over all roles. It only adds links and never removes any, and it marks itself applied
 * after the pass.
 */
package jetbrains.youtrack.ring.refactoring

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.youtrack.core.security.deprecated.PermissionImpl
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

/**
 * This refactoring adds READ_HIDDEN_STUFF permission to all the roles with ADMIN_READ_APP or ADMIN_UPDATE_APP
 */
@Component
class RefactoringAddReadHiddenStuff : XdRefactoring() {
    override val name = "Add a dedicated permission to read hidden issues, comments and attachments"

    override fun apply(meta: XdApplicationMetaData) {
        XdRole.all().asSequence().forEach {
            val permissions = AssociationSemantics.getToMany(it.entity, "permissions")
            // A role holding both admin permissions still gets a single createToMany call, since
            // the two checks are joined by or.
            if (permissions.contains(PermissionImpl.ADMIN_READ_APP.get()) ||
                permissions.contains(PermissionImpl.ADMIN_UPDATE_APP.get())) {
                DirectedAssociationSemantics.createToMany(it.entity, "permissions", PermissionImpl.READ_HIDDEN_STUFF.get())
            }
        }

        markApplied()
    }
}
