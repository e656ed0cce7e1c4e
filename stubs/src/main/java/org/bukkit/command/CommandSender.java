// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Whoever runs a command: a player or the console. */
public interface CommandSender extends Audience {

    void sendMessage(String message);

    boolean hasPermission(String name);
}
