/*
 * Holds one team's fixed id and display name, a changeable colour, its member UUIDs and four
 * placement values (team spawn, final spawn, cube centre, schematic name) that stay null until
 * set. Members sit in a LinkedHashSet, so iteration follows insertion order.
 */
package de.branevan.team;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;

/**
 * One event team. TeamManager keeps one instance per id and stores it in teams.yml. Members keep
 * their insertion order, so the first member is shown as the team's head.
 */
public class ClashTeam {

    private final String id;
    private final String displayName;
    private ChatColor color;
    private final Set<UUID> members = new LinkedHashSet<>();
    private Location teamSpawn;
    private Location finalSpawn;
    private Location cubeCenter;
    private String schematicName;

    public ClashTeam(String id, String displayName, ChatColor color) {
        this.id = id;
        this.displayName = displayName;
        this.color = color;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ChatColor getColor() {
        return color;
    }

    public void setColor(ChatColor color) {
        this.color = color;
    }

    /**
     * Returns the live set rather than a copy, so changes through it change the team, and
     * modifying it while iterating throws ConcurrentModificationException.
     */
    public Set<UUID> getMembers() {
        return members;
    }

    public void addMember(UUID uuid) {
        // Adding a UUID that is already a member does nothing and keeps its original position.
        members.add(uuid);
    }

    public void removeMember(UUID uuid) {
        // Removing and re-adding a UUID moves it to the end, which changes who comes first.
        members.remove(uuid);
    }

    public boolean hasMember(UUID uuid) {
        return members.contains(uuid);
    }

    public int getMemberCount() {
        return members.size();
    }

    public Location getTeamSpawn() {
        return teamSpawn;
    }

    public void setTeamSpawn(Location teamSpawn) {
        this.teamSpawn = teamSpawn;
    }

    public Location getFinalSpawn() {
        return finalSpawn;
    }

    public void setFinalSpawn(Location finalSpawn) {
        this.finalSpawn = finalSpawn;
    }

    public Location getCubeCenter() {
        return cubeCenter;
    }

    public void setCubeCenter(Location cubeCenter) {
        this.cubeCenter = cubeCenter;
    }

    public String getSchematicName() {
        return schematicName;
    }

    public void setSchematicName(String schematicName) {
        this.schematicName = schematicName;
    }
}
