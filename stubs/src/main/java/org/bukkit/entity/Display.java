// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.entity;

/** An entity that only displays something. */
public interface Display extends Entity {
}
