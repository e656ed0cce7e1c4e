// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.hanging;

import org.bukkit.block.Block;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player places a hanging entity on a block. */
public class HangingPlaceEvent extends HangingEvent implements Cancellable {

    private final Player player;
    private final Block block;
    private boolean cancelled;

    public HangingPlaceEvent(Hanging hanging, Player player, Block block) {
        super(hanging);
        this.player = player;
        this.block = block;
    }

    public Player getPlayer() {
        return player;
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
