// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;

/** A player's food level is about to change. */
public class FoodLevelChangeEvent extends EntityEvent implements Cancellable {

    private boolean cancelled;

    public FoodLevelChangeEvent(HumanEntity what) {
        super(what);
    }

    @Override
    public HumanEntity getEntity() {
        return (HumanEntity) entity;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
