// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.entity;

/** A thrown ender pearl. */
public interface EnderPearl extends ThrowableProjectile {
}
