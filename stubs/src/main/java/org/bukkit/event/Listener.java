// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods are registered. */
public interface Listener {
}
