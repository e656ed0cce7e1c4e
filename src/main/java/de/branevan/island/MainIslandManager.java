/*
 * Places a main island schematic into the world and keeps its placement data under the main-island
 * config keys. A paste resolves the center from config or the first world's spawn column, then
 * chooses the schematic: a custom file from the schematics folder, or the gzip-compressed bundled
 * resource unpacked to a temporary file. It then lifts the origin toward the world's top,
 * registers rollback bounds when setup generation is active, pastes, and stores the center, paste
 * flag, world UID and block bounds. Protection checks, lobby recovery height and finale spawn
 * placement read those stored bounds, recomputing them from the schematic when they are missing.
 * Center changes go through applySharedCenter, which also sets the lobby center, the phase and
 * finale managers and the world spawn.
 */
package de.branevan.island;

import de.branevan.BraneVanPlugin;
import de.branevan.team.ClashTeam;
import de.branevan.util.LocationUtil;
import de.branevan.worldedit.WorldEditPasteService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Holds no state besides the plugin reference; all persistent state lives in the plugin config, so
 * every instance reading the same config sees the same island.
 */
public final class MainIslandManager {

    /**
     * Recorded as the paste source and returned by getSourceDisplayName whenever no custom
     * schematic file is present.
     */
    public static final String DISPLAY_NAME = "CubeClashMainInsel";

    /**
     * Read through plugin.getResource; createTemporaryBundledFile treats it as gzip data and
     * writes the decompressed bytes to a temporary .schem file for each use.
     */
    private static final String PRIVATE_ASSET = "assets/ccci-main-island.dat";
    /**
     * Checked in this order by resolveCustomOverride with case-insensitive matching, so if several
     * of these files exist the earliest name in the list wins.
     */
    private static final List<String> CUSTOM_NAMES = List.of(
            "BadwarsMain_Insel.schem",
            "BadwarsMain_Insel.schematic",
            "CubeClashMainInsel.schem",
            "CubeClashMainInsel.schematic"
    );
    /**
     * Files with exactly these names in the world data schematics folder are deleted by
     * cleanupLegacyPublicCopies on every install.
     */
    private static final List<String> LEGACY_PUBLIC_NAMES = List.of(
            "ccc-bedwars-main-island.schem",
            "CC_BadwarsMainInsel.schematic",
            "CC_BadwarsMainInsel.schem"
    );

    /**
     * Eight slots with offsets relative to the island center. The carpet offsets give the expected
     * standing point on a colored carpet (feet Y offset 2, so the carpet block itself is expected
     * at center Y + 1). The roof offsets give a fallback point searched when no matching carpet is
     * found.
     */
    private static final List<FinaleIslandSlot> BUNDLED_FINALE_SLOTS = List.of(
            new FinaleIslandSlot(ChatColor.RED, Material.RED_CARPET, 176, 2, 53, 181.5, 13, 54.5),
            new FinaleIslandSlot(ChatColor.BLUE, Material.BLUE_CARPET, 175, 2, -47, 180.5, 13, -47.5),
            new FinaleIslandSlot(ChatColor.YELLOW, Material.YELLOW_CARPET, -47, 2, -169, -47.5, 13, -173.5),
            new FinaleIslandSlot(ChatColor.AQUA, Material.CYAN_CARPET, 53, 2, -170, 54.5, 13, -174.5),
            new FinaleIslandSlot(ChatColor.GOLD, Material.ORANGE_CARPET, -174, 2, -53, -178.5, 13, -53.5),
            new FinaleIslandSlot(ChatColor.GRAY, Material.GRAY_CARPET, -173, 2, 47, -177.5, 13, 48.5),
            new FinaleIslandSlot(ChatColor.GREEN, Material.LIME_CARPET, 47, 2, 164, 48.5, 13, 169.5),
            new FinaleIslandSlot(ChatColor.LIGHT_PURPLE, Material.PINK_CARPET, -53, 2, 165, -53.5, 13, 170.5)
    );

    /**
     * Source of config, resources, logger and the other managers used throughout.
     */
    private final BraneVanPlugin plugin;

    public MainIslandManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Removes legacy copies and, when no custom override exists, only checks that the bundled
     * resource can be opened; nothing is extracted here because each paste or bounds lookup
     * unpacks its own temporary file.
     */
    public void installBundledSchematic() {
        cleanupLegacyPublicCopies();

        if (resolveCustomOverride() != null) {
            return;
        }

        // The stream is opened only to test for presence and is closed immediately by
        // try-with-resources.
        try (InputStream stream = plugin.getResource(PRIVATE_ASSET)) {
            if (stream == null) {
                plugin.getLogger().severe("Private Hauptinsel-Ressource fehlt.");
            }
        } catch (IOException exception) {
            plugin.getLogger().warning("Private Hauptinsel konnte nicht geprueft werden: " + exception.getMessage());
        }
    }

    /**
     * Paste without force: when the island is already recorded as pasted in the center's world,
     * this only re-applies the shared center and reports pastedNow as false.
     */
    public PasteResult ensurePasted() {
        return paste(false);
    }

