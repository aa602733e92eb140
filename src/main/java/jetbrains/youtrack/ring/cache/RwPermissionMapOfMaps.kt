/*
 * Keeps, per key, separate read and write mappings of values, creating each key's RwPermissionMap
 * lazily on its first put. Lookups for a key that was never put return empty maps, not null.
 */
package jetbrains.youtrack.ring.cache

import jetbrains.exodus.core.dataStructures.hash.HashMap

/**
 * This class isn't synchronized:
 * it's expected to be used in single thread only.
 */
internal class RwPermissionMapOfMaps<K, V, T> {

    private val store = HashMap<K, RwPermissionMap<V, T>>()

    fun putReadValue(key: K, value: V, valueMapping: T) {
        store.getOrPut(key) { RwPermissionMap() }.putRead(value, valueMapping)
    }

    fun putWriteValue(key: K, value: V, valueMapping: T) {
        store.getOrPut(key) { RwPermissionMap() }.putWrite(value, valueMapping)
    }

    fun getReadMap(key: K): Map<V, T> = store[key]?.readMap ?: emptyMap()

    fun getWriteMap(key: K): Map<V, T> = store[key]?.writeMap ?: emptyMap()
}
