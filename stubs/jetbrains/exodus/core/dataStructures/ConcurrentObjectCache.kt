// Stand-in for the persistence library's thread-safe bounded cache (least recently used entries go first).
package jetbrains.exodus.core.dataStructures

class ConcurrentObjectCache<K, V>(private val size: Int) {
    private val map = object : LinkedHashMap<K, V>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>) = this.size > this@ConcurrentObjectCache.size
    }

    fun tryKey(key: K): V? = synchronized(map) { map[key] }

    fun cacheObject(key: K, value: V): V? = synchronized(map) { map.put(key, value) }
}
