// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.entity;

/** A lightning strike. */
public interface LightningStrike extends Entity {
}
