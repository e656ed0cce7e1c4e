/*
 * Removes armor stands tagged as base or player waypoints from every loaded world and logs how
 * many were taken. apply schedules the sweep as a main-thread task instead of running it in the
 * caller.
 */
package de.branevan.performance;

import de.branevan.BraneVanPlugin;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;

/**
 * Entfernt alte Locator-Marker (ArmorStands) aus allen Welten.
 */
public final class EmergencyStabilityManager {

    private static final String BASE_WAYPOINT_TAG = "ccc-base-waypoint";
    private static final String PLAYER_WAYPOINT_TAG = "ccc-player-waypoint";

    private EmergencyStabilityManager() {
    }

    public static void apply(BraneVanPlugin plugin) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            int removed = removeOldLocatorArmorStands();
            plugin.getLogger().info("Stabilitaetsbereinigung: " + removed + " alte Locator-Marker entfernt.");
        });
    }

    private static int removeOldLocatorArmorStands() {
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (ArmorStand stand : world.getEntitiesByClass(ArmorStand.class)) {
                // A stand is removed if it carries either scoreboard tag. Untagged stands are left
                // alone.
                if (stand.getScoreboardTags().contains(BASE_WAYPOINT_TAG) || stand.getScoreboardTags().contains(PLAYER_WAYPOINT_TAG)) {
                    stand.remove();
                    removed++;
                }
            }
        }
        return removed;
    }
}
