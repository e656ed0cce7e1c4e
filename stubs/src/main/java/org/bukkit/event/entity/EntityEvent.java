// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** Base of events about one entity. */
public abstract class EntityEvent extends Event {

    protected Entity entity;

    public EntityEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
