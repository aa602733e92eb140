/*
 * Records values granted read or write permission; write overrides read, so readSet shows write
 * values plus read-only ones.
 */
package jetbrains.youtrack.ring.cache

import jetbrains.exodus.core.dataStructures.hash.HashSet

internal class RwPermissionSet<V> {
    private val readOnly: MutableSet<V> = HashSet()
    private val writeOnly: MutableSet<V> = HashSet()
    val writeSet: Set<V> = writeOnly
    val readSet: Set<V> = SetView(writeOnly, readOnly)

    fun addRead(value: V) {
        // Keeps readOnly disjoint from writeOnly.
        if (!writeOnly.contains(value)) {
            readOnly.add(value)
        }
    }

    fun addWrite(value: V) {
        writeOnly.add(value)
        readOnly.remove(value)
    }
}
