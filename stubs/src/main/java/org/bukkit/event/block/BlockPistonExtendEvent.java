// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/** A piston extends and pushes the listed blocks. */
public class BlockPistonExtendEvent extends BlockPistonEvent {

    private final List<Block> blocks;

    public BlockPistonExtendEvent(Block piston, List<Block> blocks, BlockFace direction) {
        super(piston, direction);
        this.blocks = List.copyOf(blocks);
    }

    public List<Block> getBlocks() {
        return blocks;
    }
}
