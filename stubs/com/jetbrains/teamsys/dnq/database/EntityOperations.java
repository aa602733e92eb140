// Stand-in for the persistence library's entity comparison (a removed entity equals null).
package com.jetbrains.teamsys.dnq.database;

import java.util.Objects;

import jetbrains.exodus.entitystore.Entity;

public class EntityOperations {
    public static boolean equals(Object a, Object b) {
        return Objects.equals(live(a), live(b));
    }

    private static Object live(Object o) {
        return o instanceof Entity && ((Entity) o).isRemoved() ? null : o;
    }
}
