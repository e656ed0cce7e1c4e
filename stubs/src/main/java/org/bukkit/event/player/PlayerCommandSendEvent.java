// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.player;

import java.util.Collection;
import org.bukkit.entity.Player;

/** The command list sent to a player; handlers may remove entries. */
public class PlayerCommandSendEvent extends PlayerEvent {

    private final Collection<String> commands;

    public PlayerCommandSendEvent(Player who, Collection<String> commands) {
        super(who);
        this.commands = commands;
    }

    public Collection<String> getCommands() {
        return commands;
    }
}
