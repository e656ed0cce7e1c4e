// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

/** Base of events about a world. */
public abstract class WorldEvent extends Event {

    protected World world;

    public WorldEvent(World world) {
        this.world = world;
    }

    public final World getWorld() {
        return world;
    }
}
