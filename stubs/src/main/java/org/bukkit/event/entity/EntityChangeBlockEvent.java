// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity changes a block (e.g. an enderman or falling block). */
public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {

    private final Block block;
    private boolean cancelled;

    public EntityChangeBlockEvent(Entity entity, Block block) {
        super(entity);
        this.block = block;
    }

    public Block getBlock() {
        return block;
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
