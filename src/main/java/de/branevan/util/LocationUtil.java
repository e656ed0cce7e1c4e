/*
 * Converts locations to and from "world;x;y;z;yaw;pitch" text, and to a short block-coordinate
 * label for display. Empty text stands for an unset location, and anything that cannot be read
 * back becomes null.
 */
package de.branevan.util;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Turns locations into the text stored in config.yml and teams.yml: "world;x;y;z;yaw;pitch".
 * An empty string means "unset".
 */
public final class LocationUtil {

    private LocationUtil() {
    }

    public static String serialize(Location location) {
        // A location without a world also gives "", which deserialize turns back into null.
        if (location == null || location.getWorld() == null) {
            return "";
        }

        // Numbers use Double and Float toString, e.g. "world;10.5;64.0;-3.0;90.0;0.0". A world
        // name containing ';' gives more than six parts, so such text reads back as null.
        return location.getWorld().getName() + ";" + location.getX() + ";" + location.getY() + ";" + location.getZ()
            + ";" + location.getYaw() + ";" + location.getPitch();
    }

    /**
     * Returns null for null, blank or malformed text and for a world that is not loaded.
     */
    public static Location deserialize(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }

        String[] parts = text.split(";");
        // split drops trailing empty fields, so "w;1;2;3;4;" has five parts and is rejected.
        if (parts.length != 6) {
            return null;
        }

        World world = null;
        for (World candidate : Bukkit.getWorlds()) {
            // Names are compared exactly and case-sensitively. The loop does not stop early, so a
            // later match would replace an earlier one.
            if (candidate.getName().equals(parts[0])) {
                world = candidate;
            }
        }
        if (world == null) {
            return null;
        }

        try {
            return new Location(world, Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]),
                Float.parseFloat(parts[4]), Float.parseFloat(parts[5]));
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    public static String shortText(Location location) {
        if (location == null || location.getWorld() == null) {
            return "nicht gesetzt";
        }

        // Locale.ROOT keeps the output independent of the server locale. Block coordinates are
        // floored, e.g. x = -0.5 shows as -1.
        return String.format(Locale.ROOT, "%s %d %d %d", location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
}
