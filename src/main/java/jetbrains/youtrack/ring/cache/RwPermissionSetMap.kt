/*
 * Keeps, per key, an RwPermissionSet with separate read and write values, created on first put;
 * lookups for an unknown key return an empty set and add no entry.
 */
package jetbrains.youtrack.ring.cache

import jetbrains.exodus.core.dataStructures.hash.HashMap

class RwPermissionSetMap<K, V : Any> {
    private val store: MutableMap<K, RwPermissionSet<V>> = HashMap()

    fun putReadValue(key: K, value: V) {
        store.getOrPut(key) { RwPermissionSet() }.addRead(value)
    }

    fun putWriteValue(key: K, value: V) {
        store.getOrPut(key) { RwPermissionSet() }.addWrite(value)
    }

    /**
     * Returns the entry's own set, not a copy, whenever the key exists.
     */
    fun getReadSet(key: K): Set<V> {
        return store[key]?.readSet ?: emptySet()
    }

    fun getWriteSet(key: K): Set<V> {
        return store[key]?.writeSet ?: emptySet()
    }

}
