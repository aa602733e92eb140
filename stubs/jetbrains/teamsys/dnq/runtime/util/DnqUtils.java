// Stand-in for the persistence library's store access and legacy persistent-class lookup.
package jetbrains.teamsys.dnq.runtime.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import kotlinx.dnq.XdModel;

public class DnqUtils {
    private static final Map<String, Object> persistentClasses = new ConcurrentHashMap<>();

    public static TransientEntityStore getTransientStore() {
        return XdModel.getStore();
    }

    public static Entity cast(Entity entity, String entityType) {
        return entity;
    }

    /** The legacy persistent class of the type: jetbrains.youtrack.core.persistent.<type>Impl (object or no-arg class). */
    public static Object getPersistentClassInstance(Entity entity, String entityType) {
        return persistentClasses.computeIfAbsent(entityType, type -> {
            try {
                Class<?> c = Class.forName("jetbrains.youtrack.core.persistent." + type + "Impl");
                try {
                    return c.getField("INSTANCE").get(null);
                } catch (NoSuchFieldException e) {
                    return c.getDeclaredConstructor().newInstance();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No persistent class for entity type " + type, e);
            }
        });
    }
}
