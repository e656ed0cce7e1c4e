// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.util;

public interface VoxelShape {
    boolean overlaps(BoundingBox other);
}
