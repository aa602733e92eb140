package jetbrains.youtrack.ring.cache

import jetbrains.exodus.core.dataStructures.hash.HashMap

/**
 * This class isn't synchronized:
 * it's expected to be used in single thread only.
 */
internal class RwPermissionMapOfSets<K, V> {

    private val store = HashMap<K, RwPermissionSet<V>>()

    /**
     * The per-key set is created lazily on the first put for that key.
     */
    fun putReadValue(key: K, value: V) {
        store.getOrPut(key) { RwPermissionSet() }.addRead(value)
    }

    fun putWriteValue(key: K, value: V) {
        store.getOrPut(key) { RwPermissionSet() }.addWrite(value)
    }

    /**
     * An unknown key yields an empty set rather than null.
     */
    fun getReadSet(key: K): Set<V> = store[key]?.readSet ?: emptySet()

    fun getWriteSet(key: K): Set<V> = store[key]?.writeSet ?: emptySet()
}
