/*
 * Splits a permission map into read-only and writable entries and keeps the two sets of keys
 * disjoint. putWrite moves a key out of the read side, and putRead ignores keys that are already
 * writable.
 */
package jetbrains.youtrack.ring.cache

import com.google.common.base.Function
import com.google.common.collect.Maps

import jetbrains.exodus.core.dataStructures.hash.HashMap

class RwPermissionMap<K,V> {
    private val readOnly = HashMap<K,V>()
    private val writeOnly = HashMap<K,V>()
    val writeMap: Map<K,V> = writeOnly
    /**
     * A live Guava view, not a copy; it looks a key up in readOnly first, then writeOnly.
     */
    val readMap: Map<K,V> = union(writeOnly, readOnly)

    fun putRead(key: K, value: V) { if (!writeOnly.containsKey(key)) readOnly[key] = value }

    fun putWrite(key: K, value: V) {
        readOnly.remove(key)
        writeOnly[key] = value
    }

    private fun union(a: Map<K, V>, b: Map<K, V>): Map<K, V> {
        return Maps.asMap(SetView(a.keys, b.keys),
                Function<K, V> { key: K? -> b[key] ?: a[key] })
    }
}
