// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity takes damage. */
public class EntityDamageEvent extends EntityEvent implements Cancellable {

    private final DamageCause cause;
    /**
     * This stub has no setDamage, unlike Bukkit, where handlers can change the damage.
     */
    private final double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() {
        return cause;
    }

    public double getDamage() {
        return damage;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public enum DamageCause {
        /**
         * Only four of Bukkit's damage causes exist in this stub.
         */
        ENTITY_ATTACK, FALL, ENTITY_EXPLOSION, WORLD_BORDER
    }
}
