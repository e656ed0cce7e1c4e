// Stand-in of the Paper/WorldEdit API, written for this project.
package io.papermc.paper.event.connection;

import io.papermc.paper.connection.PlayerConnection;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;

/** Decides whether a connection may log in; setting a kick message denies it. */
public class PlayerConnectionValidateLoginEvent extends Event {

    private final PlayerConnection connection;
    private Component kickMessage;

    public PlayerConnectionValidateLoginEvent(PlayerConnection connection) {
        this.connection = connection;
    }

    public PlayerConnection getConnection() {
        return connection;
    }

    public void kickMessage(Component message) {
        kickMessage = message;
    }

    public Component kickMessage() {
        return kickMessage;
    }

    public boolean isAllowed() {
        return kickMessage == null;
    }
}
