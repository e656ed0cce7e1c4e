// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.entity;

/** Displays a block. */
public interface BlockDisplay extends Display {
}
