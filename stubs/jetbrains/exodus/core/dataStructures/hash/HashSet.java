// Stand-in for the persistence library's hash set: a plain java.util.HashSet.
package jetbrains.exodus.core.dataStructures.hash;

import java.util.Collection;

public class HashSet<E> extends java.util.HashSet<E> {
    public HashSet() {
    }

    public HashSet(Collection<? extends E> c) {
        super(c);
    }
}
