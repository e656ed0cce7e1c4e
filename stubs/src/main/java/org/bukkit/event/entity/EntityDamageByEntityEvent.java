// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** An entity is damaged by another entity. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
