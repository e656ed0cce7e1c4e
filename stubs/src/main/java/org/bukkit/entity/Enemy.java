// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.entity;

/** A hostile creature. */
public interface Enemy extends LivingEntity {
}
