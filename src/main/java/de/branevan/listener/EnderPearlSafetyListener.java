/*
 * Corrects ender pearl landings so the player ends up on the side of the surface the pearl hit,
 * not inside blocks. The hit handler stores each shooter's latest impact: pearl position, hit
 * block and face, and time. The next ENDER_PEARL teleport consumes that record and picks a
 * collision-free destination with a search suited to the kind of hit, or cancels the teleport if
 * none is found. During PROTECTION and MAIN, pearl and chorus teleports are also checked with the
 * cube manager. One tick after a corrected teleport the position is checked again, and a stuck
 * player is sent back to the start.
 */
package de.branevan.listener;

import de.branevan.BraneVanPlugin;
import de.branevan.phase.EventPhase;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Makes Ender Pearls land on the real impact surface instead of teleporting users
 * through walls. The listener records the actual pearl hit and validates/corrects
 * the teleport destination.
 */
public final class EnderPearlSafetyListener implements Listener {
    /**
     * Impacts older than 5 seconds are stale for isFreshImpact; the cleanup in onPearlHit waits
     * 100 ticks, the same span at 20 ticks per second.
     */
    private static final long IMPACT_TTL_MILLIS = 5_000L;
    /**
     * A sixteenth of a block, kept as a gap between the player's box and the hit surface and used
     * as the step size of the trapdoor search.
     */
    private static final double WALL_MARGIN = 0.0625D;
    /**
     * Squared so it can be compared with distanceSquared directly: a teleport target may lie at
     * most 3 blocks from the recorded pearl position.
     */
    private static final double MAX_ENTITY_IMPACT_OFFSET_SQUARED = 3.0D * 3.0D;
    /**
     * Distances away from the hit face, tried in this order so the closest fitting spot wins.
     */
    private static final double[] OUTWARD_OFFSETS = {0.0D, 0.125D, 0.25D, 0.5D, 0.75D, 1.0D, 1.5D};
    /**
     * Sideways shifts that alternate sides and grow in size, so positions straight out from the
     * hit are tried first.
     */
    private static final double[] SIDE_OFFSETS = {0.0D, 0.25D, -0.25D, 0.5D, -0.5D};
    /**
     * Height shifts for wall hits, trying raised positions before lowered ones.
     */
    private static final double[] VERTICAL_OFFSETS = {0.0D, 0.25D, 0.5D, 1.0D, -0.25D, -0.5D, -1.0D};

    private final BraneVanPlugin plugin;
    /**
     * Latest pearl impact per shooting player; a newer hit replaces the older record.
     */
    private final Map<UUID, PearlImpact> impacts = new HashMap<>();
    /**
     * Time of the last action-bar warning per player, used by warn to throttle messages.
     */
    private final Map<UUID, Long> lastWarning = new HashMap<>();

