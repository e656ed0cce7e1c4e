/*
 * Guards an event arena against block changes and player movement, following the current
 * EventPhase from the plugin's phase manager. In the lobby phase all breaking and placing is
 * refused. In PROTECTION and MAIN, a column above the main island (as judged by the main island
 * manager) is closed to building and entry, and team-cube bedrock is shielded from pistons, TNT,
 * fluids, fire and explosions. In FINALE, only blocks placed during the finale and enemy beds
 * inside the pasted schematic bounds may be removed. The move, teleport, vehicle, mount and
 * respawn handlers share per-player maps: last warning time, last position outside the column, and
 * pending evacuations. The last two are reset when a phase change is noticed, and scheduled tasks
 * re-check phase and position on the next tick before teleporting anyone.
 */
package de.branevan.listener;

import de.branevan.BraneVanPlugin;
import de.branevan.finale.FinaleManager;
import de.branevan.phase.EventPhase;
import de.branevan.team.ClashTeam;
import de.branevan.util.TextUtil;
import de.branevan.worldedit.WorldEditPasteService;

import io.papermc.paper.entity.TeleportFlag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.util.Vector;

public final class BuildProtectionListener implements Listener {

    private final BraneVanPlugin plugin;
    /**
     * Last warning time in milliseconds per player. It is shared by warn (2000 ms gap) and
     * warnCubeBedrock (1500 ms gap), so a message of one kind can hold back a message of the
     * other.
     */
    private final Map<UUID, Long> lastWarning = new HashMap<>();
    /**
     * Players who already have an evacuation task scheduled; queueEvacuation relies on add()
     * returning false to schedule at most one task per player until it runs.
     */
    private final Set<UUID> pendingEvacuations = new HashSet<>();
    /**
     * Last position seen outside the restricted column during PROTECTION, used as the return point
     * when a player tries to get in. It is emptied by syncPhaseTracking on a phase change, and the
     * entry for a player is dropped on an authorized launch teleport.
     */
    private final Map<UUID, Location> lastSafeOutside = new HashMap<>();
    /**
     * Phase seen by the last syncPhaseTracking call; it starts as null, so the first call that
     * sees a phase resets the maps.
     */
    private EventPhase trackedPhase;

