// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Base of bucket fill and empty events. */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {

    private final Block blockClicked;
    private final BlockFace blockFace;
    private boolean cancelled;

    /**
     * Unlike Bukkit, this stub keeps no bucket type, resulting item stack or hand, so handlers
     * cannot read or replace them.
     */
    public PlayerBucketEvent(Player who, Block blockClicked, BlockFace blockFace) {
        super(who);
        this.blockClicked = blockClicked;
        this.blockFace = blockFace;
    }

    public Block getBlockClicked() {
        return blockClicked;
    }

    public BlockFace getBlockFace() {
        return blockFace;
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
