// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.world;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

/** A tree or mushroom grows; handlers may remove block states from the list. */
public class StructureGrowEvent extends WorldEvent implements Cancellable {

    private final List<BlockState> blocks;
    private boolean cancelled;

    public StructureGrowEvent(Location location, List<BlockState> blocks) {
        super(location.getWorld());
        this.blocks = new ArrayList<>(blocks);
    }

    public List<BlockState> getBlocks() {
        return blocks;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
