// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public interface Chunk {

    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();

    boolean load();

    boolean isForceLoaded();

    void setForceLoaded(boolean forced);

    boolean addPluginChunkTicket(Plugin plugin);

    boolean removePluginChunkTicket(Plugin plugin);

    Entity[] getEntities();
}
