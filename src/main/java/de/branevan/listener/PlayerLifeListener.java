/*
 * Applies phase rules to player quits, deaths and respawns. A death in the protection or main
 * phase becomes a timed death-ban, credited to the direct killer or, if there is none, to the last
 * combat opponent, and the player is kicked half a second later; a finale death goes to the finale
 * manager instead. The processedDeaths set is shared by all three handlers: onDeath fills it,
 * onRespawn and a delayed task clear it, and onQuit reads it together with the ban list to tell a
 * death-ban kick from a combat log. In the finale, respawning players are sent to a finale
 * location, or switched to spectator once eliminated.
 */
package de.branevan.listener;

import de.branevan.BraneVanPlugin;
import de.branevan.phase.EventPhase;
import de.branevan.util.TextUtil;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

public final class PlayerLifeListener implements Listener {

    private final BraneVanPlugin plugin;
    /**
     * Players whose death was already handled. Each entry lives 100 ticks or until the respawn, so
     * a second event for the same death is ignored and the quit caused by the death-ban kick is not
     * treated as a combat log.
     */
    private final Set<UUID> processedDeaths = new HashSet<>();

    public PlayerLifeListener(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Runs before any branch, so recovery is finished on every quit, including banned players
        // and combat logs.
        plugin.getLobbyRecoveryManager().finishRecovery(player);
        UUID playerId = player.getUniqueId();

        // A quit right after a handled death, or by a banned player, only drops the combat tag, so
        // the death-ban kick is never punished as a combat log.
        if (processedDeaths.contains(playerId) || plugin.getBanManager().isBanned(playerId)) {
            plugin.getCombatManager().removeTag(player);
            return;
        }

        // A finale team member who is not yet eliminated is eliminated for leaving rather than
        // punished for a combat log; while the server is stopping this branch is skipped and the
        // quit falls through to punishCombatLog.
        if (!Bukkit.isStopping()
                && plugin.getPhaseManager().getCurrentPhase() == EventPhase.FINALE
                && plugin.getTeamManager().getTeamOf(player.getUniqueId()) != null
                && !plugin.getFinaleManager().isEliminated(player.getUniqueId())) {
            plugin.getFinaleManager().eliminateForFinaleDisconnect(player);
            return;
        }

        // Every remaining quit is passed to the combat manager's combat-log punishment.
        plugin.getCombatManager().punishCombatLog(player);
    }

