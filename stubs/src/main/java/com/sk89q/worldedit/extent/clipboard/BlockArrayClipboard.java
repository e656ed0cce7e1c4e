// Stand-in of the Paper/WorldEdit API, written for this project.
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;

/**
 * Holds the blocks of a region as palette indices, index = x + z * width + y * width * length
 * relative to the region minimum.
 */
public final class BlockArrayClipboard implements Clipboard {

    private final Region region;
    private final BlockVector3 origin;
    private final String[] palette;
    private final int[] blocks;

    public BlockArrayClipboard(Region region, BlockVector3 origin, String[] palette, int[] blocks) {
        this.region = region;
        this.origin = origin;
        this.palette = palette;
        this.blocks = blocks;
    }

    @Override
    public Region getRegion() {
        return region;
    }

    @Override
    public BlockVector3 getOrigin() {
        return origin;
    }

    /** Block ids as stored in the schematic, e.g. "minecraft:red_bed[facing=north,part=head]". */
    public String[] getPalette() {
        return palette;
    }

    public int[] getBlocks() {
        return blocks;
    }
}
