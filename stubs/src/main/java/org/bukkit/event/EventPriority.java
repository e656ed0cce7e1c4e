// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event;

/** Handler order: LOWEST runs first, MONITOR last. */
public enum EventPriority {
    LOWEST, NORMAL, HIGH, HIGHEST, MONITOR
}
