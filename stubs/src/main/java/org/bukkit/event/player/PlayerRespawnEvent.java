// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A player respawns after death. */
public class PlayerRespawnEvent extends PlayerEvent {

    private Location respawnLocation;
    private final boolean bedSpawn;
    private final boolean anchorSpawn;

    public PlayerRespawnEvent(Player who, Location respawnLocation, boolean bedSpawn, boolean anchorSpawn) {
        super(who);
        this.respawnLocation = respawnLocation;
        this.bedSpawn = bedSpawn;
        this.anchorSpawn = anchorSpawn;
    }

    public Location getRespawnLocation() {
        return respawnLocation;
    }

    /**
     * Accepts any location, including null, whereas Bukkit rejects a null location or one without
     * a world.
     */
    public void setRespawnLocation(Location respawnLocation) {
        this.respawnLocation = respawnLocation;
    }

    public boolean isBedSpawn() {
        return bedSpawn;
    }

    public boolean isAnchorSpawn() {
        return anchorSpawn;
    }
}
