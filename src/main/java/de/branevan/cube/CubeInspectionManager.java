/*
 * Puts a player into a temporary spectator mode that keeps them inside the box around a team's
 * pasted cube, and later gives back their earlier mode, flight, fall distance, velocity, glider
 * state and location. enterInspection saves the player's current values in an InspectState keyed
 * by UUID, then forces spectator mode, teleports the player to the box centre and forces flight;
 * leaveInspection removes that entry and puts the saved values back. Event handlers at HIGHEST
 * priority and a timer that runs every two ticks keep the player inside the bounds and in
 * spectator flight. The internalTeleports and internalGameModeChanges sets mark this class's own
 * calls so that its handlers let them through.
 */
package de.branevan.cube;

import com.destroystokyo.paper.event.player.PlayerStartSpectatingEntityEvent;

import de.branevan.BraneVanPlugin;
import de.branevan.glider.GliderManager;
import de.branevan.phase.EventPhase;
import de.branevan.team.ClashTeam;
import de.branevan.util.TextUtil;
import de.branevan.worldedit.WorldEditPasteService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class CubeInspectionManager implements Listener {
    private final BraneVanPlugin plugin;
    /**
     * One entry per inspecting player; whether a key is present is what isInspecting and every
     * handler check.
     */
    private final Map<UUID, InspectState> states = new HashMap<>();
    /**
     * Holds a UUID only while teleportInternal's teleport call runs, so onTeleport skips its
     * bounds check for teleports made by this class.
     */
    private final Set<UUID> internalTeleports = new HashSet<>();
    /**
     * Holds a UUID only while forceGameMode's setGameMode call runs, so onGameModeChange does not
     * veto this class's own mode changes.
     */
    private final Set<UUID> internalGameModeChanges = new HashSet<>();
    private final BukkitTask enforcementTask;

    public CubeInspectionManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
        // Runs enforceAll every 2 ticks, starting 2 ticks after construction; the task handle is
        // kept so that shutdown can cancel it.
        this.enforcementTask = Bukkit.getScheduler().runTaskTimer(plugin, this::enforceAll, 2L, 2L);
    }

    /**
     * Checks are done in order (phase, cube pasted, cube centre with world), and each failure
     * sends its own message and changes nothing.
     */
    public void enterInspection(Player player, ClashTeam team) {
        if (player == null || team == null) return;
        if (!isInspectionPhaseAllowed()) {
            player.sendMessage(TextUtil.color("&cDie Cube-Kontrolle ist nur in Setup, Lobby und Startschutz erlaubt."));
            return;
        }
        if (!plugin.getCubeManager().isTeamCubePasted(team.getId())) {
            player.sendMessage(TextUtil.color("&cDieser Team-Cube wurde noch nicht erfolgreich eingefuegt."));
            return;
        }

        Location pasteOrigin = team.getCubeCenter();
        if (pasteOrigin == null || pasteOrigin.getWorld() == null) {
            player.sendMessage(TextUtil.color("&cDie Cube-Position fehlt."));
            return;
        }

        // A player who is already inspecting has mode, flight and glider restored first, so the
        // values captured below are not the spectator ones; the return location stays the one of
        // the first inspection.
        InspectState running = states.get(player.getUniqueId());
        // With false nothing is teleported, and it returns false when the player is not
        // inspecting, so a first entry passes through here untouched.
        leaveInspection(player, false);
        Location previousLocation = running != null ? running.previousLocation : player.getLocation().clone();
        GameMode previousGameMode = player.getGameMode();
        boolean previousAllowFlight = player.getAllowFlight();
        boolean previousFlying = player.isFlying();
        float previousFallDistance = player.getFallDistance();
        Vector previousVelocity = player.getVelocity().clone();
        // Lobby recovery is ended and the glider is suspended before the state is stored; the
        // returned glider state is handed back to restoreAfterInspection on leave.
        plugin.getLobbyRecoveryManager().finishRecovery(player);
        GliderManager.InspectionGliderState gliderState = plugin.getGliderManager().suspendForInspection(player);

        InspectBounds bounds = createBounds(team, pasteOrigin);
        // Keeps the player's facing. For example, bounds x 9.65 to 20.35 give a target x of 15.0.
        Location target = bounds.centerLocation(previousLocation.getYaw(), previousLocation.getPitch());
        InspectState state = new InspectState(previousLocation, previousGameMode, previousAllowFlight,
                previousFlying, previousFallDistance, previousVelocity, gliderState, bounds, target.clone());
        // lastSafe starts at the box centre, so a move out of bounds before any valid move snaps
        // back to the centre.
        states.put(player.getUniqueId(), state);
        plugin.getTeamGuidanceManager().suspendPlayer(player);

        player.setGliding(false);
        player.setFallDistance(0.0f);
        player.setVelocity(new Vector());
        player.setAllowFlight(true);
        // forceSpectator goes through forceGameMode, so onGameModeChange does not cancel the
        // switch.
        forceSpectator(player);
        teleportInternal(player, target);
        forceInspectionFlight(player);
        player.sendMessage(TextUtil.color("&aCube-Kontrolle aktiviert."));
        player.sendMessage(TextUtil.color("&7Event-Gleitschirm, Lobby-Rueckholung und Locator-Anzeige sind fuer dich voruebergehend pausiert."));
        player.sendMessage(TextUtil.color("&7Du bleibst innerhalb der echten Schematic-Grenzen."));
        player.sendMessage(TextUtil.color("&7Verlassen: &f/cc -> Eingefuegte Cubes -> Kontrolle verlassen"));
    }

    /**
     * Picks the team whose cube centre is nearest in the same world as center; teams without a
     * centre or world are skipped, and on a tie the first team in iteration order wins. It then
     * delegates, so every check of the team overload still applies.
     */
    public void enterInspection(Player player, Location center) {
        if (player == null || center == null) return;
        ClashTeam nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (ClashTeam team : plugin.getTeamManager().getTeams()) {
            Location cube = team.getCubeCenter();
            if (cube == null || cube.getWorld() == null || center.getWorld() == null || !cube.getWorld().equals(center.getWorld())) {
                continue;
            }
            // Squared distance gives the same ordering as true distance without a square root.
            double distance = cube.distanceSquared(center);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = team;
            }
        }
        if (nearest == null) {
            player.sendMessage(TextUtil.color("&cKein Team-Cube fuer diese Position gefunden."));
            return;
        }
        enterInspection(player, nearest);
    }

    public boolean leaveInspection(Player player) {
        return leaveInspection(player, true);
    }

    /**
     * Returns false and does nothing for null or non-inspecting players; otherwise removes the
     * state first and then puts back the saved values.
     */
    public boolean leaveInspection(Player player, boolean teleportBack) {
        if (player == null) return false;
        InspectState state = states.remove(player.getUniqueId());
        if (state == null) return false;

        player.setSpectatorTarget(null);
        player.setGliding(false);
        player.setVelocity(new Vector());
        player.setFallDistance(0.0f);
        // The teleport back happens before the mode is restored; it is skipped when teleportBack
        // is false (re-entry, quit) or when the saved world is gone.
        if (teleportBack && state.previousLocation != null && state.previousLocation.getWorld() != null) {
            teleportInternal(player, state.previousLocation);
        }
        // A null saved mode falls back to SURVIVAL.
        forceGameMode(player, state.previousGameMode == null ? GameMode.SURVIVAL : state.previousGameMode);
        // Flight stays allowed when the restored mode is creative or spectator, even if it was not
        // allowed before inspecting.
        boolean flightAllowedByMode = player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR;
        player.setAllowFlight(state.previousAllowFlight || flightAllowedByMode);
        // Flying is only switched back on where flight is allowed; in spectator mode the flying
        // flag is left as it is.
        if (state.previousFlying && player.getAllowFlight()) {
            player.setFlying(true);
        } else if (player.getGameMode() != GameMode.SPECTATOR) {
            player.setFlying(false);
        }
        player.setFallDistance(state.previousFallDistance);
        player.setVelocity(state.previousVelocity.clone());
        plugin.getGliderManager().restoreAfterInspection(player, state.gliderState);
        plugin.getTeamGuidanceManager().refreshPlayer(player);
        player.sendMessage(TextUtil.color("&aCube-Kontrolle beendet."));
        return true;
    }

    public boolean isInspecting(Player player) {
        return player != null && states.containsKey(player.getUniqueId());
    }

    public boolean isInspecting(UUID playerId) {
        return playerId != null && states.containsKey(playerId);
    }

    /**
     * Cancels the timer first so enforceAll cannot run while players are being restored. It
     * iterates over a copy because leaveInspection removes from states. Offline players' entries
     * are only dropped by the clear.
     */
    public void shutdown() {
        if (enforcementTask != null) {
            enforcementTask.cancel();
        }
        for (UUID uuid : new ArrayList<>(states.keySet())) {
            Player player = plugin.getServer().getPlayer(uuid);
            if (player != null) {
                leaveInspection(player, true);
            }
        }
        states.clear();
        internalTeleports.clear();
        internalGameModeChanges.clear();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onMove(PlayerMoveEvent event) {
        // PlayerTeleportEvent is a subclass of PlayerMoveEvent, so teleports are left to
        // onTeleport.
        if (event instanceof PlayerTeleportEvent) return;
        InspectState state = states.get(event.getPlayer().getUniqueId());
        if (state == null || event.getTo() == null) return;
        if (state.bounds.contains(event.getTo())) {
            state.lastSafe = event.getTo().clone();
            return;
        }
        // A move out of bounds is redirected to the last position seen inside rather than
        // cancelled.
        event.setTo(state.lastSafe.clone());
        warnBoundary(event.getPlayer(), state);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onTeleport(PlayerTeleportEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        InspectState state = states.get(playerId);
        // This class's own teleports pass unchecked; any other teleport is allowed only into the
        // box, which also updates lastSafe, while a null destination is cancelled.
        if (state == null || internalTeleports.contains(playerId)) return;
        Location destination = event.getTo();
        if (destination != null && state.bounds.contains(destination)) {
            state.lastSafe = destination.clone();
            return;
        }
        event.setCancelled(true);
        warnBoundary(event.getPlayer(), state);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        // Switching to spectator is allowed; any other target mode is cancelled unless this class
        // set it.
        if (!states.containsKey(playerId) || internalGameModeChanges.contains(playerId)) return;
        if (event.getNewGameMode() != GameMode.SPECTATOR) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(TextUtil.color("&cIm Cube-Kontrollmodus bleibt der Spectator-Modus aktiv."));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onToggleFlight(PlayerToggleFlightEvent event) {
        // Only attempts to stop flying are handled: the event is cancelled and flight is forced
        // again on the next tick if the player is still inspecting.
        if (!isInspecting(event.getPlayer()) || event.isFlying()) return;
        event.setCancelled(true);
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (isInspecting(event.getPlayer())) {
                forceInspectionFlight(event.getPlayer());
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onRestrictedCommand(PlayerCommandPreprocessEvent event) {
        if (!isInspecting(event.getPlayer())) return;
        String message = event.getMessage();
        // An empty message or a lone "/" is ignored.
        if (message == null || message.length() < 2) return;
        // For example, "/ns:TP foo" gives root "ns:tp" and plainRoot "tp", which is blocked.
        String root = message.substring(1).split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        int namespaceSeparator = root.indexOf(':');
        String plainRoot = namespaceSeparator >= 0 ? root.substring(namespaceSeparator + 1) : root;
        // Only these exact command roots are blocked; other names for them are not matched.
        if (!Set.of("gamemode", "tp", "teleport", "spectate").contains(plainRoot)) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage(TextUtil.color("&cDieser Befehl ist waehrend der Cube-Kontrolle gesperrt. Verlasse den Modus ueber das /cc-Menue."));
    }

    @SuppressWarnings("removal")
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onStartSpectating(PlayerStartSpectatingEntityEvent event) {
        // Any attempt to attach the camera to an entity is cancelled while inspecting.
        InspectState state = states.get(event.getPlayer().getUniqueId());
        if (state == null) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage(TextUtil.color("&cIm Cube-Kontrollmodus bleibt die freie Spectator-Kamera aktiv."));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Restores the player without teleporting them back and removes their entry.
        leaveInspection(event.getPlayer(), false);
    }

    /**
     * When the phase no longer allows inspection, every online inspecting player leaves with a
     * teleport back. Otherwise each player is held in spectator flight with no gliding and zero
     * fall distance, and is pulled back to lastSafe if outside, which also covers positions
     * reached without a move event.
     */
    private void enforceAll() {
        if (states.isEmpty()) return;
        if (!isInspectionPhaseAllowed()) {
            for (UUID uuid : new ArrayList<>(states.keySet())) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) {
                    player.sendMessage(TextUtil.color("&eDie erlaubte Kontrollphase ist beendet."));
                    leaveInspection(player, true);
                }
            }
            return;
        }
        for (Map.Entry<UUID, InspectState> entry : new ArrayList<>(states.entrySet())) {
            Player player = Bukkit.getPlayer(entry.getKey());
            InspectState state = entry.getValue();
            // Entries of players who are no longer online are removed without restoring anything.
            if (player == null || !player.isOnline()) {
                states.remove(entry.getKey());
                continue;
            }
            if (player.getGameMode() != GameMode.SPECTATOR) {
                forceSpectator(player);
            }
            player.setGliding(false);
            player.setFallDistance(0.0f);
            forceInspectionFlight(player);
            if (!state.bounds.contains(player.getLocation())) {
                teleportInternal(player, state.lastSafe);
            }
        }
    }

    /**
     * Each setter is only called when the value differs.
     */
    private void forceInspectionFlight(Player player) {
        if (!player.getAllowFlight()) {
            player.setAllowFlight(true);
        }
        if (!player.isFlying()) {
            player.setFlying(true);
        }
    }

    /**
     * Checked on entry and on every timer run.
     */
    private boolean isInspectionPhaseAllowed() {
        EventPhase phase = plugin.getPhaseManager().getCurrentPhase();
        return phase == EventPhase.SETUP || phase == EventPhase.LOBBY || phase == EventPhase.PROTECTION;
    }

    @SuppressWarnings("UseSpecificCatch")
    private InspectBounds createBounds(ClashTeam team, Location pasteOrigin) {
        World world = pasteOrigin.getWorld();
        // Padding is clamped to 0 to 2 blocks, default 0.35.
        double padding = Math.max(0.0, Math.min(2.0, plugin.getConfig().getDouble("cubes.inspect-padding", 0.35)));
        if (team.getSchematicName() != null && !team.getSchematicName().isBlank()) {
            File file = plugin.getSchematicManager().getSchematicFile(team.getSchematicName());
            if (file != null) {
                try {
                    WorldEditPasteService.PastedBounds bounds = WorldEditPasteService.getPastedBounds(file, pasteOrigin);
                    // The max edges get +1.0 because a block coordinate names the block's lower
                    // corner. For example, minX 10 and maxX 19 with padding 0.35 give 9.65 to
                    // 20.35.
                    return new InspectBounds(world,
                            bounds.minX() - padding, bounds.maxX() + 1.0 + padding,
                            bounds.minY() - padding, bounds.maxY() + 1.0 + padding,
                            bounds.minZ() - padding, bounds.maxZ() + 1.0 + padding);
                } catch (Exception exception) {
                    // On any failure the code logs the message and falls through to the fallback
                    // box.
                    plugin.getLogger().warning("Kontrollgrenzen konnten nicht aus der Schematic gelesen werden: " + exception.getMessage());
                }
            }
        }

        // The fallback box is centred on the paste origin, with half extents of at least 4 and a
        // default of 25. For example, origin y 64 gives 39 to 89.
        double halfWidth = Math.max(4.0, plugin.getConfig().getDouble("cubes.inspect-fallback-half-width", 25.0));
        double halfHeight = Math.max(4.0, plugin.getConfig().getDouble("cubes.inspect-fallback-half-height", 25.0));
        return new InspectBounds(world,
                pasteOrigin.getX() - halfWidth, pasteOrigin.getX() + halfWidth,
                pasteOrigin.getY() - halfHeight, pasteOrigin.getY() + halfHeight,
                pasteOrigin.getZ() - halfWidth, pasteOrigin.getZ() + halfWidth);
    }

    private void forceSpectator(Player player) {
        forceGameMode(player, GameMode.SPECTATOR);
    }

    /**
     * The finally block removes the mark even if setGameMode throws; the mark works because the
     * change event fires within setGameMode.
     */
    private void forceGameMode(Player player, GameMode gameMode) {
        UUID playerId = player.getUniqueId();
        internalGameModeChanges.add(playerId);
        try {
            player.setGameMode(gameMode);
        } finally {
            internalGameModeChanges.remove(playerId);
        }
    }

    /**
     * A null location or world is ignored; the mark is kept only for the duration of the teleport
     * call.
     */
    private void teleportInternal(Player player, Location location) {
        if (location == null || location.getWorld() == null) return;
        UUID playerId = player.getUniqueId();
        internalTeleports.add(playerId);
        try {
            player.teleport(location);
        } finally {
            internalTeleports.remove(playerId);
        }
    }

    /**
     * At most one warning per player every 1500 ms; lastWarningAt starts at 0, so the first
     * warning always shows.
     */
    private void warnBoundary(Player player, InspectState state) {
        long now = System.currentTimeMillis();
        if (now - state.lastWarningAt < 1500L) return;
        state.lastWarningAt = now;
        player.sendMessage(TextUtil.color("&cDu kannst die Schematic-Grenzen im Kontrollmodus nicht verlassen."));
    }

    /**
     * An axis-aligned box in one world whose edges are inclusive on both ends.
     */
    private record InspectBounds(World world,
                                 double minX,
                                 double maxX,
                                 double minY,
                                 double maxY,
                                 double minZ,
                                 double maxZ) {
        /**
         * Returns false for a null location, a null world or any other world.
         */
        private boolean contains(Location location) {
            return location != null && location.getWorld() != null
                    && location.getWorld().equals(world)
                    && location.getX() >= minX && location.getX() <= maxX
                    && location.getY() >= minY && location.getY() <= maxY
                    && location.getZ() >= minZ && location.getZ() <= maxZ;
        }

        private Location centerLocation(float yaw, float pitch) {
            return new Location(world,
                    (minX + maxX) / 2.0,
                    (minY + maxY) / 2.0,
                    (minZ + maxZ) / 2.0,
                    yaw,
                    pitch);
        }
    }

    /**
     * The saved values are final, while lastSafe and lastWarningAt change as the player moves and
     * gets warned.
     */
    private static final class InspectState {
        private final Location previousLocation;
        private final GameMode previousGameMode;
        private final boolean previousAllowFlight;
        private final boolean previousFlying;
        private final float previousFallDistance;
        private final Vector previousVelocity;
        private final GliderManager.InspectionGliderState gliderState;
        private final InspectBounds bounds;
        /**
         * The last location seen inside the bounds, updated by onMove and onTeleport and used to
         * snap the player back.
         */
        private Location lastSafe;
        private long lastWarningAt;

        private InspectState(Location previousLocation,
                             GameMode previousGameMode,
                             boolean previousAllowFlight,
                             boolean previousFlying,
                             float previousFallDistance,
                             Vector previousVelocity,
                             GliderManager.InspectionGliderState gliderState,
                             InspectBounds bounds,
                             Location lastSafe) {
            this.previousLocation = previousLocation;
            this.previousGameMode = previousGameMode;
            this.previousAllowFlight = previousAllowFlight;
            this.previousFlying = previousFlying;
            this.previousFallDistance = previousFallDistance;
            this.previousVelocity = previousVelocity;
            this.gliderState = gliderState;
            this.bounds = bounds;
            this.lastSafe = lastSafe;
        }
    }
}
