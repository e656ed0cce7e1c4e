// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.entity;

/** A creature with simple AI. */
public interface Mob extends LivingEntity {

    void setTarget(LivingEntity target);
}
