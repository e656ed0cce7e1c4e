// Stand-in of the Paper/WorldEdit API, written for this project.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** A spectator starts spectating an entity. */
public class PlayerStartSpectatingEntityEvent extends PlayerEvent implements Cancellable {

    private boolean cancelled;

    public PlayerStartSpectatingEntityEvent(Player player) {
        super(player);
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
