/*
 * Enforces event-wide rules through Bukkit event handlers plus a repeating task that runs once per
 * second. The handlers cancel world-border damage, lobby hunger, ender crystal damage and
 * explosions, and entry into End worlds, each guarded by a config flag or the current phase. The
 * tick task detects phase changes and keeps lobby players fed. During FINALE it freezes every
 * world clock, announces friendly fire once a single group remains, and makes remaining team
 * players invulnerable. Outside FINALE it puts back the clock and invulnerability values saved in
 * dayStates and protectedWinners, and shutdown must be called to stop the task and restore them.
 */
package de.branevan.listener;

import de.branevan.BraneVanPlugin;
import de.branevan.phase.EventPhase;
import de.branevan.team.ClashTeam;
import de.branevan.util.TextUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.scheduler.BukkitTask;

public final class EventRuleListener implements Listener {

    private final BraneVanPlugin plugin;
    /**
     * Per world, the time and ADVANCE_TIME value captured before the finale lock; an entry means
     * that world's clock is currently overridden and still has to be restored.
     */
    private final Map<UUID, DayState> dayStates = new HashMap<>();
    /**
     * Each protected player's own invulnerable flag from before protection, written back on quit
     * or by clearWinnerProtection.
     */
    private final Map<UUID, Boolean> protectedWinners = new HashMap<>();
        /**
         * Worlds whose clock threw IllegalArgumentException; applyFinaleDay skips them until
         * shutdown empties the set.
         */
        private final Set<UUID> unsupportedWorldClocks = new HashSet<>();
    private final BukkitTask task;
    /**
     * Starts as null, so the first tick always counts as a phase change.
     */
    private EventPhase previousPhase;
    /**
     * Keeps the friendly-fire broadcast to one message per unlock.
     */
    private boolean friendlyFireAnnounced;