    public EnderPearlSafetyListener(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs at MONITOR and only records the hit as other handlers left it, without changing the
     * event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPearlHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof EnderPearl pearl)) return;
        ProjectileSource shooter = pearl.getShooter();
        if (!(shooter instanceof Player player)) return;
        Block hitBlock = event.getHitBlock();
        BlockFace hitFace = event.getHitBlockFace();
        // hitBlock and hitFace are null when no block was hit; the teleport handler then works
        // from the pearl position alone.
        PearlImpact impact = new PearlImpact(
                pearl.getUniqueId(),
                pearl.getWorld().getUID(),
                pearl.getLocation().clone(),
                hitBlock == null ? null : hitBlock.getLocation(),
                hitFace,
                System.currentTimeMillis()
        );
        impacts.put(player.getUniqueId(), impact);
        // Removes the record after 100 ticks, but only if it still belongs to this pearl, so an
        // older pearl's timer cannot wipe a newer throw's record.
        plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> impacts.computeIfPresent(player.getUniqueId(), (id, current) -> current.pearlId().equals(impact.pearlId()) ? null : current),
                100L);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPearlTeleport(PlayerTeleportEvent event) {
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.ENDER_PEARL) return;
        Player player = event.getPlayer();
        // remove rather than get, so each recorded impact can allow at most one teleport.
        PearlImpact impact = impacts.remove(player.getUniqueId());
        Location requested = event.getTo();
        // Without a fresh impact in the target world there is nothing to check the landing
        // against, so the teleport is refused.
        if (requested == null || requested.getWorld() == null || !isFreshImpact(impact, requested.getWorld())) {
            cancelPearl(event);
            return;
        }

        Location safe;
        boolean allowHitTrapdoorOverlap = false;
        // Non-block hit: the requested spot is kept if it lies within 3 blocks of the pearl and
        // fits; otherwise the search moves back toward the pearl position.
        if (impact.hitBlock() == null || impact.hitFace() == null) {
            if (isNearRecordedImpact(requested, impact) && isCollisionFree(player, requested)) {
                safe = requested.clone();
            } else {
                safe = findTowardOrigin(player, requested, impact.projectileLocation());
            }
        } else {
            Block hitBlock = requested.getWorld().getBlockAt(impact.hitBlock());
            // A trapdoor hit lets the destination overlap that trapdoor itself; the flag carries
            // this allowance into the next-tick check.
            if (isTrapdoor(hitBlock.getType())) {
                safe = findTrapdoorImpactDestination(player, requested, impact);
                allowHitTrapdoorOverlap = safe != null;
            } else {
                safe = findSafeImpactSide(player, requested, impact);
            }
        }

        if (safe == null) {
            cancelPearl(event);
            return;
        }

        // The cube check uses the corrected destination, not the requested one.
        if (isCubeSecurityActive() && plugin.getCubeManager().isForeignCubeTeleportExploit(player, event.getFrom(), safe)) {
            cancelCubeExploitPearl(event);
            return;
        }

        // The chosen location has its own orientation, so the player's requested view direction is
        // copied back onto it.
        safe.setYaw(requested.getYaw());
        safe.setPitch(requested.getPitch());
        event.setTo(safe);
        // Clears accumulated fall distance so it is not carried to the new position.
        player.setFallDistance(0.0F);
        verifyAfterTeleport(player, safe.clone(), event.getFrom().clone(), allowHitTrapdoorOverlap ? impact.hitBlock() : null);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChorusTeleport(PlayerTeleportEvent event) {
        // Chorus fruit teleports arrive with the CONSUMABLE_EFFECT cause and are only checked
        // during PROTECTION and MAIN.
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.CONSUMABLE_EFFECT) return;
        Location destination = event.getTo();
        if (destination == null || !isCubeSecurityActive()) return;
        if (plugin.getCubeManager().isForeignCubeTeleportExploit(event.getPlayer(), event.getFrom(), destination)) {
            event.setCancelled(true);
            event.getPlayer().setFallDistance(0.0F);
            warnChorus(event.getPlayer());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Both records are dropped on quit, so neither map keeps entries for players who left.
        UUID playerId = event.getPlayer().getUniqueId();
        impacts.remove(playerId);
        lastWarning.remove(playerId);
    }

    private void cancelPearl(PlayerTeleportEvent event) {
        event.setCancelled(true);
        event.getPlayer().setFallDistance(0.0F);
        warnPearl(event.getPlayer());
    }

    private void cancelCubeExploitPearl(PlayerTeleportEvent event) {
        event.setCancelled(true);
        event.getPlayer().setFallDistance(0.0F);
        warn(event.getPlayer(), "Enderperlen-Teleport blockiert: geschlossene Team-Cube-Huelle kann nicht durchglitcht werden.");
    }

    /**
     * fallback is the teleport's start point. ignoredTrapdoor is the hit trapdoor when the
     * destination may overlap it, and null otherwise.
     */
    private void verifyAfterTeleport(Player player, Location expected, Location fallback, Location ignoredTrapdoor) {
        // runTask defers the check to the next server tick, after the teleport has been applied.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!player.isOnline() || player.getWorld() != expected.getWorld()) return;
            Location current = player.getLocation();
            boolean currentCollisionFree = ignoredTrapdoor == null
                    ? isCollisionFree(player, current)
                    : isCollisionFreeIgnoringBlock(player, current, ignoredTrapdoor);

            // Only a player still near the expected spot but stuck in a block is sent back.
            if (current.distanceSquared(expected) > 4.0D || currentCollisionFree) {
                return;
            }
            // The player is only moved back when the start point is still free; the warning is
            // sent either way.
            if (fallback.getWorld() == player.getWorld() && isCollisionFree(player, fallback)) {
                // The PLUGIN cause keeps onPearlTeleport, which only handles ENDER_PEARL, from
                // processing this correction.
                player.teleport(fallback, PlayerTeleportEvent.TeleportCause.PLUGIN);
            }
            player.setFallDistance(0.0F);
            warnPearl(player);
        });
    }

    /**
     * Keeps the requested spot if it fits once the hit trapdoor is ignored. Otherwise it steps
     * back toward the pearl position in 1/16-block steps, for at most 1.5 blocks. Example: a pearl
     * 0.2 blocks away gives a maximum of 0.2, so offsets 0.0625, 0.125 and 0.1875 are tried.
     * Returns null if the request is more than 3 blocks from the pearl or nothing fits.
     */
    private Location findTrapdoorImpactDestination(Player player, Location requested, PearlImpact impact) {
        if (impact.hitBlock() == null || !isNearRecordedImpact(requested, impact)) return null;
        if (isCollisionFreeIgnoringBlock(player, requested, impact.hitBlock())) return requested.clone();

        Location projectile = impact.projectileLocation();
        if (projectile == null || projectile.getWorld() == null || requested.getWorld() == null
                || projectile.getWorld() != requested.getWorld()) {
            return null;
        }

        // Unit vector from the requested spot back toward the pearl; a near-zero distance has no
        // direction, so null is returned.
        Vector backward = projectile.toVector().subtract(requested.toVector());
        double distance = backward.length();
        if (distance < 0.0001D) return null;
        backward.multiply(1.0D / distance);
        double maximum = Math.min(1.5D, distance);
        for (double offset = WALL_MARGIN; offset <= maximum; offset += WALL_MARGIN) {
            Location candidate = requested.clone().add(
                    backward.getX() * offset,
                    backward.getY() * offset,
                    backward.getZ() * offset
            );
            if (isCollisionFreeIgnoringBlock(player, candidate, impact.hitBlock())) return candidate;
        }
        return null;
    }

    /**
     * Places the player just outside the hit face of the hit block, then tries nearby offsets
     * until a collision-free spot is found.
     */
    private Location findSafeImpactSide(Player player, Location requested, PearlImpact impact) {
        World world = requested.getWorld();
        if (world == null || impact.hitBlock() == null || impact.hitFace() == null) return null;
        Block hit = world.getBlockAt(impact.hitBlock());
        BlockFace face = impact.hitFace();
        // The minimums of 0.3 half-width and 1.8 height keep the placement from using a box
        // smaller than a standing player.
        double halfWidth = Math.max(0.3D, player.getWidth() / 2.0D);
        double playerHeight = Math.max(1.8D, player.getHeight());

        Location base = requested.clone();
        // Example: an EAST hit on the block at x=10 with half-width 0.3 gives x=11.3625, so the
        // box starts at 11.0625, a sixteenth past the block face at 11. DOWN puts the feet a full
        // player height plus margin below the block, so the head stays under it.
        switch (face) {
            case EAST -> base.setX(hit.getX() + 1.0D + halfWidth + WALL_MARGIN);
            case WEST -> base.setX(hit.getX() - halfWidth - WALL_MARGIN);
            case SOUTH -> base.setZ(hit.getZ() + 1.0D + halfWidth + WALL_MARGIN);
            case NORTH -> base.setZ(hit.getZ() - halfWidth - WALL_MARGIN);
            case UP -> base.setY(hit.getY() + 1.0D + WALL_MARGIN);
            case DOWN -> base.setY(hit.getY() - playerHeight - WALL_MARGIN);
            // Any face other than the six axis faces falls back to the same handling as a
            // non-block hit.
            default -> {
                return isNearRecordedImpact(requested, impact) && isCollisionFree(player, requested)
                        ? requested.clone()
                        : findTowardOrigin(player, requested, impact.projectileLocation());
            }
        }

        Vector outward = face.getDirection();
        // For top and bottom hits the sideways search spreads across X and Z; for wall hits it
        // spreads along the wall and up or down.
        boolean verticalFace = face == BlockFace.UP || face == BlockFace.DOWN;
        // At most 7 x 25 = 175 candidates are tried, with the nearest outward offset first.
        for (double outwardOffset : OUTWARD_OFFSETS) {
            if (verticalFace) {
                for (double sideX : SIDE_OFFSETS) {
                    for (double sideZ : SIDE_OFFSETS) {
                        Location candidate = base.clone().add(
                                outward.getX() * outwardOffset + sideX,
                                outward.getY() * outwardOffset,
                                outward.getZ() * outwardOffset + sideZ
                        );
                        if (isCollisionFree(player, candidate)) return candidate;
                    }
                }
            } else {
                // Horizontal perpendicular of the face direction: EAST (1,0,0) gives (0,0,1), so
                // lateral shifts run along the wall.
                Vector lateral = new Vector(-outward.getZ(), 0.0D, outward.getX());
                for (double verticalOffset : VERTICAL_OFFSETS) {
                    for (double lateralOffset : SIDE_OFFSETS) {
                        Location candidate = base.clone().add(
                                outward.getX() * outwardOffset + lateral.getX() * lateralOffset,
                                verticalOffset,
                                outward.getZ() * outwardOffset + lateral.getZ() * lateralOffset
                        );
                        if (isCollisionFree(player, candidate)) return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * origin is the recorded pearl position in both calls. The method walks from the requested
     * spot toward it in 1/8-block steps for at most 3 blocks and returns the first spot that fits.
     * It returns null if the worlds differ, the points coincide or nothing fits.
     */
    private Location findTowardOrigin(Player player, Location requested, Location origin) {
        if (origin == null || origin.getWorld() == null || requested.getWorld() == null
                || !origin.getWorld().equals(requested.getWorld())) {
            return null;
        }
        Vector backward = origin.toVector().subtract(requested.toVector());
        double distance = backward.length();
        if (distance < 0.0001D) return null;
        backward.multiply(1.0D / distance);
        double maximum = Math.min(3.0D, distance);
        for (double offset = 0.125D; offset <= maximum; offset += 0.125D) {
            Location candidate = requested.clone().add(
                    backward.getX() * offset,
                    backward.getY() * offset,
                    backward.getZ() * offset
            );
            if (isCollisionFree(player, candidate)) return candidate;
        }
        return null;
    }

    /**
     * A location fits when its coordinates are finite, the player's box stays at least 1/16 block
     * inside the world's height limits, and wouldCollideUsing reports no collision for that box.
     */
    private boolean isCollisionFree(Player player, Location location) {
        World world = location.getWorld();
        if (world == null || !Double.isFinite(location.getX()) || !Double.isFinite(location.getY()) || !Double.isFinite(location.getZ())) {
            return false;
        }
        double width = Math.max(0.6D, player.getWidth());
        double height = Math.max(1.8D, player.getHeight());
        if (location.getY() < world.getMinHeight() + WALL_MARGIN || location.getY() + height > world.getMaxHeight() - WALL_MARGIN) {
            return false;
        }
        double half = width / 2.0D;
        // The box is shrunk by 0.001 on each side, so a box that only touches a neighbouring block
        // face is not counted as a collision.
        BoundingBox destination = new BoundingBox(
                location.getX() - half + 0.001D,
                location.getY() + 0.001D,
                location.getZ() - half + 0.001D,
                location.getX() + half - 0.001D,
                location.getY() + height - 0.001D,
                location.getZ() + half - 0.001D
        );
        return !player.wouldCollideUsing(destination);
    }

    /**
     * Applies the same bounds as isCollisionFree but scans the blocks itself, so one position can
     * be skipped. Returns false when the ignored location is null or in another world.
     */
    private boolean isCollisionFreeIgnoringBlock(Player player, Location location, Location ignoredBlockLocation) {
        World world = location.getWorld();
        if (world == null || ignoredBlockLocation == null || ignoredBlockLocation.getWorld() != world
                || !Double.isFinite(location.getX())
                || !Double.isFinite(location.getY())
                || !Double.isFinite(location.getZ())) {
            return false;
        }

        double width = Math.max(0.6D, player.getWidth());
        double height = Math.max(1.8D, player.getHeight());
        if (location.getY() < world.getMinHeight() + WALL_MARGIN
                || location.getY() + height > world.getMaxHeight() - WALL_MARGIN) {
            return false;
        }

        double half = width / 2.0D;
        BoundingBox destination = new BoundingBox(
                location.getX() - half + 0.001D,
                location.getY() + 0.001D,
                location.getZ() - half + 0.001D,
                location.getX() + half - 0.001D,
                location.getY() + height - 0.001D,
                location.getZ() + half - 0.001D
        );

        int ignoredX = ignoredBlockLocation.getBlockX();
        int ignoredY = ignoredBlockLocation.getBlockY();
        int ignoredZ = ignoredBlockLocation.getBlockZ();
        // Flooring the box bounds gives the block range it can touch: a box from x 10.701 to
        // 11.299 covers blocks 10 and 11.
        int minX = (int) Math.floor(destination.getMinX());
        int maxX = (int) Math.floor(destination.getMaxX());
        int minY = (int) Math.floor(destination.getMinY());
        int maxY = (int) Math.floor(destination.getMaxY());
        int minZ = (int) Math.floor(destination.getMinZ());
        int maxZ = (int) Math.floor(destination.getMaxZ());

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    // The ignored position is skipped only while it still holds a trapdoor; any
                    // other block there is checked normally.
                    if (x == ignoredX && y == ignoredY && z == ignoredZ && isTrapdoor(block.getType())) {
                        continue;
                    }
                    // The shape is relative to its block, so the box is moved into the block's coordinates.
                    if (block.getCollisionShape().overlaps(destination.clone().shift(-x, -y, -z))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean isTrapdoor(Material material) {
        // Matches by enum name, so every material whose name ends in _TRAPDOOR counts.
        return material != null && material.name().endsWith("_TRAPDOOR");
    }

    private boolean isNearRecordedImpact(Location requested, PearlImpact impact) {
        Location projectile = impact.projectileLocation();
        // Worlds are compared by identity, and the target must lie within 3 blocks of where the
        // pearl was when it hit.
        return projectile != null
                && projectile.getWorld() == requested.getWorld()
                && projectile.distanceSquared(requested) <= MAX_ENTITY_IMPACT_OFFSET_SQUARED;
    }

    private boolean isFreshImpact(PearlImpact impact, World world) {
        // A null impact, one from another world, or one older than 5 seconds is not fresh.
        return impact != null
                && impact.worldId().equals(world.getUID())
                && System.currentTimeMillis() - impact.createdAtMillis() <= IMPACT_TTL_MILLIS;
    }

    /**
     * Cube-related checks apply only during the PROTECTION and MAIN phases.
     */
    private boolean isCubeSecurityActive() {
        EventPhase phase = plugin.getPhaseManager().getCurrentPhase();
        return phase == EventPhase.PROTECTION || phase == EventPhase.MAIN;
    }

    private void warnPearl(Player player) {
        warn(player, "Enderperlen-Teleport blockiert: Kein sicherer Platz auf der getroffenen Seite.");
    }

    private void warnChorus(Player player) {
        warn(player, "Chorus-Teleport blockiert: geschlossene Team-Cube-Huelle kann nicht umgangen werden.");
    }

    /**
     * Sends at most one warning per 1.5 seconds per player. A first warning always passes, because
     * the default previous time is 0.
     */
    private void warn(Player player, String text) {
        long now = System.currentTimeMillis();
        long previous = lastWarning.getOrDefault(player.getUniqueId(), 0L);
        if (now - previous < 1_500L) return;
        lastWarning.put(player.getUniqueId(), now);
        player.sendActionBar(Component.text(text, NamedTextColor.RED));
    }

    /**
     * Snapshot of one pearl hit; hitBlock and hitFace are null when no block was hit.
     */
    private record PearlImpact(
            UUID pearlId,
            UUID worldId,
            Location projectileLocation,
            Location hitBlock,
            BlockFace hitFace,
            long createdAtMillis
    ) {}
}
