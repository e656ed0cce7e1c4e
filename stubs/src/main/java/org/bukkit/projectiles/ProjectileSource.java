// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.projectiles;

/** Something that can launch a projectile. */
public interface ProjectileSource {
}
