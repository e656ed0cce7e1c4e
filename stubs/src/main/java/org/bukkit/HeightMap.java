// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit;

public enum HeightMap {
    MOTION_BLOCKING_NO_LEAVES,
    WORLD_SURFACE
}