    public EventRuleListener(BraneVanPlugin plugin) {
        this.plugin = plugin;
        // Runs tick every 20 ticks after an initial 20-tick delay, starting as soon as the
        // listener is constructed, which is why shutdown cancels it.
        this.task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onWorldBorderDamage(EntityDamageEvent event) {
        // Matches the damage cause by its name string, so every other cause passes untouched.
        if (!"WORLD_BORDER".equals(event.getCause().name())) {
            return;
        }

        if (event.getEntity() instanceof Player player) {
            // Whether a player is spared is up to the phase manager; players never reach the
            // unconditional cancel below.
            if (plugin.getPhaseManager().shouldSuppressWorldBorderDamage(player)) {
                event.setCancelled(true);
            }
            return;
        }

        // Non-player entities never take world-border damage.
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onLobbyHunger(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Only the LOBBY phase is affected; in every other phase hunger works normally.
        if (plugin.getPhaseManager().getCurrentPhase() != EventPhase.LOBBY) return;
        event.setCancelled(true);
        player.setFoodLevel(20);
        // Raises saturation to at least 10 without lowering a higher value: 4.5 becomes 10, while
        // 15 stays 15.
        player.setSaturation(Math.max(player.getSaturation(), 10f));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onCrystalDamage(EntityDamageByEntityEvent event) {
        // The default of false leaves crystals untouched unless the config turns this rule on.
        if (!plugin.getConfig().getBoolean("event-rules.crystal-pvp-disabled", false)) return;
        // Only damage whose direct damager is the crystal itself is cancelled.
        if (event.getDamager() instanceof EnderCrystal) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onCrystalExplode(EntityExplodeEvent event) {
        if (!plugin.getConfig().getBoolean("event-rules.crystal-pvp-disabled", false)) return;
        if (event.getEntity() instanceof EnderCrystal) {
            event.setCancelled(true);
            // Empties the block list as well as cancelling, so the explosion carries no blocks to
            // destroy.
            event.blockList().clear();
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onEndPortal(PlayerPortalEvent event) {
        // Entry is blocked when shouldBlockEndEntry matches, or, while the End is locked, for any
        // END_PORTAL-caused event that leaves a non-End world. The second case catches a null
        // destination, which shouldBlockEndEntry lets through.
        boolean endPortalCause = "END_PORTAL".equals(event.getCause().name());
        if (!shouldBlockEndEntry(event.getFrom(), event.getTo())
                && !(isEndLocked() && endPortalCause && !isEndWorld(event.getFrom()))) {
            return;
        }

        event.setCancelled(true);
        event.getPlayer().sendMessage(TextUtil.color("&cDas End ist fuer dieses Event gesperrt."));
    }

    // Teleports, die kein PlayerPortalEvent sind, werden hier ebenfalls am Betreten des Ends gehindert.
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onEndTeleportFallback(PlayerTeleportEvent event) {
        // Events that are PlayerPortalEvents are left to onEndPortal, so that path alone decides
        // and messages them.
        if (event instanceof PlayerPortalEvent) {
            return;
        }

        if (!shouldBlockEndEntry(event.getFrom(), event.getTo())) {
            return;
        }

        event.setCancelled(true);
        event.getPlayer().sendMessage(TextUtil.color("&cDas End ist fuer dieses Event gesperrt."));
    }

    private boolean shouldBlockEndEntry(Location from, Location to) {
        // With the lock off, or an unknown destination or destination world, nothing is blocked
        // here.
        if (!isEndLocked() || to == null || to.getWorld() == null) {
            return false;
        }

        // Travel that starts inside an End world is allowed, so players already there can move
        // freely; an unknown origin counts as outside the End and is blocked.
        return to.getWorld().getEnvironment() == World.Environment.THE_END && !isEndWorld(from);
    }

    private boolean isEndLocked() {
        return plugin.getConfig().getBoolean("event-rules.end-locked", false);
    }

    /**
     * A null location or world counts as not being in the End.
     */
    private boolean isEndWorld(Location location) {
        return location != null
                && location.getWorld() != null
                && location.getWorld().getEnvironment() == World.Environment.THE_END;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        // Puts the leaving player's own invulnerable flag back and drops the entry. If they rejoin
        // during the finale, the next tick can protect them again.
        Boolean original = protectedWinners.remove(event.getPlayer().getUniqueId());
        if (original != null) event.getPlayer().setInvulnerable(original);
    }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldUnload(WorldUnloadEvent event) {
        // Removing the entry first means restoreDay will not touch this world again.
        DayState state = dayStates.remove(event.getWorld().getUID());
        if (state == null) {
            return;
        }

        // Best effort: failures while restoring the clock of an unloading world are ignored.
        try {
            event.getWorld().setTime(state.time());
            event.getWorld().setGameRule(GameRules.ADVANCE_TIME, state.daylightCycle());
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Handles a phase change first, so the per-phase work below always runs against the new phase.
     */
    private void tick() {
        EventPhase phase = plugin.getPhaseManager().getCurrentPhase();
        if (phase != previousPhase) {
            onPhaseChanged(previousPhase, phase);
            previousPhase = phase;
        }

        if (phase == EventPhase.LOBBY) {
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                if (player.getFoodLevel() < 20) player.setFoodLevel(20);
                if (player.getSaturation() < 10f) player.setSaturation(10f);
            }
        }

        // The FINALE branch reapplies every second, which also covers worlds loaded later. The
        // else branch is cheap because restoreDay returns at once when nothing is stored.
        if (phase == EventPhase.FINALE) {
            applyFinaleDay();
            updateFriendlyFireAnnouncement();
            protectWinner();
        } else {
            restoreDay();
            friendlyFireAnnounced = false;
            clearWinnerProtection();
        }
    }

    private void onPhaseChanged(EventPhase previous, EventPhase current) {
        // Applies the lock right at the transition; leaving FINALE restores clocks and
        // invulnerability, which the else branch in tick also repeats.
        if (current == EventPhase.FINALE) applyFinaleDay();
        if (previous == EventPhase.FINALE && current != EventPhase.FINALE) {
            restoreDay();
            clearWinnerProtection();
        }
    }

    private void applyFinaleDay() {
        // With the lock disabled, any clocks locked earlier are restored instead, for example
        // after the setting was changed mid-finale.
        if (!plugin.getConfig().getBoolean("finale.lock-daylight", true)) {
            restoreDay();
            return;
        }

        for (World world : plugin.getServer().getWorlds()) {
            UUID worldId = world.getUID();
            // Welten ohne beschreibbare Weltuhr werden uebersprungen.
            if (unsupportedWorldClocks.contains(worldId)) {
                continue;
            }

            // Backup only once. Repeated cycles therefore never overwrite the real original state.
            DayState original = dayStates.get(worldId);
            if (original == null) {
                // A null or false ADVANCE_TIME value is stored as false.
                original = new DayState(world.getTime(), Boolean.TRUE.equals(world.getGameRuleValue(GameRules.ADVANCE_TIME)));
                dayStates.put(worldId, original);
            }

            try {
                // Pins the clock at time 6000 and stops it from advancing.
                world.setTime(6000L);
                world.setGameRule(GameRules.ADVANCE_TIME, false);
            } catch (IllegalArgumentException exception) {
                // Diese Welt soll nicht jede Sekunde erneut versucht werden; das verhindert Konsolenspam.
                dayStates.remove(worldId);
                // Set.add returns true only on the first insert, so the warning is logged once per
                // world.
                if (unsupportedWorldClocks.add(worldId)) {
                    plugin.getLogger().warning("Welt '" + world.getName()
                            + "' besitzt keine veraenderbare Weltuhr. Die Tageslicht-Sperre wird dort uebersprungen.");
                }
            }
        }
    }

    private void restoreDay() {
        if (dayStates.isEmpty()) {
            return;
        }

        // Iterates a copy of the map; every entry is then dropped at the end, including those of
        // worlds not loaded now, whose saved state is lost.
        for (Map.Entry<UUID, DayState> entry : new HashMap<>(dayStates).entrySet()) {
            World world = plugin.getServer().getWorld(entry.getKey());
            if (world == null) continue;

            DayState state = entry.getValue();
            try {
                world.setTime(state.time());
                world.setGameRule(GameRules.ADVANCE_TIME, state.daylightCycle());
            } catch (IllegalArgumentException exception) {
                // A world that refuses the restore is marked, so the finale lock skips it from
                // then on.
                unsupportedWorldClocks.add(world.getUID());
            }
        }

        dayStates.clear();
    }

    private void updateFriendlyFireAnnouncement() {
        boolean unlocked = isLastPlayerFriendlyFireUnlocked();
        // Broadcasts on the switch into the unlocked state; resetting the flag while locked lets
        // it announce again if the state unlocks a second time.
        if (unlocked && !friendlyFireAnnounced) {
            friendlyFireAnnounced = true;
            plugin.getServer().broadcastMessage(TextUtil.color("&cLetzter-Spieler-Modus: Team-Schaden wurde freigeschaltet."));
        }
        if (!unlocked) friendlyFireAnnounced = false;
    }

    private boolean isLastPlayerFriendlyFireUnlocked() {
        // Always stays locked while team-win is on, which is the default.
        if (plugin.getConfig().getBoolean("finale.team-win", true)) return false;

        int alivePlayers = 0;
        Set<String> groups = new HashSet<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.getGameMode() == GameMode.SPECTATOR) continue;
            if (plugin.getFinaleManager().isEliminated(player.getUniqueId())) continue;
            if (plugin.getBanManager().isBanned(player.getUniqueId())) continue;
            alivePlayers++;
            ClashTeam team = plugin.getTeamManager().getTeamOf(player.getUniqueId());
            // Each teamless player forms a group of their own, keyed by UUID. Example: A and B in
            // team 1 and C solo gives 3 alive and 2 groups, so it stays locked; once C is
            // eliminated, 2 alive and 1 group unlock it.
            groups.add(team == null ? "solo:" + player.getUniqueId() : "team:" + team.getId());
        }
        // A single remaining player never unlocks, since at least two must be alive.
        return alivePlayers > 1 && groups.size() <= 1;
    }

    /**
     * Lets callers protect winners right away instead of waiting up to a second for the next tick.
     */
    public void protectWinnersNow() {
        protectWinner();
    }


    public void resetEventStateNow() {
        restoreDay();
        clearWinnerProtection();
        friendlyFireAnnounced = false;
        // Syncing previousPhase to the current phase stops the next tick from treating this as a
        // phase change.
        previousPhase = plugin.getPhaseManager().getCurrentPhase();
    }

    public void shutdown() {
        // The task is cancelled first, so no tick can lock clocks or protect players again after
        // the restore.
        task.cancel();
        restoreDay();
        clearWinnerProtection();
        unsupportedWorldClocks.clear();
        previousPhase = null;
        friendlyFireAnnounced = false;
    }

    private void protectWinner() {
        // Nothing happens until the finale manager reports an announced winner.
        if (!plugin.getFinaleManager().hasWinnerAnnounced()) return;
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            if (player.getGameMode() == GameMode.SPECTATOR) continue;
            if (plugin.getTeamManager().getTeamOf(uuid) == null) continue;
            if (plugin.getFinaleManager().isEliminated(uuid)) continue;
            if (plugin.getBanManager().isBanned(uuid)) continue;
            // Only the first value seen is stored, so later ticks do not save the already-forced
            // true as the original.
            if (!protectedWinners.containsKey(uuid)) protectedWinners.put(uuid, player.isInvulnerable());
            player.setInvulnerable(true);
            // Fire and fall distance are cleared each second while protected.
            player.setFireTicks(0);
            player.setFallDistance(0f);
        }
    }

    public void clearWinnerProtectionNow() {
        clearWinnerProtection();
    }

    private void clearWinnerProtection() {
        // Offline players are skipped and their entries dropped; onQuit has already restored
        // theirs.
        for (Map.Entry<UUID, Boolean> entry : new HashMap<>(protectedWinners).entrySet()) {
            Player player = plugin.getServer().getPlayer(entry.getKey());
            if (player != null) player.setInvulnerable(entry.getValue());
        }
        protectedWinners.clear();
    }

    private record DayState(long time, boolean daylightCycle) {}
}