    /**
     * Returns success plus pastedNow, where pastedNow is true only when blocks were actually
     * written in this call; every failure path leaves the paste keys in config unchanged.
     */
    public PasteResult paste(boolean force) {
        if (!plugin.getWorldEditHook().isWorldEditInstalled()) {
            return new PasteResult(false, false, "WorldEdit fehlt.");
        }

        // Called before any paste check, so the lobby center, finale center and world spawn are
        // updated even when the paste later fails.
        Location center = synchronizeSharedCenter();
        if (center == null || center.getWorld() == null) {
            return new PasteResult(false, false, "Keine automatische Mitte gefunden.");
        }

        String worldUid = center.getWorld().getUID().toString();
        // The flag counts only together with a matching world UID, so after switching to a world
        // with a different UID the island is pasted again even though pasted may still be true.
        boolean alreadyPasted = plugin.getConfig().getBoolean("main-island.pasted", false)
                && worldUid.equals(plugin.getConfig().getString("main-island.pasted-world-uid", ""));
        if (alreadyPasted && !force) {
            applySharedCenter(center);
            return new PasteResult(true, false, "Hauptinsel ist bereits eingefuegt.");
        }

        // The custom file is kept apart from schematic so the stored source can name the custom
        // file or fall back to DISPLAY_NAME.
        File custom = resolveCustomOverride();
        File schematic = custom;
        boolean temporary = false;
        if (schematic == null) {
            try {
                schematic = createTemporaryBundledFile();
                temporary = true;
            } catch (IOException exception) {
                return new PasteResult(false, false, "Interne Hauptinsel konnte nicht vorbereitet werden: " + exception.getMessage());
            }
        }

        // The height fit runs before bounds are computed, so the rollback region, stored bounds
        // and stored center all use the final origin; applying the center again moves lobby and
        // spawn to the lifted position.
        center = fitCenterBelowMaximumHeight(center, schematic);
        applySharedCenter(center);

        WorldEditPasteService.PastedBounds pastedBounds;
        try {
            pastedBounds = WorldEditPasteService.getPastedBounds(schematic, center);
        } catch (Exception exception) {
            // Early returns must delete the unpacked temporary file themselves, because the
            // finally block below covers only the paste itself.
            if (temporary && schematic != null) {
                try { Files.deleteIfExists(schematic.toPath()); } catch (IOException ignored) { }
            }
            return new PasteResult(false, false, "Grenzen der Hauptinsel konnten nicht berechnet werden: " + exception.getMessage());
        }
        // When setup generation is running, the rollback region has to be accepted before any
        // block changes; a refusal aborts the paste with nothing written.
        if (plugin.getSetupGenerationManager() != null && plugin.getSetupGenerationManager().isActive()) {
            if (!plugin.getSetupGenerationManager().registerRollbackBounds("main-island", center.getWorld(), pastedBounds)) {
                if (temporary && schematic != null) try { Files.deleteIfExists(schematic.toPath()); } catch (IOException ignored) { }
                return new PasteResult(false, false, "Rollback-Bereich der Hauptinsel konnte nicht gesichert werden.");
            }
        }

        boolean success;
        // The perf toggle is switched off before the paste and back on in finally, so an exception
        // thrown by the paste still restores it and still removes the temporary file.
        try {
            runWorldEditPerfCommand(false);
            success = plugin.getWorldEditHook().pasteSchematic(schematic, center, true).success();
        } finally {
            runWorldEditPerfCommand(true);
            if (temporary && schematic != null) {
                try {
                    Files.deleteIfExists(schematic.toPath());
                } catch (IOException ignored) {
                }
            }
        }

        if (!success) {
            return new PasteResult(false, false, "Hauptinsel konnte nicht eingefuegt werden.");
        }

        // Persisted only after a successful paste; last-paste-at holds epoch milliseconds and
        // source names the custom file or DISPLAY_NAME.
        plugin.getConfig().set("main-island.center", LocationUtil.serialize(center));
        plugin.getConfig().set("main-island.pasted", true);
        plugin.getConfig().set("main-island.pasted-world-uid", worldUid);
        plugin.getConfig().set("main-island.last-paste-at", System.currentTimeMillis());
        plugin.getConfig().set("main-island.source", custom == null ? DISPLAY_NAME : custom.getName());
        storePastedBounds(pastedBounds, center.getWorld());
        plugin.saveConfig();
        // Applied once more so the saved config and reloaded phase manager reflect the final
        // center.
        applySharedCenter(center);
        return new PasteResult(true, true, "Hauptinsel wurde erfolgreich eingefuegt.");
    }

    /**
     * Returns null unless the island counts as pasted. Stored bounds are used only when their
     * world UID matches the current center's world and all six keys exist; otherwise the bounds
     * are recomputed from the current schematic at the current center and written back to config.
     */
    public synchronized WorldEditPasteService.PastedBounds getPastedBounds() {
        Location center = getCenter();
        if (center == null || center.getWorld() == null || !isPasted()) {
            return null;
        }
        String base = "main-island.bounds.";
        String worldUid = center.getWorld().getUID().toString();
        if (worldUid.equals(plugin.getConfig().getString(base + "world-uid", ""))
                && plugin.getConfig().contains(base + "min-x")
                && plugin.getConfig().contains(base + "max-x")
                && plugin.getConfig().contains(base + "min-y")
                && plugin.getConfig().contains(base + "max-y")
                && plugin.getConfig().contains(base + "min-z")
                && plugin.getConfig().contains(base + "max-z")) {
            int minX = plugin.getConfig().getInt(base + "min-x");
            int maxX = plugin.getConfig().getInt(base + "max-x");
            int minY = plugin.getConfig().getInt(base + "min-y");
            int maxY = plugin.getConfig().getInt(base + "max-y");
            int minZ = plugin.getConfig().getInt(base + "min-z");
            int maxZ = plugin.getConfig().getInt(base + "max-z");
            // The horizontal centers treat max as inclusive: minX = -10 and maxX = 9 cover blocks
            // -10..9, giving (-10 + 9 + 1) / 2 = 0.0 as the middle of that span.
            return new WorldEditPasteService.PastedBounds(minX, maxX, minY, maxY, minZ, maxZ, (minX + maxX + 1) / 2.0D, (minZ + maxZ + 1) / 2.0D);
        }

        // The recompute uses whichever schematic resolves now, so adding or removing a custom file
        // after pasting changes what these bounds describe.
        File custom = resolveCustomOverride();
        File schematic = custom;
        boolean temporary = false;
        try {
            if (schematic == null) {
                schematic = createTemporaryBundledFile();
                temporary = true;
            }
            // The result is cached in config so later calls take the fast path above.
            WorldEditPasteService.PastedBounds bounds = WorldEditPasteService.getPastedBounds(schematic, center);
            storePastedBounds(bounds, center.getWorld());
            plugin.saveConfig();
            return bounds;
        } catch (Exception exception) {
            plugin.getLogger().warning("Hauptinsel-Grenzen konnten nicht gelesen werden: " + exception.getMessage());
            return null;
        } finally {
            if (temporary && schematic != null) {
                try { Files.deleteIfExists(schematic.toPath()); } catch (IOException ignored) { }
            }
        }
    }

