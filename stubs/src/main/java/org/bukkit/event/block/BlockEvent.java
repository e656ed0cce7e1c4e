// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** Base of events about one block. */
public abstract class BlockEvent extends Event {

    protected Block block;

    public BlockEvent(Block block) {
        this.block = block;
    }

    public final Block getBlock() {
        return block;
    }
}
