// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player right-clicks an entity. */
public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {

    private final Entity clickedEntity;
    private boolean cancelled;

    /**
     * Unlike Bukkit, this stub records no hand, so it has no getHand.
     */
    public PlayerInteractEntityEvent(Player who, Entity clickedEntity) {
        super(who);
        this.clickedEntity = clickedEntity;
    }

    public Entity getRightClicked() {
        return clickedEntity;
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
