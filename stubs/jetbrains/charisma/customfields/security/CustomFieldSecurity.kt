// Stand-in for the host's custom field security interfaces (implemented by the module's permission cache).
package jetbrains.charisma.customfields.security

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Security
import kotlinx.dnq.query.XdQuery

interface XdCustomFieldSecurity {
    fun getPermittedProjectCustomFields(user: XdUser, access: Security.CustomFieldsAccess): XdQuery<XdProjectCustomField>
    fun getPermittedProjectCustomFieldSet(user: Entity, access: Security.CustomFieldsAccess): Set<Entity>
    fun getPermittedCustomFieldPrototypes(user: XdUser, access: Security.CustomFieldsAccess): XdQuery<XdCustomFieldPrototype>
    fun getPermittedProjectCustomFields(user: XdUser, bundleId: EntityId, access: Security.CustomFieldsAccess): XdQuery<XdProjectCustomField>
    fun getPermittedCustomFieldPrototypes(user: XdUser, bundle: XdBundle<*>, access: Security.CustomFieldsAccess): XdQuery<XdCustomFieldPrototype>
    fun getPermittedAllUsersBundleProjectCustomFields(user: XdUser): Set<XdProjectCustomField>
    fun getProjectsToReadOperations(user: XdUser, prototype: XdCustomFieldPrototype): Map<XdProject, Operation>
    fun getProjectsToWriteOperations(user: XdUser, prototype: XdCustomFieldPrototype): Map<XdProject, Operation>
    fun getPermittedProjectCustomFields(user: XdUser, access: Security.CustomFieldsAccess, prototype: XdCustomFieldPrototype): XdQuery<XdProjectCustomField>
}

interface HubCustomFieldsSecurity : XdCustomFieldSecurity
