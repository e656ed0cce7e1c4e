// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player places a block. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {

    private final Player player;
    private boolean cancelled;

    /**
     * Unlike Bukkit, this stub keeps no replaced state, block placed against, item in hand or
     * build flag.
     */
    public BlockPlaceEvent(Block placedBlock, Player player) {
        super(placedBlock);
        this.player = player;
    }

    public Block getBlockPlaced() {
        return getBlock();
    }

    public Player getPlayer() {
        return player;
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
