// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.entity;

/** An end crystal. */
public interface EnderCrystal extends Entity {
}
