/*
 * Unit tests for the read/write permission collections, which keep a write half and a read half
 * where a write entry also counts as read and a later read never demotes it. The set, the map, the
 * map of sets and the map of maps are each checked on repeated values, on the order of read and
 * write puts and on unknown keys returning empty results.
 */
package jetbrains.youtrack.ring.cache

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RwPermissionCollectionsTest {

    @Test
    fun `write implies read and read never downgrades write`() {
        val set = RwPermissionSet<String>()
        set.addRead("a")
        set.addWrite("a")
        set.addRead("a")
        set.addRead("b")
        assertEquals(setOf("a"), set.writeSet)
        assertEquals(setOf("a", "b"), set.readSet.toSet())
        // disjoint halves: the view counts each value once
        assertEquals(2, set.readSet.size)
        assertEquals(listOf("a", "b"), set.readSet.toList())
    }

    @Test
    fun `map read view is live and write wins over read`() {
        val map = RwPermissionMap<String, Int>()
        val read = map.readMap
        map.putRead("k", 1)
        map.putWrite("k", 2)
        map.putRead("k", 3)
        map.putRead("r", 4)
        assertEquals(mapOf("k" to 2), map.writeMap)
        // The view taken before any put still shows later entries, and k keeps its write value 2,
        // not the later read value 3.
        assertEquals(mapOf("k" to 2, "r" to 4), read)
    }

    @Test
    fun `map of sets and map of maps keep each key apart`() {
        val sets = RwPermissionMapOfSets<String, Int>()
        sets.putReadValue("x", 1)
        sets.putWriteValue("x", 2)
        sets.putWriteValue("y", 3)
        // Key x has read-only value 1 and write value 2, so its read set holds both while its
        // write set holds only 2.
        assertEquals(setOf(1, 2), sets.getReadSet("x").toSet())
        assertEquals(setOf(2), sets.getWriteSet("x"))
        assertEquals(emptySet<Int>(), sets.getReadSet("unknown"))

        val maps = RwPermissionMapOfMaps<String, String, Int>()
        maps.putReadValue("x", "p", 1)
        maps.putWriteValue("x", "q", 2)
        assertEquals(mapOf("p" to 1, "q" to 2), maps.getReadMap("x"))
        assertEquals(mapOf("q" to 2), maps.getWriteMap("x"))
        assertEquals(emptyMap<String, Int>(), maps.getWriteMap("unknown"))
    }
}
