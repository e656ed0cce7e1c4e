// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A block is destroyed by fire. */
public class BlockBurnEvent extends BlockEvent implements Cancellable {

    private boolean cancelled;

    public BlockBurnEvent(Block block) {
        super(block);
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