    /**
     * Checks only X and Z against the pasted area, in the same world as the center; any Y counts
     * as inside.
     */
    public boolean isInsideSchematicHorizontalBounds(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        WorldEditPasteService.PastedBounds bounds = getPastedBounds();
        Location center = getCenter();
        if (bounds == null || center == null || center.getWorld() == null || !center.getWorld().equals(location.getWorld())) {
            return false;
        }
        double x = location.getX();
        double z = location.getZ();
        // Adding 1.0 to the max values covers the whole last block, since block maxX spans
        // coordinates up to maxX + 1; with maxX = 20, x = 20.9 is inside and 21.0 is still inside
        // at the edge.
        return x >= bounds.minX() && x <= bounds.maxX() + 1.0D
                && z >= bounds.minZ() && z <= bounds.maxZ() + 1.0D;
    }

    /**
     * Same horizontal test as above but widened on every side by a configured buffer.
     */
    public boolean isInsideProtectedColumn(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        WorldEditPasteService.PastedBounds bounds = getPastedBounds();
        Location center = getCenter();
        if (bounds == null || center == null || center.getWorld() == null || !center.getWorld().equals(location.getWorld())) {
            return false;
        }
        // The buffer is clamped to 0..32 with default 3; with minX = -10 and maxX = 20 the
        // accepted X range becomes -13 to 24.0.
        int buffer = Math.max(0, Math.min(32, plugin.getConfig().getInt("main-island.protection.buffer", 3)));
        double x = location.getX();
        double z = location.getZ();
        return x >= bounds.minX() - buffer && x <= bounds.maxX() + 1.0D + buffer
                && z >= bounds.minZ() - buffer && z <= bounds.maxZ() + 1.0D + buffer;
    }


    /**
     * Adds a lower Y limit to the protected column but no upper limit, so everything from slightly
     * below the island's bottom up to the sky counts.
     */
    public boolean isInsideProtectedUpperColumn(Location location) {
        if (!isInsideProtectedColumn(location)) {
            return false;
        }
        WorldEditPasteService.PastedBounds bounds = getPastedBounds();
        if (bounds == null) {
            return false;
        }
        // Clamped to 0..16 with default 2; with minY = 200 any Y of 198 or more passes.
        int verticalBuffer = Math.max(0, Math.min(16, plugin.getConfig().getInt("main-island.protection.vertical-buffer", 2)));
        return location.getY() >= bounds.minY() - verticalBuffer;
    }

    /**
     * Computes a Y for recovering players above the lobby, and returns 0.0 when the lobby location
     * has no world.
     */
    public double getLobbyRecoveryY(Location lobbyCenter) {
        if (lobbyCenter == null || lobbyCenter.getWorld() == null) {
            return 0.0D;
        }

        // The configured height is forced to at least 32. With the island present the result is
        // raised to clear its top, then clamped into the world's range with a margin of 4 on each
        // side. Example: lobby Y 100 and default 96 give 196; island maxY 310 with clearance 8
        // raises it to 318; a world max height of 320 clamps it to 316.
        double configured = lobbyCenter.getY() + Math.max(32, plugin.getConfig().getInt("lobby.recovery-height", 96));
        WorldEditPasteService.PastedBounds bounds = getPastedBounds();
        int clearance = Math.max(4, Math.min(32, plugin.getConfig().getInt(
                "lobby.recovery-clearance-above-island", 8)));
        if (bounds != null) {
            configured = Math.max(configured, bounds.maxY() + clearance);
        }
        return Math.max(lobbyCenter.getWorld().getMinHeight() + 4.0D,
                Math.min(lobbyCenter.getWorld().getMaxHeight() - 4.0D, configured));
    }