    public BuildProtectionListener(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (plugin.getPhaseManager().isLobbyPhase()) {
            event.setCancelled(true);
            warn(event.getPlayer());
            return;
        }
        if (isCubeSecurityActive() && plugin.getCubeManager().isProtectedCubeBedrock(event.getBlock())) {
            event.setCancelled(true);
            warnCubeBedrock(event.getPlayer());
            return;
        }
        // Inside the finale box, the player's own bed is refused and an enemy bed is allowed and
        // announced. A finale-placed block is allowed, and its mark is dropped after the break;
        // anything else in the box is refused.
        if (plugin.getPhaseManager().getCurrentPhase() == EventPhase.FINALE && isInsideFinaleSchematicVolume(event.getBlock().getLocation())) {
            FinaleManager.BedBreakResult bedResult = plugin.getFinaleManager().canBreakFinaleBed(event.getPlayer(), event.getBlock());
            if (bedResult == FinaleManager.BedBreakResult.OWN_BED) {
                event.setCancelled(true);
                event.getPlayer().sendMessage(TextUtil.color("&cDas eigene Finale-Bett kann nicht abgebaut werden."));
                return;
            }
            if (bedResult == FinaleManager.BedBreakResult.ALLOW) {
                plugin.getFinaleManager().announceFinaleBedDestroyed(event.getPlayer(), event.getBlock());
                return;
            }
            if (plugin.getFinaleManager().isFinalePlacedBlock(event.getBlock())) {
                // The block still exists while the event runs, so the mark is only forgotten a
                // tick later if the position is air by then; a break cancelled by another listener
                // therefore keeps its mark.
                schedulePlacedBlockCleanup(event.getBlock());
                return;
            }
            event.setCancelled(true);
            warnFinaleSchematic(event.getPlayer());
            return;
        }
        // During FINALE, isProtected is true beyond the schematic's horizontal footprint, so
        // breaks out there are refused as well.
        if (isProtected(event.getBlock().getLocation())) {
            event.setCancelled(true);
            warn(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (isBedrockExploitPlacement(event.getBlockPlaced())) {
            event.setCancelled(true);
            warnCubeBedrock(event.getPlayer());
            return;
        }
        if (!plugin.getPhaseManager().isLobbyPhase() && !isProtected(event.getBlockPlaced().getLocation())) {
            if (plugin.getPhaseManager().getCurrentPhase() == EventPhase.FINALE
                    && isInsideFinaleSchematicVolume(event.getBlockPlaced().getLocation())) {
                plugin.getFinaleManager().markFinalePlacedBlock(event.getBlockPlaced());
            }
            return;
        }
        event.setCancelled(true);
        warn(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMultiPlace(BlockMultiPlaceEvent event) {
        if (plugin.getPhaseManager().getCurrentPhase() != EventPhase.FINALE) {
            return;
        }
        // The replaced states list every position the placement covers, not only the clicked one,
        // so each part of a multi-block placement gets marked.
        for (BlockState replaced : event.getReplacedBlockStates()) {
            Block block = replaced.getBlock();
            if (isInsideFinaleSchematicVolume(block.getLocation())) {
                plugin.getFinaleManager().markFinalePlacedBlock(block);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // Liquid lands in the neighbour on the clicked face, so that position is checked rather
        // than the clicked block itself.
        Location target = event.getBlockClicked().getRelative(event.getBlockFace()).getLocation();
        if (isProtected(target)) {
            event.setCancelled(true);
            warn(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        // In the finale, filling a bucket also counts as changing the schematic, unless the liquid
        // block was placed during the finale.
        if (isProtected(event.getBlockClicked().getLocation()) || shouldProtectFromFinaleMutation(event.getBlockClicked())) {
            event.setCancelled(true);
            warn(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        Block clicked = event.getClickedBlock();
        // Any click on a block in a protected location is cancelled, which also blocks using
        // doors, buttons or containers there. Clicks into air have no block and pass.
        if (clicked != null && isProtected(clicked.getLocation())) {
            event.setCancelled(true);
            warn(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        if (isProtected(event.getRightClicked().getLocation())) {
            event.setCancelled(true);
            warn(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakByEntityEvent event) {
        // No warning is sent, because the breaking entity need not be a player.
        if (isProtected(event.getEntity().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingPlace(HangingPlaceEvent event) {
        if (isProtected(event.getBlock().getLocation())) {
            event.setCancelled(true);
            // The placing player can be null, so the warning is only sent when one exists.
            if (event.getPlayer() != null) {
                warn(event.getPlayer());
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        // Both source and destination are tested, so fluid can neither spread out of nor into a
        // guarded block.
        if (isProtected(event.getBlock().getLocation()) || isProtected(event.getToBlock().getLocation())
                || shouldProtectFromFinaleMutation(event.getBlock()) || shouldProtectFromFinaleMutation(event.getToBlock())
                || shouldProtectCubeBedrock(event.getBlock()) || shouldProtectCubeBedrock(event.getToBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        if (isProtected(event.getBlock().getLocation()) || shouldProtectFromFinaleMutation(event.getBlock())
                || shouldProtectCubeBedrock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        if (isProtected(event.getBlock().getLocation()) || shouldProtectFromFinaleMutation(event.getBlock())
                || shouldProtectCubeBedrock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        if (isProtected(event.getBlock().getLocation()) || shouldProtectFromFinaleMutation(event.getBlock())
                || shouldProtectCubeBedrock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Guarded blocks are removed from the explosion's block list instead of cancelling the
        // event, so the blast still hits entities and other blocks. Finale-placed blocks left in
        // the list are then scheduled for cleanup of their marks.
        event.blockList().removeIf(block -> shouldProtectFromFinaleMutation(block)
                || shouldProtectCubeBedrock(block)
                || isProtected(block.getLocation()));
        scheduleExplosionPlacedBlockCleanup(event.blockList());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(block -> shouldProtectFromFinaleMutation(block)
                || shouldProtectCubeBedrock(block)
                || isProtected(block.getLocation()));
        scheduleExplosionPlacedBlockCleanup(event.blockList());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // A piston right next to cube bedrock is stopped outright. Otherwise each moved block is
        // checked both where it is and one step along the piston direction, where it would end up.
        if (isCubeSecurityActive() && plugin.getCubeManager().isAdjacentToProtectedCubeBedrock(event.getBlock())) {
            event.setCancelled(true);
            return;
        }
        if (event.getBlocks().stream().anyMatch(block -> isProtected(block.getLocation())
                || isProtected(block.getRelative(event.getDirection()).getLocation())
                || shouldProtectFromFinaleMutation(block)
                || shouldProtectFromFinaleMutation(block.getRelative(event.getDirection()))
                || shouldProtectCubeBedrock(block)
                || shouldProtectCubeBedrock(block.getRelative(event.getDirection())))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        // Same checks as onPistonExtend, applied to the piston's block list and direction during
        // retraction.
        if (isCubeSecurityActive() && plugin.getCubeManager().isAdjacentToProtectedCubeBedrock(event.getBlock())) {
            event.setCancelled(true);
            return;
        }
        if (event.getBlocks().stream().anyMatch(block -> isProtected(block.getLocation())
                || isProtected(block.getRelative(event.getDirection()).getLocation())
                || shouldProtectFromFinaleMutation(block)
                || shouldProtectFromFinaleMutation(block.getRelative(event.getDirection()))
                || shouldProtectCubeBedrock(block)
                || shouldProtectCubeBedrock(block.getRelative(event.getDirection())))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onStructureGrow(StructureGrowEvent event) {
        // Growth is cancelled as a whole as soon as any one of its new blocks falls on a guarded
        // position.
        for (BlockState state : event.getBlocks()) {
            if (isProtected(state.getLocation()) || shouldProtectFromFinaleMutation(state.getBlock())
                    || shouldProtectCubeBedrock(state.getBlock())) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        // Only moves that change block are processed, so turning the head or moving within one
        // block costs nothing.
        if (to == null || sameBlock(event.getFrom(), to)) {
            return;
        }
        Player player = event.getPlayer();
        // Phase sync runs before the entry checks, so a remembered position from an earlier phase
        // is never used.
        syncPhaseTracking();
        Location from = event.getFrom();
        if (!shouldBlockIslandEntry(player)) {
            return;
        }
        boolean wasInside = isInsideRestrictedUpperArea(from);
        boolean isInside = isInsideRestrictedUpperArea(to);
        // Besides the start and end points, the straight path between them is tested. A fast move
        // that passes over part of the column within a single event is caught this way.
        boolean crossesRestrictedArea = pathCrossesRestrictedUpperArea(from, to);
        EventPhase phase = plugin.getPhaseManager().getCurrentPhase();
        UUID uuid = player.getUniqueId();
        // In PROTECTION, a player already inside with no remembered outside point may move freely,
        // and their first position outside is remembered. A move that stays fully outside updates
        // the remembered point. Any other move sends the player back to the remembered point, or
        // to the move's start if there is none.
        if (phase == EventPhase.PROTECTION) {
            Location rememberedOutside = lastSafeOutside.get(uuid);
            if (rememberedOutside == null && wasInside) {
                if (!isInside) {
                    lastSafeOutside.put(uuid, to.clone());
                }
                return;
            }
            if (rememberedOutside == null && !wasInside && !isInside && !crossesRestrictedArea) {
                lastSafeOutside.put(uuid, to.clone());
                return;
            }
            if (!wasInside && !isInside && !crossesRestrictedArea) {
                lastSafeOutside.put(uuid, to.clone());
                return;
            }
            blockFastEntry(event, rememberedOutside != null ? rememberedOutside : from);
            warn(player);
            return;
        }
        // In MAIN nobody may stay in the column. A move that starts inside is undone and an
        // evacuation to the team base is queued. A move that enters or crosses the column is
        // undone.
        if (phase == EventPhase.MAIN) {
            if (wasInside) {
                event.setTo(from);
                player.setVelocity(new Vector(0, 0, 0));
                player.setFallDistance(0.0f);
                queueEvacuation(player);
                warn(player);
                return;
            }
            if (isInside || crossesRestrictedArea) {
                blockFastEntry(event, from);
                warn(player);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Location to = event.getTo();
        Player player = event.getPlayer();
        syncPhaseTracking();
        if (to == null || !shouldBlockIslandEntry(player)) {
            return;
        }
        EventPhase phase = plugin.getPhaseManager().getCurrentPhase();
        boolean wasInside = isInsideRestrictedUpperArea(event.getFrom());
        boolean isInside = isInsideRestrictedUpperArea(to);
        UUID uuid = player.getUniqueId();
        // During PROTECTION, a PLUGIN teleport to within 3 blocks of the spot one block above the
        // lobby center is let through. The remembered outside point is then dropped, which lets
        // the player move inside afterwards.
        if (phase == EventPhase.PROTECTION
                && event.getCause() == PlayerTeleportEvent.TeleportCause.PLUGIN
                && isAuthorizedProtectionLaunch(to)) {
            lastSafeOutside.remove(uuid);
            return;
        }
        if (phase == EventPhase.PROTECTION) {
            Location rememberedOutside = lastSafeOutside.get(uuid);
            if (rememberedOutside == null && wasInside) {
                if (!isInside) {
                    lastSafeOutside.put(uuid, to.clone());
                }
                return;
            }
            // Teleports that end outside the column are allowed, and their destination becomes the
            // new remembered point.
            if (!isInside) {
                lastSafeOutside.put(uuid, to.clone());
                return;
            }
            event.setCancelled(true);
            player.setFallDistance(0.0f);
            player.setVelocity(new Vector(0, 0, 0));
            // A player already inside who has a remembered point is moved back there on the next
            // tick, but only if still online, still in PROTECTION and still inside. That teleport
            // passes through this handler again, which accepts it because its destination is
            // outside.
            if (rememberedOutside != null && wasInside) {
                Location safe = rememberedOutside.clone();
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()
                            && plugin.getPhaseManager().getCurrentPhase() == EventPhase.PROTECTION
                            && isInsideRestrictedUpperArea(player.getLocation())) {
                        player.teleport(safe, PlayerTeleportEvent.TeleportCause.PLUGIN);
                    }
                });
            }
            warn(player);
            return;
        }
        // In MAIN a teleport into the column is refused; if the player was already inside, an
        // evacuation is queued too.
        if (phase == EventPhase.MAIN && isInside) {
            event.setCancelled(true);
            player.setFallDistance(0.0f);
            player.setVelocity(new Vector(0, 0, 0));
            if (wasInside) {
                queueEvacuation(player);
            }
            warn(player);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent event) {
        EventPhase phase = plugin.getPhaseManager().getCurrentPhase();
        if (phase != EventPhase.PROTECTION && phase != EventPhase.MAIN) {
            return;
        }
        boolean noPersonalSpawn = !event.isBedSpawn() && !event.isAnchorSpawn();
        if (!noPersonalSpawn && !isInsideRestrictedUpperArea(event.getRespawnLocation())) {
            return;
        }
        Location destination = getSafeReturnLocation(event.getPlayer(), event.getRespawnLocation());
        if (destination != null) {
            event.setRespawnLocation(destination);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onVehicleMove(VehicleMoveEvent event) {
        if (sameBlock(event.getFrom(), event.getTo())) {
            return;
        }
        boolean wasInside = isInsideRestrictedUpperArea(event.getFrom());
        boolean isInside = isInsideRestrictedUpperArea(event.getTo());
        boolean crossesRestrictedArea = pathCrossesRestrictedUpperArea(event.getFrom(), event.getTo());
        if (!isInside && !crossesRestrictedArea) {
            return;
        }
        EventPhase phase = plugin.getPhaseManager().getCurrentPhase();
        boolean protectionActive = phase == EventPhase.PROTECTION;
        boolean mainActive = phase == EventPhase.MAIN;
        if (!protectionActive && !mainActive) {
            return;
        }
        // In PROTECTION a vehicle that is already inside is left alone, matching the rule that
        // lets players already inside move there.
        if (wasInside && !mainActive) {
            return;
        }
        Vehicle vehicle = event.getVehicle();
        vehicle.setVelocity(new Vector(0, 0, 0));
        // Passengers must be kept, or the server refuses to teleport a vehicle that carries any.
        vehicle.teleport(event.getFrom(), PlayerTeleportEvent.TeleportCause.PLUGIN, TeleportFlag.EntityState.RETAIN_PASSENGERS);
        // Passengers covered by the entry rules are warned; in MAIN, those who were already inside
        // also get an evacuation queued.
        for (Entity passenger : vehicle.getPassengers()) {
            if (passenger instanceof Player player && shouldBlockIslandEntry(player)) {
                if (mainActive && wasInside) {
                    queueEvacuation(player);
                }
                warn(player);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMount(EntityMountEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // A player covered by the entry rules may not mount anything that stands inside the
        // column.
        if (!shouldBlockIslandEntry(player) || !isInsideRestrictedUpperArea(event.getMount().getLocation())) {
            return;
        }
        event.setCancelled(true);
        warn(player);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Entries in lastSafeOutside are kept on quit and only cleared at the next phase change.
        UUID uuid = event.getPlayer().getUniqueId();
        lastWarning.remove(uuid);
        pendingEvacuations.remove(uuid);
    }

    /**
     * Called from onMove and onTeleport. When the phase differs from the last one seen, remembered
     * outside points and pending-evacuation flags are dropped. Tasks that are already scheduled
     * still run, but they re-check the phase themselves.
     */
    private void syncPhaseTracking() {
        EventPhase current = plugin.getPhaseManager().getCurrentPhase();
        if (current == trackedPhase) {
            return;
        }
        trackedPhase = current;
        lastSafeOutside.clear();
        pendingEvacuations.clear();
    }

    private void blockFastEntry(PlayerMoveEvent event, Location safeLocation) {
        // A null safe location falls back to the move's origin; a given one is cloned, so the
        // entry stored in lastSafeOutside is not handed to the event.
        Location fallback = safeLocation == null ? event.getFrom() : safeLocation.clone();
        event.setTo(fallback);
        Player player = event.getPlayer();
        player.setVelocity(new Vector(0, 0, 0));
        player.setFallDistance(0.0f);
    }

    /**
     * Segment-versus-box test. The path from→to is written as from + t·(to−from) with t in [0,1],
     * and each axis narrows the t range to where the point is inside the box; an empty range means
     * no hit. The box is the pasted bounds plus the buffer (clamped to 0..32) and 0.35 on X and Z,
     * plus the vertical buffer (clamped to 0..16) below, and reaches 16 above the world height.
     * Example: minX 100, maxX 140 and buffer 3 give X from 96.65 to 144.35.
     */
    private boolean pathCrossesRestrictedUpperArea(Location from, Location to) {
        if (from == null || to == null || from.getWorld() == null || to.getWorld() == null
                || !from.getWorld().equals(to.getWorld()) || plugin.getMainIslandManager() == null) {
            return false;
        }
        WorldEditPasteService.PastedBounds bounds = plugin.getMainIslandManager().getPastedBounds();
        if (bounds == null) {
            return false;
        }
        int buffer = Math.max(0, Math.min(32, plugin.getConfig().getInt("main-island.protection.buffer", 3)));
        int verticalBuffer = Math.max(0, Math.min(16, plugin.getConfig().getInt("main-island.protection.vertical-buffer", 2)));
        double margin = 0.35D;
        double minX = bounds.minX() - buffer - margin;
        // Adding 1 covers the full width of the last block, because block coordinates mark a
        // block's lower corner.
        double maxX = bounds.maxX() + 1.0D + buffer + margin;
        double minY = bounds.minY() - verticalBuffer;
        double maxY = from.getWorld().getMaxHeight() + 16.0D;
        double minZ = bounds.minZ() - buffer - margin;
        double maxZ = bounds.maxZ() + 1.0D + buffer + margin;
        // The three calls share one range array, so each axis narrows what the previous axis left;
        // the && stops at the first axis that empties it.
        double[] range = new double[] { 0.0D, 1.0D };
        return clipSegmentAxis(from.getX(), to.getX() - from.getX(), minX, maxX, range)
                && clipSegmentAxis(from.getY(), to.getY() - from.getY(), minY, maxY, range)
                && clipSegmentAxis(from.getZ(), to.getZ() - from.getZ(), minZ, maxZ, range);
    }

    // Narrows the segment parameter range to the part inside [minimum, maximum] on one axis.
    private boolean clipSegmentAxis(double origin, double delta, double minimum, double maximum, double[] range) {
        // A near-zero delta means no motion on this axis, so the answer is just whether the origin
        // lies within the bounds, and the range stays unchanged.
        if (Math.abs(delta) < 1.0E-9D) {
            return origin >= minimum && origin <= maximum;
        }
        // Example: origin 90, delta 10 and bounds 96.65..144.35 give t 0.665 and 5.435, so the
        // range [0,1] narrows to [0.665,1].
        double first = (minimum - origin) / delta;
        double second = (maximum - origin) / delta;
        if (first > second) {
            double swap = first;
            first = second;
            second = swap;
        }
        range[0] = Math.max(range[0], first);
        range[1] = Math.min(range[1], second);
        return range[0] <= range[1];
    }

    private boolean isInsideFinaleSchematicVolume(Location location) {
        // Inclusive block-coordinate test against the pasted bounds. It returns false when bounds
        // or center are unknown or the center lies in another world.
        if (location == null || location.getWorld() == null || plugin.getMainIslandManager() == null) {
            return false;
        }
        WorldEditPasteService.PastedBounds bounds = plugin.getMainIslandManager().getPastedBounds();
        Location center = plugin.getMainIslandManager().getCenter();
        if (bounds == null || center == null || center.getWorld() == null || !center.getWorld().equals(location.getWorld())) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        return x >= bounds.minX() && x <= bounds.maxX()
                && y >= bounds.minY() && y <= bounds.maxY()
                && z >= bounds.minZ() && z <= bounds.maxZ();
    }

    private boolean shouldProtectFromFinaleMutation(Block block) {
        // Inside the finale box during FINALE, only finale-placed blocks may be changed; every
        // other block there counts as protected.
        if (block == null || plugin.getPhaseManager().getCurrentPhase() != EventPhase.FINALE
                || !isInsideFinaleSchematicVolume(block.getLocation())) {
            return false;
        }
        return !plugin.getFinaleManager().isFinalePlacedBlock(block);
    }

    private void schedulePlacedBlockCleanup(Block block) {
        // The location is cloned and the block is read again a tick later, when the break has
        // taken effect, so the mark is only dropped if the position is air.
        Location location = block.getLocation().clone();
        Bukkit.getScheduler().runTask(plugin, () -> {
            Block current = location.getBlock();
            if (current.getType().isAir()) {
                plugin.getFinaleManager().forgetFinalePlacedBlock(current);
            }
        });
    }

    private void scheduleExplosionPlacedBlockCleanup(Collection<Block> blocks) {
        // Only finale-placed blocks still in the list after filtering are remembered, and those
        // that are air on the next tick lose their mark.
        if (plugin.getPhaseManager().getCurrentPhase() != EventPhase.FINALE) return;
        List<Location> tracked = new ArrayList<>();
        for (Block block : blocks) {
            if (plugin.getFinaleManager().isFinalePlacedBlock(block)) {
                tracked.add(block.getLocation().clone());
            }
        }
        if (tracked.isEmpty()) return;
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Location location : tracked) {
                Block current = location.getBlock();
                if (current.getType().isAir()) {
                    plugin.getFinaleManager().forgetFinalePlacedBlock(current);
                }
            }
        });
    }

    private void warnFinaleSchematic(Player player) {
        // Sent on every refused break, without the throttle that warn uses.
        if (player == null) return;
        player.sendMessage(TextUtil.color("&cDie originale Finale-Insel ist geschuetzt. Abbaubar sind nur im Finale gesetzte Bloecke und gegnerische Betten."));
    }

    private boolean isCubeSecurityActive() {
        // Cube bedrock rules, including shouldProtectCubeBedrock below, apply only in PROTECTION
        // and MAIN.
        EventPhase phase = plugin.getPhaseManager().getCurrentPhase();
        return phase == EventPhase.PROTECTION || phase == EventPhase.MAIN;
    }

    private boolean shouldProtectCubeBedrock(Block block) {
        return isCubeSecurityActive() && plugin.getCubeManager().isProtectedCubeBedrock(block);
    }

    private boolean isBedrockExploitPlacement(Block block) {
        // A piston counts as an exploit only when it is directly next to protected bedrock. TNT
        // counts when it is within distance 2, as measured by the cube manager.
        if (block == null || !isCubeSecurityActive()) {
            return false;
        }
        Material type = block.getType();
        if (type == Material.PISTON || type == Material.STICKY_PISTON) {
            return plugin.getCubeManager().isAdjacentToProtectedCubeBedrock(block);
        }
        if (type == Material.TNT) {
            return plugin.getCubeManager().isNearProtectedCubeBedrock(block, 2);
        }
        return false;
    }

    private void warnCubeBedrock(Player player) {
        // At most one message per player every 1500 ms, sharing its timestamp with warn.
        if (player == null) return;
        long now = System.currentTimeMillis();
        long previous = lastWarning.getOrDefault(player.getUniqueId(), 0L);
        if (now - previous < 1500L) return;
        lastWarning.put(player.getUniqueId(), now);
        player.sendMessage(TextUtil.color("&cDas Bedrock der Team-Cubes ist geschuetzt. &7Piston-/TNT-Bedrock-Exploits sind in diesem Bereich blockiert."));
    }

    private boolean isProtected(Location location) {
        // In FINALE, everything outside the schematic's horizontal footprint is protected; in
        // PROTECTION and MAIN the upper column is; in every other phase nothing is.
        if (location == null) {
            return false;
        }
        EventPhase phase = plugin.getPhaseManager().getCurrentPhase();
        if (phase == EventPhase.FINALE) {
            return isOutsideFinaleSchematicBounds(location);
        }
        return (phase == EventPhase.PROTECTION || phase == EventPhase.MAIN) && isInsideRestrictedUpperArea(location);
    }

    private boolean isOutsideFinaleSchematicBounds(Location location) {
        // Returns false when bounds or center are missing or in another world, so missing island
        // data leaves everything unprotected rather than everything protected.
        if (location == null || location.getWorld() == null || plugin.getMainIslandManager() == null) {
            return false;
        }
        WorldEditPasteService.PastedBounds bounds = plugin.getMainIslandManager().getPastedBounds();
        Location center = plugin.getMainIslandManager().getCenter();
        if (bounds == null || center == null || center.getWorld() == null || !center.getWorld().equals(location.getWorld())) {
            return false;
        }
        return !plugin.getMainIslandManager().isInsideSchematicHorizontalBounds(location);
    }

    private boolean shouldBlockIslandEntry(Player player) {
        // Spectators and players whom the cube inspection manager reports as inspecting are
        // exempt. For everyone else the entry rules apply only during PROTECTION and MAIN.
        if (player == null || player.getGameMode() == GameMode.SPECTATOR) {
            return false;
        }
        if (plugin.getCubeInspectionManager() != null && plugin.getCubeInspectionManager().isInspecting(player)) {
            return false;
        }
        EventPhase phase = plugin.getPhaseManager().getCurrentPhase();
        return phase == EventPhase.PROTECTION || phase == EventPhase.MAIN;
    }

    private boolean isAuthorizedProtectionLaunch(Location destination) {
        Location lobbyCenter = plugin.getPhaseManager().getLobbyCenter();
        if (lobbyCenter == null || lobbyCenter.getWorld() == null || destination == null || destination.getWorld() == null
                || !lobbyCenter.getWorld().equals(destination.getWorld())) {
            return false;
        }
        Location expected = lobbyCenter.clone().add(0.0D, 1.0D, 0.0D);
        // A squared distance of 9 means within 3 blocks of the point one block above the lobby
        // center.
        return destination.distanceSquared(expected) <= 9.0D;
    }

    private boolean isInsideRestrictedUpperArea(Location location) {
        return plugin.getMainIslandManager() != null && plugin.getMainIslandManager().isInsideProtectedUpperColumn(location);
    }

    private Location getSafeReturnLocation(Player player, Location reference) {
        // Uses the team spawn, or the cube center if there is none, but only when it has a world
        // and lies outside the column. Otherwise it falls back to a point beside the island.
        ClashTeam team = plugin.getTeamManager().getTeamOf(player.getUniqueId());
        if (team != null) {
            Location destination = team.getTeamSpawn();
            if (destination == null) {
                destination = team.getCubeCenter();
            }
            if (destination != null && destination.getWorld() != null && !isInsideRestrictedUpperArea(destination)) {
                return destination.clone();
            }
        }
        return findOutsideIslandFallback(reference);
    }

    /**
     * Chooses the island side nearer the reference on X and puts the point beyond that edge plus
     * the buffer, at the island's center Z and one block above the highest block there, clamped
     * into the world's height range. Example: minX 100 with buffer 3 gives x 91; maxX 140 gives x
     * 150.
     */
    private Location findOutsideIslandFallback(Location reference) {
        if (reference == null || reference.getWorld() == null || plugin.getMainIslandManager() == null) {
            return null;
        }
        WorldEditPasteService.PastedBounds bounds = plugin.getMainIslandManager().getPastedBounds();
        Location center = plugin.getMainIslandManager().getCenter();
        if (bounds == null || center == null || center.getWorld() == null || !center.getWorld().equals(reference.getWorld())) {
            // If bounds are unknown or the island is in another world, the reference itself is
            // reused. If it lies in the column, null is returned so callers keep what they had.
            return isInsideRestrictedUpperArea(reference) ? null : reference.clone();
        }

        int buffer = Math.max(0, Math.min(32, plugin.getConfig().getInt("main-island.protection.buffer", 3)));
        boolean useWestSide = reference.getX() < bounds.centerX();
        int x = useWestSide
                ? bounds.minX() - buffer - 6
                : bounds.maxX() + buffer + 7;
        int z = (int) Math.floor(bounds.centerZ());
        int y = reference.getWorld().getHighestBlockYAt(x, z) + 1;
        y = Math.max(reference.getWorld().getMinHeight() + 1, Math.min(reference.getWorld().getMaxHeight() - 2, y));
        return new Location(reference.getWorld(), x + 0.5D, y, z + 0.5D, reference.getYaw(), reference.getPitch());
    }

    private void queueEvacuation(Player player) {
        // At most one task is pending per player; the flag is removed first when the task runs, so
        // a later entry can queue again. The player is only teleported if still online, still in
        // MAIN and still inside, with gliding, fall distance and velocity reset so they land
        // safely.
        UUID uuid = player.getUniqueId();
        if (!pendingEvacuations.add(uuid)) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            pendingEvacuations.remove(uuid);
            if (!player.isOnline()
                    || plugin.getPhaseManager().getCurrentPhase() != EventPhase.MAIN
                    || !isInsideRestrictedUpperArea(player.getLocation())) {
                return;
            }
            Location destination = getSafeReturnLocation(player, player.getLocation());
            if (destination == null) {
                return;
            }
            player.setFallDistance(0.0f);
            player.setGliding(false);
            player.setVelocity(new Vector(0, 0, 0));
            player.teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN);
            player.sendMessage(TextUtil.color("&eDie Hauptinsel ist in der Hauptphase gesperrt. Du wurdest zu deiner Team-Basis gesetzt."));
        });
    }

    private boolean sameBlock(Location first, Location second) {
        // Worlds are compared by reference together with block coordinates. A null on either side
        // counts as a different block, so the event gets processed.
        if (first == null || second == null) {
            return false;
        }
        return first.getWorld() == second.getWorld()
                && first.getBlockX() == second.getBlockX()
                && first.getBlockY() == second.getBlockY()
                && first.getBlockZ() == second.getBlockZ();
    }

    private void warn(Player player) {
        // At most one message per player every 2000 ms, sharing its timestamp with
        // warnCubeBedrock.
        if (player == null) return;
        long now = System.currentTimeMillis();
        long previous = lastWarning.getOrDefault(player.getUniqueId(), 0L);
        if (now - previous < 2000L) return;
        lastWarning.put(player.getUniqueId(), now);
        player.sendMessage(TextUtil.color("&cDie Hauptinsel und der Bereich darueber sind bis zum Finale gesperrt. &7Unterhalb der Insel darfst du dich bewegen."));
    }
}
