/*
 * Wraps a PermissionCache and passes every call through to it, except user lookups. Those are
 * answered from a local map keyed by user UUID. On a miss, the map is filled from the wrapped
 * cache's user(uuid, false). A listener registered at construction discards the whole map whenever
 * the wrapped cache recalculates. Callers always receive a clone, never the cached query itself.
 */
package jetbrains.youtrack.ring.cache

import jetbrains.exodus.core.dataStructures.ConcurrentObjectCache
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.permissionCache.PermissionCacheListener
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery

/**
 * Caches user permission queries; the cache is dropped whenever the underlying cache is recalculated.
 */
class HubPermissionQueryCache(private val hubLibraryCache: PermissionCache) : PermissionCache by hubLibraryCache {
    /**
     * Volatile because the listener swaps in a new map from whichever thread recalculates, and
     * user lookups must see the new instance.
     */
    @Volatile
    private var queryCache: ConcurrentObjectCache<String, PermissionQuery> = ConcurrentObjectCache<String, PermissionQuery>(1024)

    override fun user(userUUID: String): PermissionQuery =
            queryCache.tryKey(userUUID)
                    ?.clone()
                    ?: hubLibraryCache.user(userUUID, false).let {
                        queryCache.cacheObject(userUUID, it)
                        it.clone()
                    }

    init {
        hubLibraryCache.addListener(object : PermissionCacheListener {
            override fun cacheCalculated(permissionCache: PermissionCache) {
                queryCache = ConcurrentObjectCache<String, PermissionQuery>(1024)
            }
        })
    }
}
