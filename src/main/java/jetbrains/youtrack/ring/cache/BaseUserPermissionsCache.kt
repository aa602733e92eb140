package jetbrains.youtrack.ring.cache

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.persistent.getCachedValue
import jetbrains.youtrack.core.persistent.issue.XdProject

/**
 * Cached per entity id; the result must be non-null or the call throws.
 */
internal fun XdProjectCustomField.getReadPermissionName(): String {
    val cacheKey = "XdProjectCustomField[" + this.entityId + "].readPermissionName"
    return getCachedValue(cacheKey, { this.readPermissionName })!!
}

internal fun XdProjectCustomField.getWritePermissionName(): String {
    val cacheKey = "XdProjectCustomField[" + this.entityId + "].writePermissionName"
    return getCachedValue(cacheKey, { this.writePermissionName })!!
}

/**
 * Same caching as the permission names; a null project throws instead of being returned.
 */
internal fun XdProjectCustomField.getProject(): XdProject {
    val cacheKey = "XdProjectCustomField[" + this.entityId + "].project"
    return getCachedValue(cacheKey, { this.project })!!
}
