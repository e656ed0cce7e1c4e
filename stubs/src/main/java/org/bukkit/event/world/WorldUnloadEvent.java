// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Cancellable;

/** A world is about to be unloaded. */
public class WorldUnloadEvent extends WorldEvent implements Cancellable {

    private boolean cancelled;

    public WorldUnloadEvent(World world) {
        super(world);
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
