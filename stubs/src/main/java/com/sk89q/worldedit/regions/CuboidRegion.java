// Stand-in of the Paper/WorldEdit API, written for this project.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;

public final class CuboidRegion implements Region {

    /**
     * Only the sorted corners are kept; WorldEdit's CuboidRegion also keeps pos1 and pos2 as
     * given.
     */
    private final BlockVector3 minimum;
    private final BlockVector3 maximum;

    public CuboidRegion(BlockVector3 pos1, BlockVector3 pos2) {
        this.minimum = BlockVector3.at(Math.min(pos1.x(), pos2.x()), Math.min(pos1.y(), pos2.y()), Math.min(pos1.z(), pos2.z()));
        this.maximum = BlockVector3.at(Math.max(pos1.x(), pos2.x()), Math.max(pos1.y(), pos2.y()), Math.max(pos1.z(), pos2.z()));
    }

    @Override
    public BlockVector3 getMinimumPoint() {
        return minimum;
    }

    @Override
    public BlockVector3 getMaximumPoint() {
        return maximum;
    }
}
