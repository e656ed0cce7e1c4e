// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

/** A firework rocket in flight. */
public interface Firework extends Projectile {

    FireworkMeta getFireworkMeta();

    void setFireworkMeta(FireworkMeta meta);

    LivingEntity getAttachedTo();
}