    /**
     * HIGHEST priority means handlers registered at lower priorities have already seen this death.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // Set.add returns false if the id is already present, so a repeated event for the same
        // death does nothing.
        if (!processedDeaths.add(player.getUniqueId())) {
            return;
        }
        // 100 ticks is about 5 seconds at 20 ticks per second. This outlasts the 10-tick kick
        // below, so onQuit still sees the entry unless the player respawned first; the ban then
        // marks the kick instead.
        Bukkit.getScheduler().runTaskLater(plugin, () -> processedDeaths.remove(player.getUniqueId()), 100L);

        // The opponent is read before removeTag so it is captured before the tag is dropped; it is
        // the fallback killer below.
        UUID previousCombatOpponent = plugin.getCombatManager().getLastOpponent(player);
        plugin.getCombatManager().removeTag(player);

        EventPhase phase = plugin.getPhaseManager().getCurrentPhase();

        if (phase == EventPhase.FINALE) {
            plugin.getFinaleManager().handleFinaleDeath(player);
            return;
        }

        // Deaths in any other phase, such as setup or lobby, get no ban at all.
        if (phase != EventPhase.PROTECTION && phase != EventPhase.MAIN) {
            return;
        }

        Player directPlayerKiller = player.getKiller();
        UUID killerUuid = directPlayerKiller == null
                ? previousCombatOpponent
                : directPlayerKiller.getUniqueId();
        // Only the main phase credits kills. A protection-phase death, a death with no killer and
        // no opponent, or one whose killer id is the victim's own all count as environment deaths.
        boolean killedByPlayer = phase == EventPhase.MAIN
                && killerUuid != null
                && !killerUuid.equals(player.getUniqueId());
        String killerName = null;

        if (killedByPlayer) {
            if (directPlayerKiller != null && directPlayerKiller.getUniqueId().equals(killerUuid)) {
                killerName = directPlayerKiller.getName();
            } else {
                OfflinePlayer opponent = Bukkit.getOfflinePlayer(killerUuid);
                // Without a known name the first 8 characters of the UUID string are shown, which
                // is its first hyphen-separated group.
                killerName = opponent.getName() == null ? killerUuid.toString().substring(0, 8) : opponent.getName();
                plugin.getLogger().info("Combat-Tag-Todeszuordnung: " + player.getName()
                        + " starb durch Umgebung innerhalb des aktiven Tags; Kill geht an " + killerName + ".");
            }
        }

        String configPath = killedByPlayer ? "death-ban.player-kill-hours" : "death-ban.environment-death-hours";
        int fallback = killedByPlayer ? 24 : 12;
        // A missing key falls back to 24 hours for a kill or 12 for an environment death; a
        // negative value is clamped to 0, which disables the ban below.
        int hours = Math.max(0, plugin.getConfig().getInt(configPath, fallback));

        if (hours <= 0) {
            plugin.getLogger().info("Death-Ban deaktiviert fuer " + configPath + ": " + player.getName());
            return;
        }

        String reason;
        String broadcast;
        // The cause is the enum name of the last damage cause, or UNBEKANNT when none is recorded.
        String cause = player.getLastDamageCause() == null ? "UNBEKANNT" : player.getLastDamageCause().getCause().name();

        if (killedByPlayer) {
            reason = "Von " + killerName + (directPlayerKiller == null ? " getoetet (Combat-Tag)" : " getoetet");
            broadcast = "&c" + player.getName() + " wurde von " + killerName
                    + (directPlayerKiller == null ? " im aktiven Combat-Tag ausgeschaltet und hat " : " getötet und hat ")
                    + hours + " Stunden Death-Ban.";
        } else {
            reason = "Umwelttod: " + cause;
            broadcast = "&c" + player.getName() + " ist durch " + cause + " gestorben und hat " + hours + " Stunden Death-Ban.";
        }

        // The ban is stored before the kick, so onQuit still sees isBanned even if the
        // processedDeaths entry has already been removed.
        plugin.getBanManager().addBan(player.getUniqueId(), player.getName(), Duration.ofHours(hours), reason);
        Bukkit.broadcast(LegacyComponentSerializer.legacySection().deserialize(TextUtil.color(broadcast)));

        // The kick waits 10 ticks, half a second at 20 ticks per second; the online check skips
        // players who left in the meantime.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            player.kick(LegacyComponentSerializer.legacySection()
                    .deserialize(TextUtil.color("&cDeath-Ban\n&7Grund: &f" + reason
                            + "\n&7Dauer: &f" + hours + " Stunden")));
        }, 10L);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent event) {
        // A respawned player can die again, and that new death must be handled.
        processedDeaths.remove(event.getPlayer().getUniqueId());
        // Outside the finale nothing else is changed on respawn.
        if (plugin.getPhaseManager().getCurrentPhase() != EventPhase.FINALE) {
            return;
        }

        Player player = event.getPlayer();
        if (plugin.getFinaleManager().isEliminated(player.getUniqueId())) {
            // The game mode is set one tick later via runTask, after the respawn itself has
            // completed.
            Bukkit.getScheduler().runTask(plugin, () -> player.setGameMode(GameMode.SPECTATOR));
            return;
        }

        Location location = plugin.getFinaleManager().getFinaleRespawnLocation(player);
        // With no location or no world the respawn keeps its default location.
        if (location == null || location.getWorld() == null) {
            return;
        }

        event.setRespawnLocation(location);
        Bukkit.getScheduler().runTask(plugin, () -> {
            // All conditions are checked again because the player, the phase or the elimination
            // state can change during the one-tick delay.
            if (!player.isOnline()
                    || plugin.getPhaseManager().getCurrentPhase() != EventPhase.FINALE
                    || plugin.getFinaleManager().isEliminated(player.getUniqueId())) {
                return;
            }
            player.setGameMode(GameMode.SURVIVAL);
            player.setFallDistance(0.0F);
            player.setFireTicks(0);
        });
    }
}
