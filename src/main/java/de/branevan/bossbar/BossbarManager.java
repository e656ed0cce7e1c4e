/*
 * Forwards boss bar lifecycle and player membership to the phase manager's HUD. Each call does
 * nothing while the plugin has no phase manager. start, update and reload all end in the same HUD
 * refresh.
 */
package de.branevan.bossbar;

import de.branevan.BraneVanPlugin;

import org.bukkit.entity.Player;

public final class BossbarManager {
    private final BraneVanPlugin plugin;

    public BossbarManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        refresh();
    }

    public void stop() {
        if (plugin.getPhaseManager() != null) {
            plugin.getPhaseManager().clearBossBar();
        }
    }

    public void shutdown() {
        stop();
    }

    public void update() {
        refresh();
    }

    public void reload() {
        if (plugin.getPhaseManager() != null) {
            // The config is reloaded before the refresh, so the redrawn HUD uses the new values.
            plugin.getPhaseManager().reloadFromConfig();
        }
        refresh();
    }

    public void addPlayer(Player player) {
        if (plugin.getPhaseManager() != null) {
            plugin.getPhaseManager().addPlayer(player);
        }
    }

    public void removePlayer(Player player) {
        if (plugin.getPhaseManager() != null) {
            plugin.getPhaseManager().removePlayer(player);
        }
    }

    public BraneVanPlugin getPlugin() {
        return plugin;
    }

    private void refresh() {
        if (plugin.getPhaseManager() != null) {
            plugin.getPhaseManager().refreshHud();
        }
    }
}
