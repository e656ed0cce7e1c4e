// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** A launched projectile. */
public interface Projectile extends Entity {

    ProjectileSource getShooter();
}
