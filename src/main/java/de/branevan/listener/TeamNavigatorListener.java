/*
 * Removes the old navigator item and keeps team guidance current for each player. Joins and
 * respawns refresh the player two ticks after the event, and a join also strips any navigator the
 * player still carries. Using or dropping a navigator cancels the action and removes the item, a
 * death never drops one, and a quit clears the player from both the guidance manager and the phase
 * manager.
 */
package de.branevan.listener;

import de.branevan.BraneVanPlugin;
import de.branevan.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

public final class TeamNavigatorListener implements Listener {

    private final BraneVanPlugin plugin;

    public TeamNavigatorListener(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The two-tick delay runs the cleanup after the join has finished rather than inside the
        // event.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            plugin.getTeamGuidanceManager().removeNavigator(event.getPlayer());
            plugin.getTeamGuidanceManager().refreshPlayer(event.getPlayer());
        }, 2L);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Only interactions with the item in hand that isNavigator recognises are handled; all
        // others pass unchanged.
        if (!plugin.getTeamGuidanceManager().isNavigator(event.getItem())) {
            return;
        }

        // Cancelling stops the item's normal use before it is removed and the player is told
        // navigation now uses the locator bar.
        event.setCancelled(true);
        plugin.getTeamGuidanceManager().removeNavigator(event.getPlayer());
        event.getPlayer().sendMessage(TextUtil.color("&7Der alte Kompass wurde entfernt. Die Navigation läuft jetzt ueber die Locator-Bar."));
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        if (plugin.getTeamGuidanceManager().isNavigator(event.getItemDrop().getItemStack())) {
            // The drop is cancelled so the item stays with the player, and is then removed from
            // them.
            event.setCancelled(true);
            plugin.getTeamGuidanceManager().removeNavigator(event.getPlayer());
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        // Navigators are filtered from the death drops, so none lands on the ground.
        event.getDrops().removeIf(plugin.getTeamGuidanceManager()::isNavigator);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Bukkit.getScheduler().runTaskLater(plugin,
                () -> plugin.getTeamGuidanceManager().refreshPlayer(event.getPlayer()),
                2L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getTeamGuidanceManager().forgetPlayer(event.getPlayer());
        plugin.getPhaseManager().removePlayer(event.getPlayer());
    }
}
