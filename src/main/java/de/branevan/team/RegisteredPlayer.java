package de.branevan.team;

import java.util.UUID;

/**
 * One entry of the player pool. TeamManager replaces the entry when the name changes.
 */
public class RegisteredPlayer {

    private final UUID uuid;
    private final String name;

    public RegisteredPlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }
}
