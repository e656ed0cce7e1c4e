// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player starts or stops flying. */
public class PlayerToggleFlightEvent extends PlayerEvent implements Cancellable {

    private final boolean flying;
    private boolean cancelled;

    public PlayerToggleFlightEvent(Player who, boolean flying) {
        super(who);
        this.flying = flying;
    }

    public boolean isFlying() {
        return flying;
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
