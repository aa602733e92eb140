// Stand-in for the persistence library's raw link writes (the opposite end is kept when the link is known).
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.database.EntityModel;
import jetbrains.exodus.database.LinkMeta;
import jetbrains.exodus.entitystore.Entity;

public class DirectedAssociationSemantics {
    private static LinkMeta meta(Entity source, String linkName, boolean single) {
        LinkMeta meta = EntityModel.INSTANCE.link(source.getType(), linkName);
        return meta != null ? meta : new LinkMeta(source.getType(), linkName, single, null, false,
                kotlinx.dnq.link.OnDeletePolicy.FAIL, kotlinx.dnq.link.OnDeletePolicy.CLEAR);
    }

    public static void createToMany(Entity source, String linkName, Entity target) {
        EntityModel.INSTANCE.link(source, meta(source, linkName, false), target);
    }

    public static void removeToMany(Entity source, String linkName, Entity target) {
        EntityModel.INSTANCE.unlink(source, meta(source, linkName, false), target);
    }

    public static void setToOne(Entity source, String linkName, Entity target) {
        EntityModel.INSTANCE.link(source, meta(source, linkName, true), target);
    }
}
