// Stand-in of the Paper/WorldEdit API, written for this project.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

/** A gliding player boosts with a firework rocket. */
public class PlayerElytraBoostEvent extends PlayerEvent implements Cancellable {

    /**
     * Unlike Paper's event, this stub has no shouldConsume setting for whether the rocket is used
     * up.
     */
    private final ItemStack itemStack;
    private final Firework firework;
    private boolean cancelled;

    public PlayerElytraBoostEvent(Player player, ItemStack itemStack, Firework firework) {
        super(player);
        this.itemStack = itemStack;
        this.firework = firework;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public Firework getFirework() {
        return firework;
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