    /**
     * Assigns each team a finale spawn and returns true when at least one team received one. Teams
     * are handled in list order and take the closest free slot by color, so earlier teams get
     * first pick.
     */
    public boolean assignFinalSpawnsByTeamColor() {
        if (!plugin.getConfig().getBoolean("finale.auto-assign-color-spawns", true) || !isPasted()) {
            return false;
        }

        // The slot offsets describe the bundled island, so with a custom island they are applied
        // only when the config explicitly allows it.
        boolean bundledLayout = resolveCustomOverride() == null;
        if (!bundledLayout && !plugin.getConfig().getBoolean("finale.use-bundled-color-layout-for-custom", false)) {
            plugin.getLogger().info("Automatische farbige Finale-Spawns werden bei der benutzerdefinierten Hauptinsel nicht erzwungen.");
            return false;
        }

        Location center = getCenter();
        if (center == null || center.getWorld() == null) {
            return false;
        }

        // A slot is marked used only after a spawn was found on it, so a slot where neither carpet
        // nor roof yields a spot stays open for later teams.
        List<FinaleIslandSlot> available = new ArrayList<>(BUNDLED_FINALE_SLOTS);
        Set<String> usedSlots = new HashSet<>();
        int assigned = 0;
        int fallbackIndex = 0;
        List<ClashTeam> teams = new ArrayList<>(plugin.getTeamManager().getTeams());
        for (ClashTeam team : teams) {
            // Picks the unused slot with the smallest squared RGB distance; for a DARK_RED team,
            // RED scores 85²+53²+53² = 12843 while GOLD scores 85²+138²+0² = 26269, so RED is
            // chosen.
            FinaleIslandSlot slot = available.stream()
                    .filter(candidate -> !usedSlots.contains(candidate.id()))
                    .min(Comparator.comparingInt(candidate -> colorDistance(team.getColor(), candidate.color())))
                    .orElse(null);
            Location spawn = null;
            if (slot != null) {
                boolean preferCarpet = plugin.getConfig().getBoolean(
                        "finale.prefer-colored-carpet-spawns", true);
                if (preferCarpet) {
                    spawn = findColoredCarpetSpawn(center, slot);
                }
                // The roof point serves as the fallback; the warning is logged only when carpets
                // were preferred and the roof was used instead.
                if (spawn == null) {
                    spawn = findSafeFinalSpawn(center,
                            center.getX() + slot.roofXOffset(),
                            center.getY() + slot.roofYOffset(),
                            center.getZ() + slot.roofZOffset());
                    if (preferCarpet && spawn != null) {
                        plugin.getLogger().warning("Farbteppich fuer "
                                + team.getDisplayName()
                                + " wurde nicht sicher gefunden. Das Dach wird nur als Fallback genutzt.");
                    }
                }
                if (spawn != null) {
                    usedSlots.add(slot.id());
                }
            }
            if (spawn == null) {
                // Fallback: spread remaining teams evenly on a circle around the center
                double angle = (Math.PI * 2.0D * fallbackIndex) / Math.max(1, teams.size());
                fallbackIndex++;
                spawn = findSafeFinalSpawn(center,
                        center.getX() + Math.cos(angle) * 10.0D,
                        center.getY() + 8.0D,
                        center.getZ() + Math.sin(angle) * 10.0D);
            }
            // A team for which no spot was found keeps whatever final spawn it had before.
            if (spawn != null) {
                team.setFinalSpawn(spawn);
                assigned++;
                plugin.getLogger().info("Finale-Farbspawn: "
                        + team.getDisplayName() + " (" + team.getColor().name()
                        + ") -> " + spawn.getBlockX() + " " + spawn.getBlockY() + " " + spawn.getBlockZ());
            }
        }
        // Teams are saved only when something changed; the warning then reports how many of all
        // teams received a spawn.
        if (assigned > 0) {
            plugin.getTeamManager().saveTeams();
        }
        if (assigned < teams.size()) {
            plugin.getLogger().warning("Nur " + assigned + "/" + teams.size()
                    + " Finale-Spawns konnten sicher bestimmt werden.");
        }
        return assigned > 0;
    }

