// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.entity;

/** An entity hanging on a block (painting, item frame). */
public interface Hanging extends Entity {
}
