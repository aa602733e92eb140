// Stand-in for the persistence library's raw entity listener: every hook empty by default.
package jetbrains.exodus.entitystore;

public abstract class EntityAdapter<T extends Entity> {
    public void addedSyncBeforeConstraints(T added) {
    }

    public void addedSync(T added) {
    }

    public void updatedSyncBeforeConstraints(T old, T current) {
    }

    public void updatedSync(T old, T current) {
    }

    public void removedSyncBeforeConstraints(T removed) {
    }

    public void removedSync(T removed) {
    }
}
