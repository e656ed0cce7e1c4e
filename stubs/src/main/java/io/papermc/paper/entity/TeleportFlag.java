// Stand-in of the Paper/WorldEdit API, written for this project.
package io.papermc.paper.entity;

/** A flag that changes how an entity is teleported. */
public interface TeleportFlag {

    /** What the entity keeps across the teleport. */
    enum EntityState implements TeleportFlag {
        RETAIN_PASSENGERS
    }
}
