// Stand-in of the Paper/WorldEdit API, written for this project.
package com.sk89q.worldedit;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.util.SideEffectSet;
import com.sk89q.worldedit.world.World;

public class EditSession implements Extent, AutoCloseable {

    private final World world;

    public EditSession(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    // Side effects, history and the watchdog are accepted and ignored: pastes write the blocks
    // directly and cannot be undone.
    public void setSideEffectApplier(SideEffectSet sideEffectSet) {
    }

    public void setTrackingHistory(boolean trackingHistory) {
    }

    public void setTickingWatchdog(boolean tickingWatchdog) {
    }

    // Nothing is buffered, so there is nothing to flush.
    @Override
    public void close() {
    }
}
