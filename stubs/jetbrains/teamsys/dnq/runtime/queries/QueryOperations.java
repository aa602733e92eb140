// Stand-in for the persistence library's untyped queries over the current store.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.NodeBase;
import kotlinx.dnq.XdModel;

public class QueryOperations {
    /** A null instance means every entity of the type; otherwise only the given entities. */
    public static Iterable<Entity> query(Iterable<Entity> instance, String entityType, NodeBase tree) {
        List<Entity> source;
        if (instance == null) {
            source = XdModel.getStore().entitiesOfType(entityType);
        } else {
            source = new ArrayList<>();
            for (Entity e : instance) {
                if (!e.isRemoved()) source.add(e);
            }
        }
        return tree.select(source);
    }

    public static Iterable<Entity> query(String entityType, NodeBase tree) {
        return query(null, entityType, tree);
    }

    public static Entity getFirst(Iterable<Entity> it) {
        Iterator<Entity> i = it.iterator();
        return i.hasNext() ? i.next() : null;
    }

    public static Iterable<Entity> empty(String entityType) {
        return Collections.emptyList();
    }

    public static Iterable<Entity> queryGetAll(String entityType) {
        return XdModel.getStore().entitiesOfType(entityType);
    }
}
