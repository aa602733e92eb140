// Stand-in for the persistence library's raw link reads.
package com.jetbrains.teamsys.dnq.association;

import java.util.Collections;

import jetbrains.exodus.entitystore.Entity;

public class AssociationSemantics {
    public static Iterable<Entity> getToMany(Entity entity, String linkName) {
        return entity == null ? Collections.emptyList() : entity.getLinks(linkName);
    }

    public static Entity getToOne(Entity entity, String linkName) {
        return entity == null ? null : entity.getLink(linkName);
    }
}
