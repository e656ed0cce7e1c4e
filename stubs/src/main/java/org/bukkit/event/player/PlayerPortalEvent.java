// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A player is about to pass through a portal. */
public class PlayerPortalEvent extends PlayerTeleportEvent {

    public PlayerPortalEvent(Player who, Location from, Location to, TeleportCause cause) {
        super(who, from, to, cause);
    }
}
