// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server. */
public interface Server {

    int broadcastMessage(String message);

    String getMotd();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    World getWorld(UUID uid);

    File getWorldContainer();

    List<World> getWorlds();
}
