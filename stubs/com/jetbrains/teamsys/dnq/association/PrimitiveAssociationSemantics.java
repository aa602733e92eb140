// Stand-in for the persistence library's raw property access (the same storage as the typed delegates).
package com.jetbrains.teamsys.dnq.association;

import org.apache.commons.codec.digest.DigestUtils;

import jetbrains.exodus.entitystore.Entity;

public class PrimitiveAssociationSemantics {
    public static <T> T get(Entity e, String propertyName, Class<? extends T> propertyType) {
        return get(e, propertyName, propertyType, null);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Entity e, String propertyName, Class<? extends T> propertyType, T nullValue) {
        Object value = e == null ? null : e.getProperty(propertyName);
        return value == null ? nullValue : (T) value;
    }

    public static void set(Entity e, String propertyName, Comparable<?> value, Class<?> propertyType) {
        e.setProperty(propertyName, value);
    }

    public static void set(Entity e, String propertyName, Comparable<?> value) {
        e.setProperty(propertyName, value);
    }

    /** Stores a one-way (SHA-256) hash of the value. */
    public static void setHashed(Entity e, String propertyName, String value) {
        e.setProperty(propertyName, value == null ? null : DigestUtils.sha256Hex(value));
    }
}
