/*
 * Presents two sets as one read-only union without copying them: lookups, iteration and streams
 * consult set1 first, then set2.
 */
package jetbrains.youtrack.ring.cache

import com.google.common.collect.AbstractIterator
import com.google.common.collect.UnmodifiableIterator
import java.util.stream.Stream
import kotlin.collections.AbstractSet

internal class SetView<E>(val set1: Set<E>, val set2: Set<E>) : AbstractSet<E>() {
    /**
     * Sums both sizes, so a value in both sets is counted twice; RwPermissionSet keeps its two
     * sets disjoint, which makes this exact there.
     */
    override val size: Int
        get() = set1.size + set2.size

    override fun contains(element: E): Boolean {
        return set1.contains(element) || set2.contains(element)
    }

    override fun iterator(): UnmodifiableIterator<E> = object : AbstractIterator<E>() {
        val itr1 = set1.iterator()
        val itr2 = set2.iterator()

        // Drains itr1 before itr2; endOfData ends iteration.
        override fun computeNext(): E? {
            if (itr1.hasNext()) {
                return itr1.next()
            } else if (itr2.hasNext()) {
                return itr2.next()
            }
            return endOfData()
        }
    }

    override fun stream(): Stream<E> = Stream.concat(set1.stream(), set2.stream())

    override fun parallelStream(): Stream<E> = stream().parallel()
}
