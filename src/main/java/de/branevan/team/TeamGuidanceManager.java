/*
 * Drives team orientation aids during the event: a repeating timer turns on the locator bar game
 * rule, sets each player's waypoint ranges and keeps two invisible armor-stand waypoints per
 * player, one toward the team's home and one toward the nearest online teammate, each shown only
 * to that player. The same tick periodically draws a dust-particle column in the team color above
 * each pasted team cube, visible only to that team's members. Original attribute and game rule
 * values are stored the first time they change and written back when the mode ends, a player is
 * suspended or forgotten, or shutdown runs. startTask clears tagged leftover entities and all
 * maps, then schedules the tick. Players being inspected by the cube inspection manager get no
 * markers, particles or changed attributes.
 */
package de.branevan.team;

import de.branevan.BraneVanPlugin;
import de.branevan.phase.EventPhase;
import de.branevan.worldedit.WorldEditPasteService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.key.Key;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public final class TeamGuidanceManager implements Listener {
    /**
     * Scoreboard tag for BlockDisplay entities; removeAllBeamDisplays and
     * removeLoadedOrphanEntities delete any display carrying it, and cleanupLegacyBeamEntities
     * also matches it with a "-" and team id suffix.
     */
    private static final String BEAM_TAG = "ccc-team-home-beam";
    /**
     * Generic tags put on every marker stand next to a per-viewer tag; the world-wide sweeps match
     * only these, so stands whose UUIDs are no longer in the maps are still found and removed.
     */
    private static final String BASE_WAYPOINT_TAG = "ccc-base-waypoint";
    private static final String PLAYER_WAYPOINT_TAG = "ccc-player-waypoint";

    private final BraneVanPlugin plugin;
    private final NamespacedKey oldNavigatorKey;
    /**
     * Viewer UUID to the UUID of the armor stand marking the team home for that viewer; at most
     * one entry per viewer, replaced whenever the stand is respawned.
     */
    private final Map<UUID, UUID> baseWaypointsByViewer = new HashMap<>();
    /**
     * Same shape as baseWaypointsByViewer, but for the marker toward the nearest teammate.
     */
    private final Map<UUID, UUID> teammateWaypointsByViewer = new HashMap<>();
    /**
     * Team ids whose anchor chunk was already scanned for beam displays; Set.add returning false
     * limits the scan to once per team until the set is cleared.
     */
    private final Set<String> cleanedLegacyBeamTeams = new HashSet<>();
    /**
     * Beam anchor per team id so the roof center, which may need the schematic file, is computed
     * once; cleared by refreshBeamDisplays, removeAllBeamDisplays and buildHomeBeacon.
     */
    private final Map<String, Location> particleBeamAnchors = new HashMap<>();
    /**
     * Base attribute values from before the first change, keyed by player UUID; kept until
     * restoreAttribute removes them.
     */
    private final Map<UUID, Double> originalTransmitRanges = new HashMap<>();
    private final Map<UUID, Double> originalReceiveRanges = new HashMap<>();
    /**
     * Per-world locator bar rule values recorded before enableLocatorBarGameRule changes anything,
     * written back by restoreLocatorBarGameRules or on world unload.
     */
    private final Map<UUID, Boolean> originalLocatorBarRules = new HashMap<>();
    /**
     * Running timer, or null when stopped, which shutdown checks before cancelling.
     */
    private BukkitTask task;
    /**
     * Ticks accumulated toward the next particle draw, advanced by the task interval on each run.
     */
    private long beamTicks;
    /**
     * Wall-clock milliseconds of the last logged tick failure, used to throttle warnings.
     */
    private long lastLocatorErrorLog;

    public TeamGuidanceManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
        // Key of the byte marker that identifies the compass items removed by removeNavigator.
        this.oldNavigatorKey = new NamespacedKey(plugin, "team_navigator");
    }

    public void startTask() {
        // Calling shutdown first cancels any running timer, so a second startTask never leaves two
        // tasks running, and restores attributes and game rules before new originals are recorded.
        shutdown();
        removeLoadedOrphanEntities();
        // The interval is read once here and clamped to at least 2 ticks, so a configured 0 or 1
        // becomes 2; a config change takes effect only on the next startTask. The first run waits
        // 20 ticks.
        long interval = Math.max(2L, plugin.getConfig().getLong("team-guidance.locator-update-ticks", 2L));
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> safeTick(interval), 20L, interval);
        // Draws beams once right away instead of waiting for the first refresh threshold.
        refreshBeamDisplays();
    }

    /**
     * Cancels the timer and undoes all changes: navigator compasses and ranges for each online
     * player, then markers, beam displays and game rules. Stored ranges of players who are not
     * online are discarded, not restored.
     */
    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            removeNavigator(player);
            restoreWaypointAttributes(player);
        }
        removeAllLocatorMarkers();
        removeAllBeamDisplays();
        restoreLocatorBarGameRules();
        originalTransmitRanges.clear();
        originalReceiveRanges.clear();
    }

    /**
     * Keeps one exception from stopping the timer; warnings are limited to one per 10 seconds, so
     * failures at 0 ms and 4000 ms log once, and one at 10000 ms logs again.
     */
    private void safeTick(long interval) {
        try {
            tick(interval);
        } catch (Throwable throwable) {
            long now = System.currentTimeMillis();
            if (now - lastLocatorErrorLog >= 10_000L) {
                lastLocatorErrorLog = now;
                plugin.getLogger().warning("Locator-Bar-Tick fehlgeschlagen, Task bleibt aktiv: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
            }
            // Nach einem Fehler keine halbfertigen Marker behalten. Der Task lebt aber weiter.
            for (Player player : Bukkit.getOnlinePlayers()) {
                removeViewerMarkers(player.getUniqueId());
            }
        }
    }


    /**
     * Shows the marker to its viewer and hides it from every other online player; as this runs on
     * each update, players who joined after the spawn are covered too. Invalid stands are ignored.
     */
    private void keepMarkerViewerLocal(Player viewer, ArmorStand marker) {
        if (viewer == null || marker == null || !marker.isValid()) {
            return;
        }
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.getUniqueId().equals(viewer.getUniqueId())) {
                other.showEntity(plugin, marker);
            } else {
                other.hideEntity(plugin, marker);
            }
        }
    }

    /**
     * Runs one tick with the configured interval, clamped to at least 2 as in startTask; the value
     * also sets how far the beam counter advances.
     */
    public void tick() {
        tick(Math.max(2L, plugin.getConfig().getLong("team-guidance.locator-update-ticks", 2L)));
    }

    private void tick(long interval) {
        // While inactive, the restore steps repeat every tick; they do nothing when no value or
        // marker is stored, so repeating is cheap.
        if (!isLocatorActive()) {
            // Ende des Modus: keine alten oder neuen Orientierungsobjekte stehen lassen.
            for (Player player : Bukkit.getOnlinePlayers()) {
                removeNavigator(player);
                restoreWaypointAttributes(player);
                removeViewerMarkers(player.getUniqueId());
            }
            restoreLocatorBarGameRules();
        } else {
            // Runs on every active tick so worlds loaded later are covered; the first recorded
            // value per world is kept.
            enableLocatorBarGameRule();
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                if (plugin.getCubeInspectionManager() != null && plugin.getCubeInspectionManager().isInspecting(viewer)) {
                    suspendPlayer(viewer);
                    continue;
                }
                // Compasses are stripped every tick, so one obtained in between is gone by the
                // next run.
                removeNavigator(viewer);
                applyWaypointAttributes(viewer);
                updateViewerMarkers(viewer);
            }
            // Viewers who left without forgetPlayer still have map entries and stands; this sweep
            // removes them.
            removeOfflineViewerMarkers();
        }

        // The counter advances whether or not the locator is active. With interval 2 and the
        // default refresh of 10, particles are drawn on every fifth run, every 10 server ticks;
        // the refresh is at least 5.
        beamTicks += interval;
        long beamRefresh = Math.max(5L, plugin.getConfig().getLong("team-guidance.beam-refresh-ticks", 10L));
        if (beamTicks >= beamRefresh) {
            beamTicks = 0L;
            renderParticleBeams();
        }
    }

    /**
     * Updates one player between timer runs: inspecting players are suspended; otherwise compasses
     * are removed and, only while the mode is active, ranges and markers are applied.
     */
    public void refreshPlayer(Player player) {
        if (player == null) {
            return;
        }
        if (plugin.getCubeInspectionManager() != null && plugin.getCubeInspectionManager().isInspecting(player)) {
            suspendPlayer(player);
            return;
        }
        removeNavigator(player);
        if (isLocatorActive()) {
            applyWaypointAttributes(player);
            updateViewerMarkers(player);
        }
    }

    /**
     * Undoes everything for one player without excluding them; the next tick or refreshPlayer
     * reapplies changes once they are no longer inspecting.
     */
    public void suspendPlayer(Player player) {
        if (player == null) {
            return;
        }
        removeNavigator(player);
        restoreWaypointAttributes(player);
        removeViewerMarkers(player.getUniqueId());
    }

    /**
     * Same steps as suspendPlayer; restoring removes the stored originals, so nothing remains kept
     * for this player.
     */
    public void forgetPlayer(Player player) {
        if (player == null) {
            return;
        }
        removeNavigator(player);
        restoreWaypointAttributes(player);
        removeViewerMarkers(player.getUniqueId());
    }

    /**
     * Strips compasses and reapplies through refreshPlayer; no target choice is stored, so nothing
     * is switched between calls.
     */
    public void toggleTarget(Player player) {
        if (player == null) {
            return;
        }
        removeNavigator(player);
        refreshPlayer(player);
    }

    /**
     * Counts only a compass with item meta carrying exactly byte 1 under the navigator key; any
     * other value or a missing entry gives false.
     */
    public boolean isNavigator(ItemStack item) {
        if (item == null || item.getType() != Material.COMPASS || !item.hasItemMeta()) {
            return false;
        }
        Byte marker = item.getItemMeta().getPersistentDataContainer().get(oldNavigatorKey, PersistentDataType.BYTE);
        return marker != null && marker == 1;
    }

    public void removeNavigator(Player player) {
        if (player == null) {
            return;
        }
        // Checks each slot up to getSize and clears only matching slots, leaving other items in
        // place.
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (isNavigator(item)) {
                player.getInventory().setItem(slot, null);
            }
        }
    }

    public void buildHomeBeacons() {
        refreshBeamDisplays();
    }

    /**
     * Drops the cached anchor first so the roof center is recomputed, processes any stored block
     * section for the team, then draws once.
     */
    public void buildHomeBeacon(ClashTeam team) {
        if (team == null) {
            return;
        }
        particleBeamAnchors.remove(team.getId());
        cleanupStoredRealBeaconStructure(team.getId());
        renderParticleBeam(team);
    }

    public void refreshBeamDisplays() {
        // removeAllBeamDisplays already clears both caches; drawing happens only when
        // display-beam-enabled is true, and renderParticleBeams checks it again together with
        // particle-column.
        removeAllBeamDisplays();
        cleanedLegacyBeamTeams.clear();
        particleBeamAnchors.clear();
        if (plugin.getConfig().getBoolean("team-guidance.display-beam-enabled", true)) {
            renderParticleBeams();
        }
    }

    public boolean isBeamStructureBlock(Location location) {
        // Der Strahl besteht nur aus Partikeln, daher gehoert kein Block dazu.
        return false;
    }

    /**
     * Active when locator-bar-enabled is true (default true) and the event phase is anything but
     * FINISHED.
     */
    private boolean isLocatorActive() {
        EventPhase phase = plugin.getPhaseManager().getCurrentPhase();
        return plugin.getConfig().getBoolean("team-guidance.locator-bar-enabled", true)
                && phase != EventPhase.FINISHED;
    }

    /**
     * MONITOR with ignoreCancelled runs only when the unload goes ahead; the recorded value is
     * written back first and its entry removed, so restoreLocatorBarGameRules does not look for
     * that world later.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldUnload(WorldUnloadEvent event) {
        UUID worldId = event.getWorld().getUID();
        Boolean original = originalLocatorBarRules.remove(worldId);
        if (original == null) {
            return;
        }
        try {
            event.getWorld().setGameRule(GameRules.LOCATOR_BAR, original);
        } catch (IllegalArgumentException ignored) {
        }
    }

    private void enableLocatorBarGameRule() {
        for (World world : Bukkit.getWorlds()) {
            UUID worldId = world.getUID();
            // A null value means the world reports nothing for the rule, so it is neither recorded
            // nor changed.
            Boolean current = world.getGameRuleValue(GameRules.LOCATOR_BAR);
            if (current == null) {
                continue;
            }

            // The value is recorded even when already true, so restoring sets true again; only
            // false is changed. If setting fails the record is dropped, so nothing is restored for
            // that world.
            originalLocatorBarRules.putIfAbsent(worldId, current);
            if (!current) {
                try {
                    world.setGameRule(GameRules.LOCATOR_BAR, true);
                } catch (IllegalArgumentException ignored) {
                    originalLocatorBarRules.remove(worldId);
                }
            }
        }
    }

    private void restoreLocatorBarGameRules() {
        // Worlds not loaded are skipped, and the map is cleared at the end either way, so their
        // recorded values are dropped.
        for (Map.Entry<UUID, Boolean> entry : new HashMap<>(originalLocatorBarRules).entrySet()) {
            World world = Bukkit.getWorld(entry.getKey());
            if (world == null) {
                continue;
            }
            try {
                world.setGameRule(GameRules.LOCATOR_BAR, entry.getValue());
            } catch (IllegalArgumentException ignored) {
            }
        }
        originalLocatorBarRules.clear();
    }


    private void applyWaypointAttributes(Player player) {
        // Receive range is at least 64 blocks, default 256; a configured 30 becomes 64.
        double range = Math.max(64.0D, plugin.getConfig().getDouble("team-guidance.locator-range", 256.0D));
        setAttribute(player, Attribute.WAYPOINT_RECEIVE_RANGE, range, originalReceiveRanges);
        // Nur unsichtbare Projektionsmarker sollen wahrnehmbar sein.
        setAttribute(player, Attribute.WAYPOINT_TRANSMIT_RANGE, 0.0D, originalTransmitRanges);
    }

    /**
     * A missing attribute instance is skipped without recording anything; a rejected value is only
     * logged, and the recorded original stays for restoring.
     */
    private void setAttribute(Player player, Attribute attribute, double value, Map<UUID, Double> originalValues) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }

        // putIfAbsent keeps the value from before the first change; since the range is rewritten
        // every tick, a plain put would record the modified value as original after the first run.
        originalValues.putIfAbsent(player.getUniqueId(), instance.getBaseValue());

        try {
            instance.setBaseValue(value);
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Locator-Bar-Attribut " + attribute.getKey() + " konnte fuer " + player.getName() + " nicht gesetzt werden.");
        }
    }

    private void restoreWaypointAttributes(Player player) {
        restoreAttribute(player, Attribute.WAYPOINT_RECEIVE_RANGE, originalReceiveRanges);
        restoreAttribute(player, Attribute.WAYPOINT_TRANSMIT_RANGE, originalTransmitRanges);
    }

    private void restoreAttribute(Player player, Attribute attribute, Map<UUID, Double> originalValues) {
        // Removing the entry makes repeated restores no-ops and leaves players whose attributes
        // were never changed untouched.
        Double original = originalValues.remove(player.getUniqueId());
        if (original == null) {
            return;
        }

        AttributeInstance instance = player.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(original);
        }
    }

    /**
     * Order matters: an inspecting viewer or one without a team loses both markers, while a home
     * that is missing or in another world removes only the base marker and the teammate marker is
     * still updated.
     */
    private void updateViewerMarkers(Player viewer) {
        if (plugin.getCubeInspectionManager() != null && plugin.getCubeInspectionManager().isInspecting(viewer)) {
            removeViewerMarkers(viewer.getUniqueId());
            return;
        }

        ClashTeam team = plugin.getTeamManager().getTeamOf(viewer.getUniqueId());
        if (team == null) {
            removeViewerMarkers(viewer.getUniqueId());
            return;
        }

        Location base = getHomeLocation(team);
        if (base == null || base.getWorld() == null || !base.getWorld().equals(viewer.getWorld())) {
            removeBaseMarker(viewer.getUniqueId());
        } else {
            updateProjectedMarker(viewer, base, baseWaypointsByViewer, BASE_WAYPOINT_TAG, Key.key("minecraft:bowtie"), teamColor(team));
        }

        Player nearestTeammate = getNearestOnlineTeammate(viewer, team);
        if (nearestTeammate == null) {
            removeTeammateMarker(viewer.getUniqueId());
        } else {
            updateProjectedMarker(viewer, nearestTeammate.getLocation(), teammateWaypointsByViewer, PLAYER_WAYPOINT_TAG, Key.key("minecraft:default"), teamColor(team));
        }
    }

    /**
     * Reuses the viewer's stand when it can: a missing stand or one in another world is replaced
     * by a new spawn, as is one whose teleport fails or that is invalid afterward; otherwise
     * style, color and visibility are reapplied. A null projection removes the marker.
     */
    private void updateProjectedMarker(Player viewer, Location target, Map<UUID, UUID> markerMap, String tag, Key style, Color color) {
        Location projected = projectNearViewer(viewer.getLocation(), target);
        if (projected == null || projected.getWorld() == null) {
            removeMarker(markerMap, viewer.getUniqueId());
            return;
        }

        ArmorStand marker = getArmorStand(markerMap.get(viewer.getUniqueId()));
        if (marker == null || !marker.getWorld().equals(projected.getWorld())) {
            removeMarker(markerMap, viewer.getUniqueId());
            marker = spawnViewerMarker(viewer, projected, tag, style, color);
            if (marker != null) {
                // The map is updated only when spawning returned a stand, so a failed spawn leaves
                // the viewer without an entry until the next update.
                markerMap.put(viewer.getUniqueId(), marker.getUniqueId());
            }
            return;
        }

        boolean teleported = marker.teleport(projected);
        if (!teleported || !marker.isValid()) {
            removeMarker(markerMap, viewer.getUniqueId());
            ArmorStand replacement = spawnViewerMarker(viewer, projected, tag, style, color);
            if (replacement != null) {
                markerMap.put(viewer.getUniqueId(), replacement.getUniqueId());
            }
            return;
        }

        configureWaypoint(marker, style, color);
        keepMarkerViewerLocal(viewer, marker);
    }

    /**
     * Puts the marker a fixed horizontal distance from the viewer along the direction to the
     * target. Example: viewer at x 0, z 0 and target at x 30, z 40 give length 50; with distance
     * 32 the marker lands at x 19.2, z 25.6.
     */
    private Location projectNearViewer(Location viewer, Location target) {
        if (viewer == null || target == null || viewer.getWorld() == null || target.getWorld() == null || !viewer.getWorld().equals(target.getWorld())) {
            return null;
        }

        double dx = target.getX() - viewer.getX();
        double dz = target.getZ() - viewer.getZ();
        double length = Math.sqrt(dx * dx + dz * dz);
        // When the target is straight above or below (horizontal length under 0.001) the direction
        // defaults to +Z, avoiding division by zero.
        if (length < 0.001D) {
            dx = 0.0D;
            dz = 1.0D;
            length = 1.0D;
        }

        // Clamped to 16..64 blocks, default 32.
        double projectionDistance = Math.max(16.0D, Math.min(64.0D, plugin.getConfig().getDouble("team-guidance.locator-projection-distance", 32.0D)));

        // Der Marker wird senkrecht weit ueber oder unter den Spieler versetzt und bleibt
        // nur fuer diesen Spieler sichtbar.
        double hiddenDepth = Math.max(48.0D, Math.min(96.0D, plugin.getConfig().getDouble("team-guidance.locator-hidden-depth", 72.0D)));
        // The offset below is preferred, then above, each kept 3 blocks inside the world. Example
        // with depth 72 and viewer at y 70: in a world spanning -64..320 below is -2, which is at
        // least -61, so it is used; in one spanning 0..256 below -2 is under 3, so above at 142 is
        // used as it is at most 253.
        double minimumY = viewer.getWorld().getMinHeight() + 3.0D;
        double maximumY = viewer.getWorld().getMaxHeight() - 3.0D;
        double belowY = viewer.getY() - hiddenDepth;
        double aboveY = viewer.getY() + hiddenDepth;
        double projectedY;
        if (belowY >= minimumY) {
            projectedY = belowY;
        } else if (aboveY <= maximumY) {
            projectedY = aboveY;
        } else {
            // If neither fits, the below value is clamped into the allowed band.
            projectedY = Math.max(minimumY, Math.min(maximumY, belowY));
        }

        return new Location(
                viewer.getWorld(),
                viewer.getX() + ((dx / length) * projectionDistance),
                projectedY,
                viewer.getZ() + ((dz / length) * projectionDistance)
        );
    }

    private ArmorStand spawnViewerMarker(Player viewer, Location location, String tag, Key style, Color color) {
        World world = location.getWorld();
        if (world == null) {
            return null;
        }

        // The consumer runs before the stand enters the world, so it is already invisible, hidden
        // by default and configured when first sent; not persistent, so it is not saved with the
        // chunk. The second tag appends the viewer UUID to the generic tag.
        ArmorStand marker = world.spawn(location, ArmorStand.class, armorStand -> {
            armorStand.setVisible(false);
            armorStand.setInvisible(true);
            armorStand.setVisibleByDefault(false);
            armorStand.setCustomNameVisible(false);
            armorStand.setGlowing(false);
            armorStand.setMarker(true);
            armorStand.setSmall(true);
            armorStand.setBasePlate(false);
            armorStand.setArms(false);
            armorStand.setGravity(false);
            armorStand.setInvulnerable(true);
            armorStand.setSilent(true);
            armorStand.setPersistent(false);
            armorStand.setRemoveWhenFarAway(false);
            armorStand.setCollidable(false);
            armorStand.setCanPickupItems(false);
            armorStand.setNoPhysics(true);
            armorStand.setCanTick(true);
            armorStand.addScoreboardTag(tag);
            armorStand.addScoreboardTag(tag + "-" + viewer.getUniqueId());
            configureWaypoint(armorStand, style, color);
        });
        // Since the stand is hidden by default, the viewer is then shown it explicitly.
        keepMarkerViewerLocal(viewer, marker);
        return marker;
    }

    /**
     * Sets style and color and gives the stand a transmit range equal to the players' receive
     * range, at least 64, so it appears on the bar while players themselves transmit 0. A rejected
     * value is ignored.
     */
    private void configureWaypoint(ArmorStand marker, Key style, Color color) {
        marker.setWaypointStyle(style);
        marker.setWaypointColor(color);
        AttributeInstance transmit = marker.getAttribute(Attribute.WAYPOINT_TRANSMIT_RANGE);
        if (transmit != null) {
            try {
                transmit.setBaseValue(Math.max(64.0D, plugin.getConfig().getDouble("team-guidance.locator-range", 256.0D)));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Closest teammate by squared distance, skipping the viewer, offline players, those being
     * inspected and those in other worlds; only a strictly smaller distance replaces, so on a tie
     * the member met first stays. Null when none qualifies.
     */
    private Player getNearestOnlineTeammate(Player viewer, ClashTeam team) {
        Player nearest = null;
        double bestDistanceSquared = Double.MAX_VALUE;
        for (UUID memberId : team.getMembers()) {
            if (memberId.equals(viewer.getUniqueId())) {
                continue;
            }
            Player teammate = Bukkit.getPlayer(memberId);
            if (teammate == null || !teammate.isOnline() || (plugin.getCubeInspectionManager() != null && plugin.getCubeInspectionManager().isInspecting(teammate)) || !teammate.getWorld().equals(viewer.getWorld())) {
                continue;
            }
            double distanceSquared = teammate.getLocation().distanceSquared(viewer.getLocation());
            if (distanceSquared < bestDistanceSquared) {
                bestDistanceSquared = distanceSquared;
                nearest = teammate;
            }
        }
        return nearest;
    }

    private Color teamColor(ClashTeam team) {
        // Maps each named team color to an RGB value; any other value falls back to a light blue.
        return switch (team.getColor()) {
            case BLACK -> Color.fromRGB(20, 20, 20);
            case DARK_BLUE -> Color.fromRGB(0, 0, 170);
            case DARK_GREEN -> Color.fromRGB(0, 170, 0);
            case DARK_AQUA -> Color.fromRGB(0, 170, 170);
            case DARK_RED -> Color.fromRGB(170, 0, 0);
            case DARK_PURPLE -> Color.fromRGB(170, 0, 170);
            case GOLD -> Color.fromRGB(255, 170, 0);
            case GRAY -> Color.fromRGB(170, 170, 170);
            case DARK_GRAY -> Color.fromRGB(85, 85, 85);
            case BLUE -> Color.fromRGB(85, 85, 255);
            case GREEN -> Color.fromRGB(85, 255, 85);
            case AQUA -> Color.fromRGB(85, 255, 255);
            case RED -> Color.fromRGB(255, 85, 85);
            case LIGHT_PURPLE -> Color.fromRGB(255, 85, 255);
            case YELLOW -> Color.fromRGB(255, 255, 85);
            case WHITE -> Color.WHITE;
            default -> Color.fromRGB(120, 220, 255);
        };
    }

    /**
     * Prefers the cube center, else the team spawn; both may be null, which callers check.
     */
    private Location getHomeLocation(ClashTeam team) {
        if (team.getCubeCenter() != null) {
            return team.getCubeCenter();
        }
        return team.getTeamSpawn();
    }

    /**
     * Returns only valid armor stands, so a removed entity makes callers spawn a new one.
     */
    private ArmorStand getArmorStand(UUID uuid) {
        Entity entity = findEntity(uuid);
        return entity instanceof ArmorStand armorStand && armorStand.isValid() ? armorStand : null;
    }

    /**
     * Searches every loaded world since a marker may be in any of them; a null UUID yields null,
     * so removeMarker works for viewers with no entry.
     */
    private Entity findEntity(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        for (World world : Bukkit.getWorlds()) {
            Entity entity = world.getEntity(uuid);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    private void removeOfflineViewerMarkers() {
        Set<UUID> online = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            online.add(player.getUniqueId());
        }
        // Key sets are copied because removeViewerMarkers removes entries from both maps during
        // the loop.
        for (UUID viewerId : new ArrayList<>(baseWaypointsByViewer.keySet())) {
            if (!online.contains(viewerId)) {
                removeViewerMarkers(viewerId);
            }
        }
        for (UUID viewerId : new ArrayList<>(teammateWaypointsByViewer.keySet())) {
            if (!online.contains(viewerId)) {
                removeViewerMarkers(viewerId);
            }
        }
    }

    private void removeViewerMarkers(UUID viewerId) {
        removeBaseMarker(viewerId);
        removeTeammateMarker(viewerId);
    }

    private void removeBaseMarker(UUID viewerId) {
        removeMarker(baseWaypointsByViewer, viewerId);
    }

    private void removeTeammateMarker(UUID viewerId) {
        removeMarker(teammateWaypointsByViewer, viewerId);
    }

    /**
     * The entry is removed even when no entity is found, so a stand that is gone or not loaded
     * leaves no stale id behind.
     */
    private void removeMarker(Map<UUID, UUID> map, UUID viewerId) {
        UUID entityId = map.remove(viewerId);
        Entity entity = findEntity(entityId);
        if (entity != null) {
            entity.remove();
        }
    }

    /**
     * Removes mapped stands first, then scans loaded worlds for the generic tags to catch stands
     * not in the maps.
     */
    private void removeAllLocatorMarkers() {
        for (UUID viewerId : new ArrayList<>(baseWaypointsByViewer.keySet())) {
            removeBaseMarker(viewerId);
        }
        for (UUID viewerId : new ArrayList<>(teammateWaypointsByViewer.keySet())) {
            removeTeammateMarker(viewerId);
        }
        for (World world : Bukkit.getWorlds()) {
            for (ArmorStand armorStand : world.getEntitiesByClass(ArmorStand.class)) {
                if (armorStand.getScoreboardTags().contains(BASE_WAYPOINT_TAG) || armorStand.getScoreboardTags().contains(PLAYER_WAYPOINT_TAG)) {
                    armorStand.remove();
                }
            }
        }
    }

    /**
     * Both options default to true; either being false skips drawing but leaves the caches as they
     * are.
     */
    private void renderParticleBeams() {
        if (!plugin.getConfig().getBoolean("team-guidance.display-beam-enabled", true)
                || !plugin.getConfig().getBoolean("team-guidance.particle-column", true)) {
            return;
        }
        for (ClashTeam team : plugin.getTeamManager().getTeams()) {
            renderParticleBeam(team);
        }
    }

    /**
     * Draws only for a team whose cube is pasted and whose home has a world; any stored block
     * section is processed before the anchor is resolved.
     */
    private void renderParticleBeam(ClashTeam team) {
        if (team == null || !plugin.getCubeManager().isTeamCubePasted(team.getId())) {
            return;
        }
        Location fallback = getHomeLocation(team);
        if (fallback == null || fallback.getWorld() == null) {
            return;
        }
        cleanupStoredRealBeaconStructure(team.getId());
        Location roofCenter = getCachedBeamRoofCenter(team, fallback);
        if (roofCenter == null || roofCenter.getWorld() == null) {
            return;
        }
        cleanupLegacyBeamEntities(team.getId(), roofCenter);

        World world = roofCenter.getWorld();
        // Horizontal range clamped to 64..10000, default 2048, compared squared to avoid a square
        // root.
        double maxDistance = Math.max(64.0D, Math.min(10_000.0D, plugin.getConfig().getDouble("team-guidance.particle-max-distance", 2048.0D)));
        double maxDistanceSquared = maxDistance * maxDistance;
        double configuredStep = Math.max(1.0D, Math.min(8.0D, plugin.getConfig().getDouble("team-guidance.particle-step", 1.75D)));
        double startY = Math.max(world.getMinHeight() + 1.0D, roofCenter.getY());
        double endY = world.getMaxHeight() - 1.0D;
        double height = Math.max(1.0D, endY - startY);
        int maximumPoints = Math.max(24, Math.min(192, plugin.getConfig().getInt("team-guidance.particle-max-points", 160)));
        // Step is the larger of the configured spacing (1..8, default 1.75) and height over the
        // point cap (24..192, default 160), so a column never exceeds the cap. Example: roof at y
        // 100, max height 320: height 219, 219/160 is about 1.37, so step 1.75 gives points from y
        // 100 to 318.75, 126 in all.
        double step = Math.max(configuredStep, height / maximumPoints);
        float size = (float) Math.max(0.5D, Math.min(4.0D, plugin.getConfig().getDouble("team-guidance.particle-size", 1.7D)));
        int particlesPerPoint = Math.max(1, Math.min(5, plugin.getConfig().getInt("team-guidance.particle-count-per-point", 2)));
        Particle.DustOptions dust = new Particle.DustOptions(teamColor(team), size);

        // Particles go through each chosen player's spawnParticle, so only those players receive
        // them; the final true forces display at long range.
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (!viewer.getWorld().equals(world)) {
                continue;
            }
            if (plugin.getCubeInspectionManager() != null && plugin.getCubeInspectionManager().isInspecting(viewer)) {
                continue;
            }

            // Nur Mitglieder des eigenen Teams sehen den Strahl.
            ClashTeam viewerTeam = plugin.getTeamManager().getTeamOf(viewer.getUniqueId());
            if (viewerTeam == null || !viewerTeam.getId().equalsIgnoreCase(team.getId())) {
                continue;
            }

            // Only horizontal distance counts, so a viewer far above or below the roof still sees
            // the column.
            double dx = viewer.getLocation().getX() - roofCenter.getX();
            double dz = viewer.getLocation().getZ() - roofCenter.getZ();
            if ((dx * dx) + (dz * dz) > maxDistanceSquared) {
                continue;
            }

            for (double y = startY; y <= endY; y += step) {
                viewer.spawnParticle(
                        Particle.DUST,
                        roofCenter.getX(),
                        y,
                        roofCenter.getZ(),
                        particlesPerPoint,
                        0.08D,
                        0.03D,
                        0.08D,
                        0.0D,
                        dust,
                        true
                );
            }
        }
    }

    /**
     * Runs at most once per team until cleanedLegacyBeamTeams is cleared; the anchor chunk is
     * loaded so its entities can be listed, then displays with the generic or team-specific tag
     * are removed.
     */
    private void cleanupLegacyBeamEntities(String teamId, Location anchor) {
        if (teamId == null || anchor == null || anchor.getWorld() == null) {
            return;
        }
        if (!cleanedLegacyBeamTeams.add(teamId)) {
            return;
        }
        World world = anchor.getWorld();
        // Shifting by 4 turns block into chunk coordinates, flooring negatives: block x -17 is
        // chunk -2.
        Chunk chunk = world.getChunkAt(anchor.getBlockX() >> 4, anchor.getBlockZ() >> 4);
        if (!chunk.isLoaded()) {
            chunk.load();
        }

        String teamTag = BEAM_TAG + "-" + teamId;
        for (Entity entity : chunk.getEntities()) {
            if (!(entity instanceof BlockDisplay display)) {
                continue;
            }
            if (display.getScoreboardTags().contains(BEAM_TAG) || display.getScoreboardTags().contains(teamTag)) {
                display.remove();
            }
        }
    }

    /**
     * The cache is used only when it is in the home's world; it is cloned when stored and when
     * returned, so callers cannot change it.
     */
    private Location getCachedBeamRoofCenter(ClashTeam team, Location fallback) {
        Location cached = particleBeamAnchors.get(team.getId());
        if (cached != null && cached.getWorld() != null && fallback.getWorld() != null && cached.getWorld().equals(fallback.getWorld())) {
            return cached.clone();
        }
        Location calculated = getBeamRoofCenter(team, fallback);
        if (calculated != null) {
            particleBeamAnchors.put(team.getId(), calculated.clone());
        }
        return calculated;
    }

    /**
     * Roof center from the pasted schematic bounds, 1.05 above the top, capped at max height minus
     * 1. Without a usable schematic, or if reading bounds fails (logged), uses the home block
     * center raised by an estimated half height (at least 4, default 22) plus 1: home at block y
     * 64 gives y 87.
     */
    private Location getBeamRoofCenter(ClashTeam team, Location fallback) {
        World world = fallback.getWorld();
        if (world == null) {
            return null;
        }
        if (team.getSchematicName() != null && !team.getSchematicName().isBlank()) {
            File file = plugin.getSchematicManager().getSchematicFile(team.getSchematicName());
            if (file != null) {
                try {
                    WorldEditPasteService.PastedBounds bounds = WorldEditPasteService.getPastedBounds(file, fallback);
                    return new Location(world, bounds.centerX(), Math.min(world.getMaxHeight() - 1.0D, bounds.maxY() + 1.05D), bounds.centerZ());
                } catch (Exception exception) {
                    plugin.getLogger().warning("Schematic-Dach fuer Team " + team.getDisplayName() + " konnte nicht gelesen werden: " + exception.getMessage());
                }
            }
        }

        int fallbackHalfHeight = Math.max(4, plugin.getConfig().getInt("cubes.estimated-half-height", 22));
        return new Location(
                world,
                fallback.getBlockX() + 0.5D,
                Math.min(world.getMaxHeight() - 1.0D, fallback.getBlockY() + fallbackHalfHeight + 1.0D),
                fallback.getBlockZ() + 0.5D
        );
    }

    /**
     * Removes every beam-tagged display in loaded worlds, then clears both caches so the next draw
     * recomputes anchors and rescans chunks.
     */
    private void removeAllBeamDisplays() {
        for (World world : Bukkit.getWorlds()) {
            for (BlockDisplay display : world.getEntitiesByClass(BlockDisplay.class)) {
                if (display.getScoreboardTags().contains(BEAM_TAG)) {
                    display.remove();
                }
            }
        }
        cleanedLegacyBeamTeams.clear();
        particleBeamAnchors.clear();
    }

    /**
     * Processes a block position stored under team-guidance.beacons.<teamId>, if the cleanup
     * option is on; needs a non-blank world-uid and a base-y, while x and z default to 0 when
     * absent.
     */
    private void cleanupStoredRealBeaconStructure(String teamId) {
        if (!plugin.getConfig().getBoolean("team-guidance.cleanup-real-beacon-migration", true)) {
            return;
        }
        String base = "team-guidance.beacons." + teamId + ".";
        String worldText = plugin.getConfig().getString(base + "world-uid", "");
        if (worldText.isBlank() || !plugin.getConfig().contains(base + "base-y")) {
            return;
        }

        try {
            World world = Bukkit.getWorld(UUID.fromString(worldText));
            int x = plugin.getConfig().getInt(base + "x");
            int y = plugin.getConfig().getInt(base + "base-y");
            int z = plugin.getConfig().getInt(base + "z");
            if (world != null) {
                // Only blocks of the expected type are cleared: a beacon one above base, stained
                // glass two above and iron blocks in the 3x3 base layer; false skips physics
                // updates.
                world.getChunkAt(x >> 4, z >> 4).load();
                Block beacon = world.getBlockAt(x, y + 1, z);
                if (beacon.getType() == Material.BEACON) {
                    beacon.setType(Material.AIR, false);
                }
                Block glass = world.getBlockAt(x, y + 2, z);
                if (glass.getType().name().endsWith("_STAINED_GLASS")) {
                    glass.setType(Material.AIR, false);
                }
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        Block foundation = world.getBlockAt(x + dx, y, z + dz);
                        if (foundation.getType() == Material.IRON_BLOCK) {
                            foundation.setType(Material.AIR, false);
                        }
                    }
                }
            }
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Gespeicherte alte Beacon-Position von Team " + teamId + " ist ungueltig und wird verworfen.");
        }

        // A malformed world-uid makes UUID.fromString throw and is logged; either way, and also
        // when the world is not loaded, the section is deleted and the config saved, so each
        // stored entry is processed once.
        plugin.getConfig().set("team-guidance.beacons." + teamId, null);
        plugin.saveConfig();
    }

    /**
     * Run by startTask: removes tagged stands and displays in loaded worlds and clears both marker
     * maps and both beam caches, so the new task starts with no references to earlier entities.
     */
    private void removeLoadedOrphanEntities() {
        for (World world : Bukkit.getWorlds()) {
            for (ArmorStand armorStand : world.getEntitiesByClass(ArmorStand.class)) {
                if (armorStand.getScoreboardTags().contains(BASE_WAYPOINT_TAG) || armorStand.getScoreboardTags().contains(PLAYER_WAYPOINT_TAG)) {
                    armorStand.remove();
                }
            }
            for (BlockDisplay display : world.getEntitiesByClass(BlockDisplay.class)) {
                if (display.getScoreboardTags().contains(BEAM_TAG)) {
                    display.remove();
                }
            }
        }
        baseWaypointsByViewer.clear();
        teammateWaypointsByViewer.clear();
        cleanedLegacyBeamTeams.clear();
        particleBeamAnchors.clear();
    }
}
