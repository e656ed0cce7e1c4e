// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** Knows the loaded plug-ins and their event handlers. */
public interface PluginManager {

    Plugin getPlugin(String name);

    void registerEvents(Listener listener, Plugin plugin);
}
