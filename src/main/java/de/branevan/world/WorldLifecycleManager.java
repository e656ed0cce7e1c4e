/*
 * Detects when the server's first loaded world has a different UID than the one stored in the
 * plugin config, and then clears world-bound plugin data such as cube, team spawn, lobby, finale
 * and main-island positions. checkAndResetIfNeeded compares against the stored UID and finishes by
 * calling rememberCurrentWorld, which writes the current UID, name and seed back to the config, so
 * the next check compares against this world.
 */
package de.branevan.world;

import de.branevan.BraneVanPlugin;
import de.branevan.team.ClashTeam;

import org.bukkit.Bukkit;
import org.bukkit.World;

public final class WorldLifecycleManager {

    private final BraneVanPlugin plugin;

    public WorldLifecycleManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean checkAndResetIfNeeded() {
        // With auto-detection off the current world is still recorded, so later checks compare
        // against an up-to-date UID.
        if (!plugin.getConfig().getBoolean("world-reset.auto-detect", true)) {
            rememberCurrentWorld();
            return false;
        }

        World world = getPrimaryWorld();

        if (world == null) {
            return false;
        }

        String currentUid = world.getUID().toString();
        String previousUid = plugin.getConfig().getString("runtime.primary-world-uid", "");

        // An empty stored UID means no world was recorded yet, so the world is recorded and
        // nothing is reset.
        if (previousUid == null || previousUid.isBlank()) {
            rememberCurrentWorld();
            return false;
        }

        if (previousUid.equals(currentUid)) {
            rememberCurrentWorld();
            return false;
        }

        plugin.getLogger().warning(
                "Neue Welt erkannt. Weltgebundene BraneVan-Daten werden für einen sauberen Test zurückgesetzt."
        );

        // This path runs only when a stored UID exists and differs. Team positions are cleared and
        // saved, then the config keys are blanked and saved, and only after that are the dependent
        // managers reset, so they run after the cleared values are written.
        plugin.getCubeManager().clearChunkTickets();
        plugin.getCubeManager().clearAllTeamPasteStates();

        for (ClashTeam team : plugin.getTeamManager().getTeams()) {
            team.setCubeCenter(null);
            team.setTeamSpawn(null);
            team.setFinalSpawn(null);
        }

        plugin.getTeamManager().saveTeams();

        plugin.getConfig().set("lobby.center", "");
        plugin.getConfig().set("finale.center", "");
        plugin.getConfig().set("cubes.auto-paste-done", false);

        plugin.getConfig().set("main-island.center", "");
        plugin.getConfig().set("main-island.pasted", false);
        plugin.getConfig().set("main-island.pasted-world-uid", "");

        plugin.getConfig().set("runtime.last-auto-reset-at", System.currentTimeMillis());
        plugin.saveConfig();

        plugin.getMainIslandManager().resetForFreshWorld();
        plugin.getFinaleManager().resetFinaleState();
        plugin.getPhaseManager().reloadFromConfig();
        plugin.getPhaseManager().repairWorldBorderNow();
        plugin.getTeamGuidanceManager().refreshBeamDisplays();

        // Storing the new UID last makes the reset happen once per world change; true is returned
        // only on this path.
        rememberCurrentWorld();
        return true;
    }

    public void rememberCurrentWorld() {
        World world = getPrimaryWorld();

        if (world == null) {
            return;
        }

        plugin.getConfig().set("runtime.primary-world-uid", world.getUID().toString());
        plugin.getConfig().set("runtime.primary-world-name", world.getName());
        plugin.getConfig().set("runtime.primary-world-seed", world.getSeed());
        plugin.saveConfig();
    }

    /**
     * Uses the first entry of Bukkit.getWorlds(), or null when none are loaded, in which case
     * checks return false and nothing is stored.
     */
    private World getPrimaryWorld() {
        return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
    }
}
