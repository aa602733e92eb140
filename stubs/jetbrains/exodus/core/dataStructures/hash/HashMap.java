// Stand-in for the persistence library's hash map: a plain java.util.HashMap.
package jetbrains.exodus.core.dataStructures.hash;

public class HashMap<K, V> extends java.util.HashMap<K, V> {
    public HashMap() {
    }

    public HashMap(int capacity) {
        super(capacity);
    }
}
