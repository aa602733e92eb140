// Stand-in for the persistence library's raw entity: typed properties and named links.
package jetbrains.exodus.entitystore;

public interface Entity {
    EntityId getId();

    String getType();

    String toIdString();

    boolean isRemoved();

    boolean delete();

    Comparable<?> getProperty(String name);

    /** A null value deletes the property. */
    boolean setProperty(String name, Comparable<?> value);

    Entity getLink(String name);

    Iterable<Entity> getLinks(String name);

    /** Replaces every target of the link; null clears it. */
    boolean setLink(String name, Entity target);

    boolean addLink(String name, Entity target);

    boolean deleteLink(String name, Entity target);
}
