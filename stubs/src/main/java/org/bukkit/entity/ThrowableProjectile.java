// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.entity;

/** A projectile thrown by hand. */
public interface ThrowableProjectile extends Projectile {
}