    /**
     * Searches outward in square rings around the expected carpet position for a carpet of the
     * slot's material with two passable blocks above it, returning a standing point facing the
     * center or null.
     */
    private Location findColoredCarpetSpawn(Location center, FinaleIslandSlot slot) {
        World world = center.getWorld();
        if (world == null || slot == null) {
            return null;
        }
        double expectedX = center.getX() + slot.carpetXOffset();
        double expectedY = center.getY() + slot.carpetFeetYOffset();
        double expectedZ = center.getZ() + slot.carpetZOffset();
        int baseX = (int) Math.floor(expectedX);
        int baseFeetY = (int) Math.floor(expectedY);
        int baseZ = (int) Math.floor(expectedZ);
        // Loads the chunk holding the expected point before reading its blocks; the search radius
        // can reach into neighboring chunks.
        world.getChunkAt(baseX >> 4, baseZ >> 4).load();

        // Clamped to 2..20 with default 8, the same setting used by the other spawn searches.
        int searchRadius = Math.max(2, Math.min(20,
                plugin.getConfig().getInt("finale.color-spawn-search-radius", 8)));
        for (int radius = 0; radius <= searchRadius; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Skips interior cells so each ring visits only its border; at radius 2 only
                    // cells with |dx| = 2 or |dz| = 2 are checked, and each cell is visited once
                    // overall.
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    for (int dy = 0; dy <= 4; dy++) {
                        // Vertical offsets alternate around the expected carpet level in the order
                        // 0, +1, -1, +2, -2 up to ±4, so nearer heights win.
                        int[] offsets = dy == 0 ? new int[] {0} : new int[] {dy, -dy};
                        for (int yOffset : offsets) {
                            int carpetY = baseFeetY - 1 + yOffset;
                            Block carpet = world.getBlockAt(baseX + dx, carpetY, baseZ + dz);
                            if (carpet.getType() == slot.carpetMaterial()
                                    && isSafeAboveCarpet(carpet)) {
                                return faceTowardCenter(new Location(world,
                                        carpet.getX() + 0.5D, carpet.getY() + 1.0D,
                                        carpet.getZ() + 0.5D), center);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns standing points for a team's members on the team's carpet. A single point is
     * returned when only one is requested, when spreading is disabled or when no carpet is found;
     * otherwise exactly max(1, requestedCount) points, padded with copies of the base spawn.
     */
    public List<Location> getFinalSpawnPositions(ClashTeam team, int requestedCount) {
        if (team == null || team.getFinalSpawn() == null || team.getFinalSpawn().getWorld() == null) {
            return List.of();
        }
        Location base = team.getFinalSpawn().clone();
        int count = Math.max(1, requestedCount);
        if (count == 1 || !plugin.getConfig().getBoolean("finale.spread-team-members-on-carpet", true)) {
            return List.of(base);
        }

        Block blockBelow = base.getWorld().getBlockAt(
                base.getBlockX(), base.getBlockY() - 1, base.getBlockZ());
        // The carpet actually under the stored spawn takes precedence; the team color mapping is
        // used only when that block is not a carpet.
        Material carpetMaterial = blockBelow.getType().name().endsWith("_CARPET")
                ? blockBelow.getType() : carpetMaterialForColor(team.getColor());
        List<Location> candidates = collectConnectedCarpetSpawns(base, carpetMaterial);
        if (candidates.isEmpty()) {
            return List.of(base);
        }
        // No more points than distinct carpet spots are picked, and only those picked points are
        // turned toward the center.
        List<Location> selected = selectSpreadLocations(candidates,
                Math.min(count, candidates.size()));
        Location center = getCenter();
        for (Location location : selected) {
            faceTowardCenter(location, center);
        }
        // Padding with base copies means several members can share the base spawn when the carpet
        // area is too small.
        while (selected.size() < count) {
            selected.add(base.clone());
        }
        return selected;
    }

    /**
     * First finds the carpet block of the given material closest to the block under origin within
     * the search box and ±2 in Y, then walks connected carpet of that material at that block's Y,
     * returning points above blocks with two passable blocks overhead.
     */
    private List<Location> collectConnectedCarpetSpawns(
            Location origin, Material carpetMaterial) {
        World world = origin.getWorld();
        if (world == null || carpetMaterial == null || !carpetMaterial.name().endsWith("_CARPET")) {
            return List.of();
        }
        Block start = null;
        double bestDistance = Double.MAX_VALUE;
        int expectedCarpetY = origin.getBlockY() - 1;
        int initialSearchRadius = Math.max(2, Math.min(20,
                plugin.getConfig().getInt("finale.color-spawn-search-radius", 8)));
        for (int dx = -initialSearchRadius; dx <= initialSearchRadius; dx++) {
            for (int dz = -initialSearchRadius; dz <= initialSearchRadius; dz++) {
                for (int dy = -2; dy <= 2; dy++) {
                    Block candidate = world.getBlockAt(
                            origin.getBlockX() + dx, expectedCarpetY + dy,
                            origin.getBlockZ() + dz);
                    if (candidate.getType() == carpetMaterial && isSafeAboveCarpet(candidate)) {
                        // Squared distance including the vertical offset; a strictly smaller value
                        // is needed to replace the current start.
                        double distance = dx * dx + dz * dz + dy * dy;
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            start = candidate;
                        }
                    }
                }
            }
        }
        if (start == null) {
            return List.of();
        }

        // The walk stays inside a square of this radius around origin, and results are capped at
        // 8..512 points, default 128.
        int spreadRadius = Math.max(2, Math.min(20,
                plugin.getConfig().getInt("finale.color-spawn-search-radius", 8)));
        int maximumPoints = Math.max(8, Math.min(512,
                plugin.getConfig().getInt("finale.carpet-spread-max-points", 128)));
        int originX = origin.getBlockX();
        int originZ = origin.getBlockZ();
        // Breadth-first walk over the connected carpet blocks on the same level
        ArrayList<Block> queue = new ArrayList<>();
        ArrayList<Location> result = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        queue.add(start);
        // The list serves as a queue read by index, so nothing is removed; blocks outside the
        // square are skipped before being marked visited, which stops the walk from spreading past
        // it.
        for (int index = 0; index < queue.size() && result.size() < maximumPoints; index++) {
            Block current = queue.get(index);
            if (Math.abs(current.getX() - originX) > spreadRadius
                    || Math.abs(current.getZ() - originZ) > spreadRadius) {
                continue;
            }
            String key = current.getX() + ":" + current.getY() + ":" + current.getZ();
            // The visited set of X:Y:Z keys drops blocks queued more than once, and non-carpet
            // blocks end the walk in that direction.
            if (!visited.add(key) || current.getType() != carpetMaterial) {
                continue;
            }
            // Carpet without room above is not offered as a spot but still passes the walk on to
            // its neighbors.
            if (isSafeAboveCarpet(current)) {
                result.add(new Location(world, current.getX() + 0.5D,
                        current.getY() + 1.0D, current.getZ() + 0.5D));
            }
            queue.add(world.getBlockAt(current.getX() + 1, current.getY(), current.getZ()));
            queue.add(world.getBlockAt(current.getX() - 1, current.getY(), current.getZ()));
            queue.add(world.getBlockAt(current.getX(), current.getY(), current.getZ() + 1));
            queue.add(world.getBlockAt(current.getX(), current.getY(), current.getZ() - 1));
        }
        return result;
    }

    /**
     * Farthest-point selection: starts with the candidate farthest from the candidates' average
     * position, then repeatedly adds the candidate whose nearest chosen point is farthest away.
     * Example with X at 0, 2, 3 and 7 on one Z and count 3: the average is 3, so 7 comes first,
     * then 0 (distance 49), then 3 (nearest distance 9 beats 4 for X 2), giving 0, 3, 7.
     */
    private List<Location> selectSpreadLocations(List<Location> candidates, int count) {
        ArrayList<Location> remaining = new ArrayList<>(candidates);
        ArrayList<Location> selected = new ArrayList<>();
        if (remaining.isEmpty() || count <= 0) {
            return selected;
        }
        double centerX = remaining.stream().mapToDouble(Location::getX).average()
                .orElse(remaining.get(0).getX());
        double centerZ = remaining.stream().mapToDouble(Location::getZ).average()
                .orElse(remaining.get(0).getZ());
        Location first = remaining.stream().max(Comparator.comparingDouble(location -> {
            double dx = location.getX() - centerX;
            double dz = location.getZ() - centerZ;
            return dx * dx + dz * dz;
        })).orElse(remaining.get(0));
        selected.add(first);
        remaining.remove(first);

        while (selected.size() < count && !remaining.isEmpty()) {
            Location next = remaining.stream()
                    .max(Comparator.comparingDouble(candidate -> selected.stream()
                            .mapToDouble(chosen -> horizontalDistanceSquared(candidate, chosen))
                            .min().orElse(0.0D)))
                    .orElse(remaining.get(0));
            selected.add(next);
            remaining.remove(next);
        }
        // The final order is by X then Z, not by the order points were picked.
        selected.sort(Comparator.comparingDouble(Location::getX)
                .thenComparingDouble(Location::getZ));
        return selected;
    }

    private double horizontalDistanceSquared(Location first, Location second) {
        double dx = first.getX() - second.getX();
        double dz = first.getZ() - second.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Requires a block whose material name ends in _CARPET, with both the feet and head blocks
     * above it passable.
     */
    private boolean isSafeAboveCarpet(Block carpet) {
        if (carpet == null || !carpet.getType().name().endsWith("_CARPET")) {
            return false;
        }
        Block feet = carpet.getRelative(0, 1, 0);
        Block head = carpet.getRelative(0, 2, 0);
        return feet.isPassable() && head.isPassable();
    }

    /**
     * Dark and light variants share one carpet; a null color is treated as white.
     */
    private Material carpetMaterialForColor(ChatColor color) {
        return switch (color == null ? ChatColor.WHITE : color) {
            case BLACK -> Material.BLACK_CARPET;
            case DARK_BLUE, BLUE -> Material.BLUE_CARPET;
            case DARK_GREEN, GREEN -> Material.LIME_CARPET;
            case DARK_AQUA, AQUA -> Material.CYAN_CARPET;
            case DARK_RED, RED -> Material.RED_CARPET;
            case DARK_PURPLE, LIGHT_PURPLE -> Material.PINK_CARPET;
            case GOLD -> Material.ORANGE_CARPET;
            case YELLOW -> Material.YELLOW_CARPET;
            case GRAY, DARK_GRAY -> Material.GRAY_CARPET;
            case WHITE -> Material.WHITE_CARPET;
            default -> Material.WHITE_CARPET;
        };
    }

    /**
     * Turns the location's yaw toward the center in place and returns the same object; it is left
     * unchanged when either has no world or they are in different worlds.
     */
    private Location faceTowardCenter(Location location, Location center) {
        if (location == null || center == null || location.getWorld() == null
                || center.getWorld() == null || !location.getWorld().equals(center.getWorld())) {
            return location;
        }
        double toCenterX = center.getX() - location.getX();
        double toCenterZ = center.getZ() - location.getZ();
        // With yaw 0 facing +Z, atan2(-dx, dz) points at the center: a center straight toward +Z
        // gives 0, and one straight toward -X gives 90.
        location.setYaw((float) Math.toDegrees(Math.atan2(-toCenterX, toCenterZ)));
        return location;
    }

    /**
     * Searches square rings around the expected point for a column with a solid floor and passable
     * feet and head blocks, returning the first match centered in its block and facing the center,
     * or null.
     */
    private Location findSafeFinalSpawn(Location center, double expectedX, double expectedY, double expectedZ) {
        World world = center.getWorld();
        if (world == null) {
            return null;
        }
        int searchRadius = Math.max(2, Math.min(20, plugin.getConfig().getInt("finale.color-spawn-search-radius", 8)));
        int startY = (int) Math.floor(expectedY);
        world.getChunkAt((int) Math.floor(expectedX) >> 4, (int) Math.floor(expectedZ) >> 4).load();
        for (int radius = 0; radius <= searchRadius; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    int x = (int) Math.floor(expectedX) + dx;
                    int z = (int) Math.floor(expectedZ) + dz;
                    // Scans from 6 above down to 16 below the expected Y, so the highest fitting
                    // level in a column wins.
                    for (int deltaY = 6; deltaY >= -16; deltaY--) {
                        int feetY = startY + deltaY;
                        // Keeps the floor, feet and head blocks inside the world's height limits.
                        if (feetY <= world.getMinHeight() + 1 || feetY >= world.getMaxHeight() - 2) {
                            continue;
                        }
                        Block floor = world.getBlockAt(x, feetY - 1, z);
                        Block feet = world.getBlockAt(x, feetY, z);
                        Block head = world.getBlockAt(x, feetY + 1, z);
                        if (floor.getType().isSolid() && feet.isPassable() && head.isPassable()) {
                            Location result = new Location(world, x + 0.5D, feetY, z + 0.5D);
                            double toCenterX = center.getX() - result.getX();
                            double toCenterZ = center.getZ() - result.getZ();
                            result.setYaw((float) Math.toDegrees(Math.atan2(-toCenterX, toCenterZ)));
                            return result;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Squared RGB distance, ranging from 0 for identical colors to 3·255² for black against white.
     */
    private int colorDistance(ChatColor first, ChatColor second) {
        int firstRgb = colorRgb(first);
        int secondRgb = colorRgb(second);
        int red = ((firstRgb >> 16) & 0xFF) - ((secondRgb >> 16) & 0xFF);
        int green = ((firstRgb >> 8) & 0xFF) - ((secondRgb >> 8) & 0xFF);
        int blue = (firstRgb & 0xFF) - (secondRgb & 0xFF);
        return red * red + green * green + blue * blue;
    }

    /**
     * Fixed RGB values per chat color, used only for distance comparison; null maps to white.
     */
    private int colorRgb(ChatColor color) {
        return switch (color == null ? ChatColor.WHITE : color) {
            case BLACK -> 0x202020;
            case DARK_BLUE -> 0x2020AA;
            case DARK_GREEN -> 0x20AA20;
            case DARK_AQUA -> 0x20AAAA;
            case DARK_RED -> 0xAA2020;
            case DARK_PURPLE -> 0xAA20AA;
            case GOLD -> 0xFFAA20;
            case GRAY -> 0xAAAAAA;
            case DARK_GRAY -> 0x555555;
            case BLUE -> 0x5555FF;
            case GREEN -> 0x55FF55;
            case AQUA -> 0x55FFFF;
            case RED -> 0xFF5555;
            case LIGHT_PURPLE -> 0xFF55FF;
            case YELLOW -> 0xFFFF55;
            case WHITE -> 0xFFFFFF;
            default -> 0xFFFFFF;
        };
    }

    /**
     * Writes only into the in-memory config; callers save afterwards.
     */
    private void storePastedBounds(WorldEditPasteService.PastedBounds bounds, World world) {
        if (bounds == null || world == null) {
            return;
        }
        String base = "main-island.bounds.";
        plugin.getConfig().set(base + "world-uid", world.getUID().toString());
        plugin.getConfig().set(base + "min-x", bounds.minX());
        plugin.getConfig().set(base + "max-x", bounds.maxX());
        plugin.getConfig().set(base + "min-y", bounds.minY());
        plugin.getConfig().set(base + "max-y", bounds.maxY());
        plugin.getConfig().set(base + "min-z", bounds.minZ());
        plugin.getConfig().set(base + "max-z", bounds.maxZ());
    }

    private void clearStoredBounds() {
        // Setting the section to null removes all stored bounds keys at once, which forces the
        // next getPastedBounds call to recompute.
        plugin.getConfig().set("main-island.bounds", null);
    }

    /**
     * Returns the custom file's length, or else the byte count of the bundled resource as stored
     * (still compressed), and 0 when the resource is missing or cannot be read.
     */
    public long getEstimatedSourceBytes() {
        File custom = resolveCustomOverride();
        if (custom != null && custom.isFile()) {
            return custom.length();
        }

        try (InputStream stream = plugin.getResource(PRIVATE_ASSET)) {
            if (stream == null) {
                return 0;
            }
            long count = 0;
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) >= 0) {
                count += read;
            }
            return count;
        } catch (IOException exception) {
            return 0;
        }
    }

    public String getSourceDisplayName() {
        File custom = resolveCustomOverride();
        return custom == null ? DISPLAY_NAME : custom.getName();
    }

    /**
     * Returns null when no center can be found; otherwise re-applies the shared center on every
     * call and returns a copy.
     */
    public Location synchronizeSharedCenter() {
        Location center = getCenter();
        if (center == null || center.getWorld() == null) {
            return null;
        }
        applySharedCenter(center);
        return center.clone();
    }

    /**
     * Prefers the stored center; otherwise derives one above the first world's spawn block. The Y
     * is the larger of default-y (120) and terrain height plus minimum-air-gap (35): terrain at 70
     * gives 120, terrain at 100 gives 135. The derived center is saved so later calls return the
     * same point.
     */
    public Location getCenter() {
        Location configured = LocationUtil.deserialize(plugin.getConfig().getString("main-island.center"));
        if (configured != null && configured.getWorld() != null) {
            return configured;
        }

        World world = Bukkit.getWorlds().stream().findFirst().orElse(null);
        if (world == null) {
            return null;
        }

        Location spawn = world.getSpawnLocation();
        int x = spawn.getBlockX();
        int z = spawn.getBlockZ();
        int terrainY = world.getHighestBlockYAt(x, z);
        double defaultY = plugin.getConfig().getDouble("main-island.default-y", 120.0D);
        double minimumAirGap = plugin.getConfig().getDouble("main-island.minimum-air-gap", 35.0D);
        double y = Math.max(defaultY, terrainY + minimumAirGap);

        Location center = new Location(world, x + 0.5D, y, z + 0.5D);
        plugin.getConfig().set("main-island.center", LocationUtil.serialize(center));
        plugin.saveConfig();
        return center;
    }

    /**
     * The player argument is unused; the center is always reset and then derived again
     * automatically.
     */
    public void setCenter(Player ignored) {
        resetAutomaticCenter();
        synchronizeSharedCenter();
    }

    /**
     * Clears the center and paste state but leaves the lobby center and world spawn as they were.
     */
    public void resetAutomaticCenter() {
        plugin.getConfig().set("main-island.center", "");
        plugin.getConfig().set("main-island.pasted", false);
        plugin.getConfig().set("main-island.pasted-world-uid", "");
        clearStoredBounds();
        plugin.saveConfig();
    }

    public boolean teleportToCenter(Player player) {
        Location center = getCenter();
        if (player == null || center == null || center.getWorld() == null) {
            return false;
        }

        // The player lands teleport-height blocks (default 8) above the center.
        return player.teleport(center.clone().add(0, plugin.getConfig().getDouble("main-island.teleport-height", 8.0D), 0));
    }

    /**
     * Keeps the center so the next paste reuses it, but forces a new paste and a new bounds
     * computation.
     */
    public void resetPasteState() {
        plugin.getConfig().set("main-island.pasted", false);
        plugin.getConfig().set("main-island.pasted-world-uid", "");
        clearStoredBounds();
        plugin.saveConfig();
    }

    /**
     * Reads the center before clearing it, moves the world spawn to one block above the highest
     * motion-blocking non-leaf block in that column, then clears the island, lobby and finale keys
     * and reloads the phase manager from the cleared config.
     */
    public void resetAfterSetupRollback() {
        Location previous = getCenter();
        World world = previous == null ? Bukkit.getWorlds().stream().findFirst().orElse(null) : previous.getWorld();
        if (world != null) {
            int x = previous == null ? world.getSpawnLocation().getBlockX() : previous.getBlockX();
            int z = previous == null ? world.getSpawnLocation().getBlockZ() : previous.getBlockZ();
            int y = world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES) + 1;
            world.setSpawnLocation(x, y, z);
        }

        plugin.getConfig().set("main-island.center", "");
        plugin.getConfig().set("main-island.pasted", false);
        plugin.getConfig().set("main-island.pasted-world-uid", "");
        plugin.getConfig().set("main-island.last-paste-at", null);
        plugin.getConfig().set("main-island.source", null);
        clearStoredBounds();
        plugin.getConfig().set("lobby.center", "");
        plugin.getConfig().set("finale.center", "");
        plugin.saveConfig();
        plugin.getPhaseManager().reloadFromConfig();
    }

    /**
     * Both the pasted flag and a world UID matching the center's world are needed.
     */
    public boolean isPasted() {
        Location center = getCenter();
        return center != null
                && center.getWorld() != null
                && plugin.getConfig().getBoolean("main-island.pasted", false)
                && center.getWorld().getUID().toString().equals(plugin.getConfig().getString("main-island.pasted-world-uid", ""));
    }

    public String getCenterText() {
        Location center = getCenter();
        if (center == null || center.getWorld() == null) {
            return "nicht verfuegbar";
        }

        return center.getWorld().getName() + " " + center.getBlockX() + " " + center.getBlockY() + " " + center.getBlockZ();
    }

    public String getStatusText() {
        return isPasted() ? "eingefuegt" : "noch nicht eingefuegt";
    }

    public void resetForFreshWorld() {
        resetAutomaticCenter();
    }

    /**
     * Moves the origin so the schematic's top sits clearance blocks below the world maximum,
     * raising it instead when the bottom would drop below the minimum plus clearance; in that case
     * the top may exceed the maximum. Only Y changes, and any failure returns the center
     * untouched.
     */
    private Location fitCenterBelowMaximumHeight(Location center, File schematic) {
        if (center == null || center.getWorld() == null || schematic == null) {
            return center;
        }
        if (!plugin.getConfig().getBoolean("main-island.place-near-max-height", true)) {
            return center;
        }

        try {
            World world = center.getWorld();
            Location probe = new Location(world, center.getX(), 0.0D, center.getZ());
            // Bounds are computed with the origin at Y 0, so minY and maxY act as offsets from the
            // origin; with world max height 320, clearance 4 and maxY 30, the origin becomes 315 -
            // 30 = 285.
            WorldEditPasteService.PastedBounds bounds = WorldEditPasteService.getPastedBounds(schematic, probe);
            int clearance = Math.max(1, Math.min(16, plugin.getConfig().getInt("main-island.top-clearance", 4)));

            int topY = world.getMaxHeight() - 1 - clearance;
            int bottomY = world.getMinHeight() + clearance;
            int originY = topY - bounds.maxY();
            if (originY + bounds.minY() < bottomY) {
                originY = bottomY - bounds.minY();
            }

            Location adjusted = center.clone();
            adjusted.setY(originY);
            plugin.getLogger().info("Hauptinsel-Hoehe angepasst: Schematic endet bei Y=" + (originY + bounds.maxY())
                    + ", Weltmaximum=" + (world.getMaxHeight() - 1));
            return adjusted;
        } catch (Exception exception) {
            plugin.getLogger().warning("Hauptinsel-Hoehe konnte nicht exakt berechnet werden: " + exception.getMessage());
            return center;
        }
    }

    /**
     * Looks up the override afresh on each call, so a file added to or removed from the schematics
     * folder takes effect on the next paste or bounds lookup; returns null when the folder cannot
     * be listed.
     */
    private File resolveCustomOverride() {
        File folder = plugin.getSchematicManager().getSchematicsFolder();
        File[] files = folder.listFiles();
        if (files == null) {
            return null;
        }

        for (String wanted : CUSTOM_NAMES) {
            for (File file : files) {
                if (file.isFile() && file.getName().equalsIgnoreCase(wanted)) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Caller owns the returned file and deletes it after use; deleteOnExit covers files a caller
     * does not remove.
     */
    private File createTemporaryBundledFile() throws IOException {
        File temporary = File.createTempFile("cubeclash-main-island-", ".schem");
        temporary.deleteOnExit();
        try (InputStream raw = plugin.getResource(PRIVATE_ASSET)) {
            if (raw == null) {
                throw new IOException("JAR-Ressource fehlt: " + PRIVATE_ASSET);
            }
            try (GZIPInputStream gzip = new GZIPInputStream(raw); FileOutputStream output = new FileOutputStream(temporary)) {
                gzip.transferTo(output);
            }
        }
        return temporary;
    }

    /**
     * Looks in the schematics folder under the world data folder and logs, without failing, any
     * file that cannot be deleted.
     */
    private void cleanupLegacyPublicCopies() {
        File folder = new File(plugin.getWorldDataFolder(), "schematics");
        for (String name : LEGACY_PUBLIC_NAMES) {
            File file = new File(folder, name);
            if (file.isFile() && !file.delete()) {
                plugin.getLogger().warning("Alte oeffentliche Hauptinsel konnte nicht geloescht werden: " + file.getName());
            }
        }
    }

    /**
     * Config values are set before the phase manager reloads so it reads the new lobby center; the
     * world spawn is set to the center's block coordinates.
     */
    private void applySharedCenter(Location center) {
        World world = center.getWorld();
        if (world == null) {
            return;
        }
        plugin.getConfig().set("main-island.center", LocationUtil.serialize(center));
        plugin.getConfig().set("lobby.center", LocationUtil.serialize(center));
        plugin.saveConfig();
        plugin.getPhaseManager().reloadFromConfig();
        plugin.getFinaleManager().setFinalCenter(center);
        world.setSpawnLocation(center.getBlockX(), center.getBlockY(), center.getBlockZ());
    }

    /**
     * Does nothing while the setup performance guard is active or when toggling is disabled; tries
     * the plain command first and the namespaced form only if the first dispatch reports failure.
     */
    private void runWorldEditPerfCommand(boolean enabled) {
        if (plugin.getSetupGenerationManager() != null && plugin.getSetupGenerationManager().isPerformanceGuardActive()) {
            return;
        }
        if (!plugin.getConfig().getBoolean("worldedit.toggle-perf-around-paste", true)) {
            return;
        }
        String state = enabled ? "on" : "off";
        boolean success = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "perf " + state);
        if (!success) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "worldedit:perf " + state);
        }
    }


    /**
     * Id built from color and carpet X/Z offsets, used as the key for marking a slot as taken.
     */
    private record FinaleIslandSlot(
            ChatColor color,
            Material carpetMaterial,
            double carpetXOffset,
            double carpetFeetYOffset,
            double carpetZOffset,
            double roofXOffset,
            double roofYOffset,
            double roofZOffset
    ) {
        private String id() {
            return color.name() + ":" + carpetXOffset + ":" + carpetZOffset;
        }
    }

    /**
     * pastedNow separates a fresh paste from an island that was already present, while success
     * covers both.
     */
    public record PasteResult(boolean success, boolean pastedNow, String message) {
    }
}
