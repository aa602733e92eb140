@file:JvmName("PermissionsCacheDataKt")

package jetbrains.youtrack.ring.cache

import jetbrains.charisma.ring.ringDataStore
import jetbrains.youtrack.core.persistent.user.XdUser

/**
 * Hub id if stored, else login; a null user maps to the empty string.
 */
val XdUser?.userKey: String
    get() = if (this != null) ringDataStore.getUserRingId(this) ?: login else ""
