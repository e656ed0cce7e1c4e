/*
 * Counts how often a lobby player drops more than a configured distance below the lobby center. At
 * the configured maximum it ends their lobby recovery and teleports them back to the start island.
 * The counters live in two per-player maps that are cleared whenever the phase is not LOBBY or the
 * player is inspecting a cube.
 */
package de.branevan.listener;

import de.branevan.BraneVanPlugin;
import de.branevan.phase.EventPhase;
import de.branevan.util.TextUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public final class LobbyFallLimiterListener implements Listener {
    private final BraneVanPlugin plugin;
    /**
     * Falls counted so far per player, only during LOBBY.
     */
    private final Map<UUID, Integer> fallCounts = new HashMap<>();
    /**
     * Time in milliseconds of each player's last counted fall, used for the cooldown.
     */
    private final Map<UUID, Long> lastCountAt = new HashMap<>();

    public LobbyFallLimiterListener(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.getConfig().getBoolean("lobby-fall-limit.enabled", true)) return;
        // Any move outside LOBBY wipes the player's counters, so every lobby phase starts fresh.
        if (plugin.getPhaseManager().getCurrentPhase() != EventPhase.LOBBY) {
            fallCounts.remove(event.getPlayer().getUniqueId());
            lastCountAt.remove(event.getPlayer().getUniqueId());
            return;
        }

        Player player = event.getPlayer();
        if (plugin.getCubeInspectionManager() != null && plugin.getCubeInspectionManager().isInspecting(player)) {
            fallCounts.remove(player.getUniqueId());
            lastCountAt.remove(player.getUniqueId());
            return;
        }
        Location center = plugin.getPhaseManager().getLobbyCenter();
        if (center == null || center.getWorld() == null || event.getTo() == null || event.getTo().getWorld() == null) return;
        Location to = event.getTo();
        if (!to.getWorld().equals(center.getWorld())) return;

        double fallDistance = plugin.getConfig().getDouble("lobby.fall-distance", 4.0D);
        // Example: a center at y 100 with the default distance 4 counts a fall once y drops below
        // 96.
        boolean fellDown = to.getY() < center.getY() - fallDistance;
        if (!fellDown) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        long cooldownMs = plugin.getConfig().getLong("lobby-fall-limit.cooldown-seconds", 3L) * 1000L;
        long last = lastCountAt.getOrDefault(uuid, 0L);
        // One fall per cooldown window: a long drop fires many move events but counts once within
        // the default 3 seconds.
        if (now - last < cooldownMs) return;
        lastCountAt.put(uuid, now);

        int maxFalls = plugin.getConfig().getInt("lobby-fall-limit.max-falls", 3);
        int count = fallCounts.getOrDefault(uuid, 0) + 1;
        // With the default maximum of 3, falls one and two report 1/3 and 2/3, and the third
        // teleports and resets.
        if (count >= maxFalls) {
            fallCounts.remove(uuid);
            lastCountAt.remove(uuid);
            plugin.getLobbyRecoveryManager().finishRecovery(player);
            // The 0.5 offsets centre the player on the block, one block above the centre.
            Location safe = center.clone().add(0.5D, 1.0D, 0.5D);
            player.teleport(safe);
            // Clears the accumulated fall distance, so landing after the teleport deals no fall
            // damage.
            player.setFallDistance(0f);
            player.sendMessage(TextUtil.color("&eDu bist zu oft aus der Lobby gefallen und wurdest zur Startinsel teleportiert."));
            return;
        }
        fallCounts.put(uuid, count);
        player.sendMessage(TextUtil.color("&7Lobby-Fall erkannt: &e" + count + "&7/&e" + maxFalls));
    }
}
