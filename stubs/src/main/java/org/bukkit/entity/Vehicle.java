// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.entity;

/** An entity that carries passengers (boat, minecart). */
public interface Vehicle extends Entity {
}
