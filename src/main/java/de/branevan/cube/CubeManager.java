/*
 * Finds, pastes and protects one underground schematic "cube" per team in a Bukkit world, and
 * keeps its settings and paste state in the plugin config. Positions come from one of two
 * searches. A short synchronous spiral checks a single column per point. An asynchronous search
 * walks a candidate list one entry per scheduler step, loads chunks asynchronously and evaluates
 * them on the main thread, and an atomic flag lets only one such search run at a time. Pasting
 * goes through the WorldEdit hook. After a paste, the stored pasted-team ids feed the protection
 * bounds, chunk tickets and beam displays, which are rebuilt in that order. A bounded flood fill
 * decides whether a teleport target inside another team's cube can reach the outside.
 */
package de.branevan.cube;

import de.branevan.BraneVanPlugin;
import de.branevan.schematic.SchematicManager;
import de.branevan.team.ClashTeam;
import de.branevan.team.TeamManager;
import de.branevan.worldedit.WorldEditHook;
import de.branevan.worldedit.WorldEditPasteService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.util.BiomeSearchResult;

public final class CubeManager {

    private final BraneVanPlugin plugin;
    private final TeamManager teamManager;
    private final SchematicManager schematicManager;
    /**
     * Supplies only the random start angle of the synchronous spiral; the asynchronous candidate
     * lists use their own seeded Random so they can be reproduced.
     */
    private final Random random = new Random();
    /**
     * Records every chunk this manager has put a plugin ticket on, so the tickets can be re-added
     * or removed later and counted for getLoadedBaseChunkCount.
     */
    private final Set<ChunkTicketKey> activeChunkTickets = new HashSet<>();
    /**
     * Replaced as a whole by an immutable copy on each refresh and never mutated in place, so a
     * reader iterating it always sees one complete snapshot.
     */
    private volatile List<TeamCubeBounds> protectedCubeBounds = List.of();
    /**
     * Claimed with compareAndSet when an async search starts and reset on every path that ends
     * that search, including the rollback reset.
     */
    private final AtomicBoolean asyncPlacementSearchActive = new AtomicBoolean(false);
    /**
     * Serializes appends to the diagnostic log, which can be written from the async search steps
     * and from the start of a search.
     */
    private final Object asyncPlacementSearchLogLock = new Object();
    /**
     * Human-readable progress text for the current async search; it is overwritten at each
     * candidate step and read through getAsyncPlacementSearchStatus.
     */
    private volatile String asyncPlacementSearchStatus = "Cube-Position wird vorbereitet";

    /**
     * The first entry, "ANY", means no biome restriction. Every other entry is an upper-case name
     * that resolveBiome maps to a Biome constant and getBiomeDisplayName maps to a label.
     */
    private static final List<String> BIOME_OPTIONS = List.of(
            "ANY",
            "PLAINS",
            "FOREST",
            "BIRCH_FOREST",
            "DARK_FOREST",
            "TAIGA",
            "SNOWY_TAIGA",
            "DESERT",
            "SAVANNA",
            "JUNGLE",
            "BADLANDS",
            "SWAMP",
            "MANGROVE_SWAMP",
            "CHERRY_GROVE",
            "SNOWY_PLAINS",
            "MUSHROOM_FIELDS",
            "MEADOW"
    );

    /**
     * Membership set that normalizeBiomeOption uses to accept a name; the linked set keeps the
     * list order.
     */
    private static final Set<String> ALLOWED_BIOMES = new LinkedHashSet<>(BIOME_OPTIONS);

    /**
     * The migrations run first so every later read of a cube setting sees their defaults. Their
     * order matters: the v39 step copies cubes.biome-search-max-radius, which the v37 step may
     * have just filled in. Reserved main-island assignments are cleared before the protection
     * bounds are built from the stored paste state.
     */
    public CubeManager(BraneVanPlugin plugin, TeamManager teamManager, SchematicManager schematicManager) {
        this.plugin = plugin;
        this.teamManager = teamManager;
        this.schematicManager = schematicManager;
        applyCubeSearchMigrationV27();
        applyCubeSearchMigrationV37();
        applyCubeSearchMigrationV38();
        applyCubeSearchMigrationV39();
        clearReservedTeamSchematicAssignments();
        refreshCubeProtectionBounds();
    }

    /**
     * Runs once, guarded by its migration flag. Unlike the later steps it overwrites these keys
     * unconditionally rather than filling only missing ones, then sets the flag and saves.
     */
    private void applyCubeSearchMigrationV27() {
        if (plugin.getConfig().getBoolean("migrations.cube-search-v27", false)) {
            return;
        }

        plugin.getConfig().set("cubes.surface-sample-grid", 3);
        plugin.getConfig().set("cubes.minimum-land-ratio", 1.0D);
        plugin.getConfig().set("cubes.minimum-biome-ratio", 0.20D);
        plugin.getConfig().set("cubes.search-attempts", 600);
        plugin.getConfig().set("cubes.biome-local-spread", 512);
        plugin.getConfig().set("cubes.candidate-step", 24);
        plugin.getConfig().set("cubes.require-solid-underground", false);
        plugin.getConfig().set("migrations.cube-search-v27", true);
        plugin.saveConfig();
        plugin.getLogger().info("Cube-Suche wurde auf die zuverlässige Land-/Biom-/Untergrundlogik v27 migriert.");
    }

    /**
     * Raises the candidate count and local spread to at least 72 and 512 while keeping larger
     * configured values. The remaining biome-lookup keys are written only when absent.
     */
    private void applyCubeSearchMigrationV37() {
        if (plugin.getConfig().getBoolean("migrations.cube-search-v37", false)) {
            return;
        }

        setCubeSearchMinimumInt("cubes.async-search-max-candidates", 72);
        setCubeSearchDefault("cubes.async-search-spacing", 192);
        setCubeSearchMinimumInt("cubes.biome-local-spread", 512);
        setCubeSearchDefault("cubes.biome-search-max-radius", 12000);
        setCubeSearchDefault("cubes.biome-search-retry-radius-step", 2000);
        setCubeSearchDefault("cubes.biome-search-retry-candidate-step", 24);
        setCubeSearchDefault("cubes.biome-search-retry-spread-step", 256);
        setCubeSearchDefault("cubes.biome-locate-horizontal-interval", 32);
        setCubeSearchDefault("cubes.biome-locate-vertical-interval", 64);
        plugin.getConfig().set("migrations.cube-search-v37", true);
        plugin.saveConfig();
        plugin.getLogger().info("Cube-Suche wurde auf gezielte Biom-Fundstellen und echte, erweiterte Wiederholungsrunden v37 migriert.");
    }

    /**
     * Adds the fair-travel defaults only where the keys are missing, so tolerances an admin
     * already set are kept.
     */
    private void applyCubeSearchMigrationV38() {
        if (plugin.getConfig().getBoolean("migrations.cube-search-v38", false)) {
            return;
        }

        setCubeSearchDefault("cubes.fair-travel-enabled", true);
        setCubeSearchDefault("cubes.fair-travel-base-tolerance", 500);
        setCubeSearchDefault("cubes.fair-travel-retry-tolerance-step", 200);
        setCubeSearchDefault("cubes.fair-travel-maximum-tolerance", 1100);
        plugin.getConfig().set("migrations.cube-search-v38", true);
        plugin.saveConfig();
        plugin.getLogger().info("Cube-Suche wurde auf faire Wegdistanzen v38 migriert.");
    }

    /**
     * Seeds cubes.maximum-search-radius from the existing biome-search radius (12000 if none), so
     * a radius configured under the older key carries over to the new one.
     */
    private void applyCubeSearchMigrationV39() {
        if (plugin.getConfig().getBoolean("migrations.cube-search-v39", false)) {
            return;
        }

        setCubeSearchDefault("cubes.maximum-search-radius", plugin.getConfig().getInt("cubes.biome-search-max-radius", 12000));
        setCubeSearchDefault("cubes.minimum-distance-safety-factor", 1.15D);
        plugin.getConfig().set("migrations.cube-search-v39", true);
        plugin.saveConfig();
        plugin.getLogger().info("Cube-Suche wurde auf dynamische Distanzgrenzen und einen erreichbaren Maximalradius v39 migriert.");
    }

    /**
     * Removing the stored distance makes the next async search derive a new anchor from existing
     * team positions, or set one from its own result.
     */
    public void resetFairTravelAnchor() {
        plugin.getConfig().set("cubes.runtime-fair-travel-distance", null);
        plugin.saveConfig();
    }

    /**
     * Returns -1 when fair travel is off or no anchor can be found. A positive stored distance
     * wins. Otherwise the horizontal distance from the generation center to the first other team,
     * in iteration order, with a cube in the same world becomes the anchor and is saved at once,
     * so later searches measure against the same value.
     */
    private double resolveFairTravelAnchor(Location generationCenter, String excludedTeamId) {
        if (!plugin.getConfig().getBoolean("cubes.fair-travel-enabled", true)) return -1.0D;

        double configured = plugin.getConfig().getDouble("cubes.runtime-fair-travel-distance", -1.0D);
        if (configured > 0.0D) return configured;

        for (ClashTeam existing : teamManager.getTeams()) {
            Location center = existing.getCubeCenter();
            // The team being placed is excluded so its own old position cannot become the
            // reference for itself.
            if (existing.getId().equals(excludedTeamId) || center == null || center.getWorld() == null) continue;
            if (!center.getWorld().equals(generationCenter.getWorld())) continue;

            double distance = Math.sqrt(horizontalDistanceSquared(
                    generationCenter.getX(), generationCenter.getZ(), center.getX(), center.getZ()));
            // A team sitting exactly on the generation center gives distance 0, which is skipped
            // because it would pin every later cube to the center.
            if (distance > 0.0D) {
                plugin.getConfig().set("cubes.runtime-fair-travel-distance", distance);
                plugin.saveConfig();
                return distance;
            }
        }

        return -1.0D;
    }

    /**
     * Called after the first successful async placement when no anchor exists yet. It stores the
     * new cube's horizontal distance, for example 1000 for a cube at (600, 800) with the center at
     * (0, 0). It does not save; the caller saves the config right after.
     */
    private void establishFairTravelAnchor(Location generationCenter, Location cubeCenter) {
        if (!plugin.getConfig().getBoolean("cubes.fair-travel-enabled", true)) return;
        if (plugin.getConfig().getDouble("cubes.runtime-fair-travel-distance", -1.0D) > 0.0D) return;

        double distance = Math.sqrt(horizontalDistanceSquared(
                generationCenter.getX(), generationCenter.getZ(), cubeCenter.getX(), cubeCenter.getZ()));
        plugin.getConfig().set("cubes.runtime-fair-travel-distance", distance);
    }

    /**
     * Fills a key only when it is absent, so values an admin has already configured survive
     * migrations.
     */
    private void setCubeSearchDefault(String path, Object value) {
        if (!plugin.getConfig().isSet(path)) {
            plugin.getConfig().set(path, value);
        }
    }

    /**
     * Writes the minimum when the key is absent or lower than it: a configured 40 with minimum 72
     * becomes 72, while 100 stays 100.
     */
    private void setCubeSearchMinimumInt(String path, int minimum) {
        if (!plugin.getConfig().isSet(path) || plugin.getConfig().getInt(path) < minimum) {
            plugin.getConfig().set(path, minimum);
        }
    }

    /**
     * Uses the admin's world, or the first loaded world when there is no admin, and the center
     * chosen by resolveGenerationCenter for that world.
     */
    public int generateCubePositions(Player admin, boolean overwriteExisting) {
        World world = admin == null ? getDefaultWorld() : admin.getWorld();
        Location center = resolveGenerationCenter(world);
        return generateCubePositions(world, center, overwriteExisting);
    }

    public int generateCubePositions(World world, boolean overwriteExisting) {
        return generateCubePositions(world, resolveGenerationCenter(world), overwriteExisting);
    }

    /**
     * Overwriting means every team gets a new search, even those that already have a position.
     */
    public int regenerateCubePositions(Player admin) {
        return generateCubePositions(admin, true);
    }

    /**
     * Returns how many teams received a new position. When existing positions are kept, they seed
     * usedLocations so new cubes keep the minimum distance from them. Each position found is
     * appended too, so later teams in the same loop keep their distance from earlier ones. Nothing
     * is saved unless at least one position was generated.
     */
    private int generateCubePositions(World world, Location generationCenter, boolean overwriteExisting) {
        if (world == null || generationCenter == null) {
            return 0;
        }

        int radius = getSpawnRadius();
        int minimumDistance = getMinimumDistance();
        int searchAttempts = clamp(plugin.getConfig().getInt("cubes.search-attempts", 600), 100, 5000);
        List<Location> usedLocations = new ArrayList<>();

        for (ClashTeam team : teamManager.getTeams()) {
            if (!overwriteExisting && team.getCubeCenter() != null) {
                usedLocations.add(team.getCubeCenter());
            }
        }

        int generated = 0;
        for (ClashTeam team : teamManager.getTeams()) {
            if (!overwriteExisting && team.getCubeCenter() != null) {
                continue;
            }

            String preferredBiome = getTeamBiome(team.getId());
            SchematicGeometry geometry = getSchematicGeometry(world, team);
            Location location = findStrictUndergroundLocation(
                    world,
                    generationCenter,
                    radius,
                    minimumDistance,
                    searchAttempts,
                    usedLocations,
                    preferredBiome,
                    geometry
            );
            // A failed search leaves the team's existing center untouched and moves on to the next
            // team; no other biome is tried as a fallback.
            if (location == null) {
                plugin.getLogger().warning("Keine sichere Land-/Untergrundposition für Team "
                        + team.getDisplayName() + " im Biom " + getBiomeDisplayName(preferredBiome)
                        + " gefunden. Die Position wurde NICHT auf ein falsches Biom umgeleitet.");
                continue;
            }

            team.setCubeCenter(location);
            // A new position invalidates any earlier paste of this team.
            setTeamCubePasted(team.getId(), false);
            usedLocations.add(location);
            generated++;
        }

        // New positions have not been pasted yet, so the auto-paste flag is cleared before teams
        // are saved and chunk tickets and beams are rebuilt around the new centers.
        if (generated > 0) {
            plugin.getConfig().set("cubes.auto-paste-done", false);
            plugin.saveConfig();
            teamManager.saveTeams();
            refreshChunkTickets();
            plugin.getTeamGuidanceManager().refreshBeamDisplays();
        }
        return generated;
    }

    /**
     * Fills in only missing positions, and falls back to the first loaded world when none is
     * given.
     */
    public int ensureCubePositions(World world) {
        return generateCubePositions(world == null ? getDefaultWorld() : world, false);
    }

    /**
     * Order: fill missing positions, then paste when auto-paste is enabled, not yet done and
     * WorldEdit is present, then optionally build previews. The done flag is set only if every
     * assigned schematic was pasted; for example 4 of 5 leaves it false so the next lobby start
     * tries again.
     */
    public CubeAutoPrepareResult autoPrepareForEvent(World preferredWorld) {
        World world = preferredWorld == null ? getDefaultWorld() : preferredWorld;
        int generated = ensureCubePositions(world);

        int pasted = 0;
        if (plugin.getConfig().getBoolean("cubes.auto-paste-on-lobby-start", false)
                && !plugin.getConfig().getBoolean("cubes.auto-paste-done", false)
                && plugin.getWorldEditHook().isWorldEditInstalled()) {
            pasted = pasteAllAssignedSchematics();
            plugin.getConfig().set("cubes.auto-paste-done", pasted > 0 && pasted == countAssignedSchematics());
            plugin.saveConfig();
        }

        int previews = 0;
        if (plugin.getConfig().getBoolean("cubes.auto-build-preview-on-lobby-start", false)) {
            previews = buildAllPreviewCubes();
        }

        refreshChunkTickets();
        plugin.getTeamGuidanceManager().refreshBeamDisplays();
        return new CubeAutoPrepareResult(generated, pasted, previews);
    }

    /**
     * Counts only teams whose center has a world, and refreshes the beam displays once after all
     * previews are built.
     */
    public int buildAllPreviewCubes() {
        int built = 0;
        for (ClashTeam team : teamManager.getTeams()) {
            Location center = team.getCubeCenter();
            if (center == null || center.getWorld() == null) continue;
            buildPreviewCube(center, team);
            built++;
        }
        plugin.getTeamGuidanceManager().refreshBeamDisplays();
        return built;
    }

    public int pasteAllAssignedSchematics() {
        return pasteAllAssignedSchematicsDetailed().pasted();
    }

    /**
     * Works in two passes. The first pass tidies assignments: teams without a schematic lose their
     * pasted mark, reserved main-island names are cleared, and teams without a position get a
     * synchronous search. The second pass pastes each remaining assignment. The stored pasted ids,
     * done flag, protection bounds and chunk tickets are updated from the results.
     */
    public PasteBatchResult pasteAllAssignedSchematicsDetailed() {
        schematicManager.forceRefresh();

        int assigned = 0;
        int pasted = 0;
        int generatedPositions = 0;
        int missingPositions = 0;
        int missingFiles = 0;
        int reservedCleared = 0;
        int failed = 0;
        boolean teamDataChanged = false;

        // Starts from the stored pasted ids so teams that are not pasted again in this batch keep
        // their existing state.
        Set<String> pastedTeamIds = new LinkedHashSet<>(plugin.getConfig().getStringList("cubes.pasted-team-ids"));
        List<Location> usedLocations = new ArrayList<>();

        for (ClashTeam team : teamManager.getTeams()) {
            if (team.getCubeCenter() != null) {
                usedLocations.add(team.getCubeCenter());
            }
        }

        for (ClashTeam team : teamManager.getTeams()) {
            String schematicName = team.getSchematicName();
            if (schematicName == null || schematicName.isBlank()) {
                pastedTeamIds.remove(team.getId());
                continue;
            }

            if (schematicManager.isReservedMainIsland(schematicName)) {
                team.setSchematicName(null);
                pastedTeamIds.remove(team.getId());
                reservedCleared++;
                teamDataChanged = true;
                continue;
            }

            // Counted before the position check, so a team whose position search fails still
            // counts as assigned and later shows up as a missing position.
            assigned++;

            if (team.getCubeCenter() == null || team.getCubeCenter().getWorld() == null) {
                if (ensurePastePositionForTeam(team, usedLocations)) {
                    generatedPositions++;
                    teamDataChanged = true;
                }
            }
        }

        if (teamDataChanged) {
            teamManager.saveTeams();
        }

        // Without WorldEdit nothing is pasted: every assigned team is reported as failed and the
        // result carries the WorldEdit-missing flag. Only the ids pruned in the first pass are
        // saved.
        if (!plugin.getWorldEditHook().isWorldEditInstalled()) {
            plugin.getConfig().set("cubes.pasted-team-ids", new ArrayList<>(pastedTeamIds));
            plugin.saveConfig();
            return new PasteBatchResult(assigned, 0, generatedPositions, 0, 0, reservedCleared, assigned, true);
        }

        // WorldEdit performance mode is switched off before the pastes, and the finally block
        // switches it back on even if a paste throws.
        runWorldEditPerfCommand(false);
        try {
            for (ClashTeam team : teamManager.getTeams()) {
                String schematicName = team.getSchematicName();
                if (schematicName == null || schematicName.isBlank() || schematicManager.isReservedMainIsland(schematicName)) {
                    continue;
                }

                // The mark is removed before any paste attempt, so a skipped or failed paste
                // leaves the team marked as needing a paste. Only a successful paste adds the id
                // back.
                pastedTeamIds.remove(team.getId());

                Location center = team.getCubeCenter();
                if (center == null || center.getWorld() == null) {
                    missingPositions++;
                    plugin.getLogger().warning("Team-Schematic nicht eingefügt: Team " + team.getDisplayName()
                            + " hat nach der erweiterten Suche keine gültige Cube-Position.");
                    continue;
                }

                File file = schematicManager.getSchematicFile(schematicName);
                if (file == null) {
                    missingFiles++;
                    plugin.getLogger().warning("Team-Schematic nicht gefunden: " + schematicName + " für Team " + team.getDisplayName());
                    continue;
                }

                WorldEditHook.PasteResult result = plugin.getWorldEditHook().pasteSchematic(file, center);
                if (result.success()) {
                    pasted++;
                    pastedTeamIds.add(team.getId());
                } else {
                    failed++;
                    plugin.getLogger().warning("Team-Schematic konnte nicht eingefügt werden: " + schematicName
                            + " / Team " + team.getDisplayName() + " / " + result.message());
                }
            }
        } finally {
            runWorldEditPerfCommand(true);
        }

        // With zero assigned schematics the batch is not complete, so the done flag stays false.
        boolean complete = assigned > 0 && pasted == assigned && missingPositions == 0 && missingFiles == 0 && failed == 0;
        plugin.getConfig().set("cubes.pasted-team-ids", new ArrayList<>(pastedTeamIds));
        plugin.getConfig().set("cubes.auto-paste-done", complete);
        plugin.saveConfig();
        // Runs after the pasted ids are written to the config, because refreshCubeProtectionBounds
        // reads the pasted state from there.
        refreshCubeProtectionBounds();
        refreshChunkTickets();
        plugin.getTeamGuidanceManager().refreshBeamDisplays();
        return new PasteBatchResult(assigned, pasted, generatedPositions, missingPositions, missingFiles, reservedCleared, failed, false);
    }

    /**
     * Saves teams and logs only when at least one assignment was cleared.
     */
    public int clearReservedTeamSchematicAssignments() {
        int cleared = 0;
        for (ClashTeam team : teamManager.getTeams()) {
            String schematicName = team.getSchematicName();
            if (schematicManager.isReservedMainIsland(schematicName)) {
                team.setSchematicName(null);
                cleared++;
            }
        }
        if (cleared > 0) {
            teamManager.saveTeams();
            plugin.getLogger().warning(cleared + " reservierte Hauptinsel-Zuordnung(en) wurden aus Teams entfernt.");
        }
        return cleared;
    }

    /**
     * Returns true at once when the team already has a position in a loaded world. Otherwise it
     * runs the synchronous search in the first loaded world, using the larger of the spawn radius
     * and cubes.paste-search-radius (default 6000). The found location is added to usedLocations
     * so the next team in the same batch keeps its distance. Teams are not saved here; callers
     * save them.
     */
    private boolean ensurePastePositionForTeam(ClashTeam team, List<Location> usedLocations) {
        if (team.getCubeCenter() != null && team.getCubeCenter().getWorld() != null) {
            return true;
        }

        World world = getDefaultWorld();
        if (world == null) {
            return false;
        }

        Location generationCenter = resolveGenerationCenter(world);
        if (generationCenter == null) {
            return false;
        }

        int radius = Math.max(getSpawnRadius(), plugin.getConfig().getInt("cubes.paste-search-radius", 6000));
        int attempts = Math.max(plugin.getConfig().getInt("cubes.search-attempts", 600),
                plugin.getConfig().getInt("cubes.paste-search-attempts", 1000));
        SchematicGeometry geometry = getSchematicGeometry(world, team);
        Location location = findStrictUndergroundLocation(world, generationCenter, radius, getMinimumDistance(), attempts, usedLocations,
                getTeamBiome(team.getId()), geometry);
        if (location == null) {
            return false;
        }

        team.setCubeCenter(location);
        setTeamCubePasted(team.getId(), false);
        usedLocations.add(location);
        return true;
    }

    /**
     * Reads the stored list each time; the id must match an entry exactly.
     */
    public boolean isTeamCubePasted(String teamId) {
        if (teamId == null || teamId.isBlank()) {
            return false;
        }
        return plugin.getConfig().getStringList("cubes.pasted-team-ids").contains(teamId);
    }

    public int getPastedTeamCount() {
        return plugin.getConfig().getStringList("cubes.pasted-team-ids").size();
    }

    /**
     * Removes the team's mark and saves. Rebuilding the bounds then drops this team's cube from
     * protection until it is pasted again.
     */
    public void markTeamCubeNeedsPaste(String teamId) {
        setTeamCubePasted(teamId, false);
        plugin.saveConfig();
        refreshCubeProtectionBounds();
        plugin.getTeamGuidanceManager().refreshBeamDisplays();
    }

    /**
     * Also clears the auto-paste flag, so the next lobby start pastes everything again if
     * auto-paste is enabled.
     */
    public void clearAllTeamPasteStates() {
        plugin.getConfig().set("cubes.pasted-team-ids", new ArrayList<>());
        plugin.getConfig().set("cubes.auto-paste-done", false);
        plugin.saveConfig();
        refreshCubeProtectionBounds();
        plugin.getTeamGuidanceManager().refreshBeamDisplays();
    }

    /**
     * Undoes everything generation produced: chunk tickets, every team center, the paste state,
     * the fair-travel anchor and the protection bounds. It also resets the search flag and status
     * so a new async search can be started.
     */
    public void resetGeneratedStateAfterSetupRollback() {
        clearChunkTickets();
        for (ClashTeam team : teamManager.getTeams()) {
            team.setCubeCenter(null);
        }
        teamManager.saveTeams();
        plugin.getConfig().set("cubes.pasted-team-ids", new ArrayList<>());
        plugin.getConfig().set("cubes.auto-paste-done", false);
        plugin.getConfig().set("cubes.runtime-fair-travel-distance", null);
        plugin.saveConfig();
        protectedCubeBounds = List.of();
        asyncPlacementSearchActive.set(false);
        asyncPlacementSearchStatus = "Cube-Position wird vorbereitet";
        plugin.getTeamGuidanceManager().refreshBeamDisplays();
    }

    /**
     * Works on a copy of the stored list and removes every case-insensitive match before
     * optionally appending, so an id appears at most once. It does not save; each caller saves the
     * config itself.
     */
    private void setTeamCubePasted(String teamId, boolean pasted) {
        if (teamId == null || teamId.isBlank()) {
            return;
        }

        List<String> current = new ArrayList<>(plugin.getConfig().getStringList("cubes.pasted-team-ids"));
        current.removeIf(value -> value.equalsIgnoreCase(teamId));
        if (pasted) {
            current.add(teamId);
        }
        plugin.getConfig().set("cubes.pasted-team-ids", current);
    }

    /**
     * Does nothing while the setup generation manager's performance guard is active or when
     * toggling is disabled in the config. If the plain "perf" command is not dispatched
     * successfully, the namespaced WorldEdit command is tried.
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

    public int countTeamsWithCubePosition() {
        int count = 0;
        for (ClashTeam team : teamManager.getTeams()) {
            if (team.getCubeCenter() != null) count++;
        }
        return count;
    }

    /**
     * Counts every non-blank assignment, including reserved main-island names that have not been
     * cleared yet.
     */
    public int countAssignedSchematics() {
        int count = 0;
        for (ClashTeam team : teamManager.getTeams()) {
            if (team.getSchematicName() != null && !team.getSchematicName().isBlank()) count++;
        }
        return count;
    }

    /**
     * Returns a new list sorted by display name, ignoring case.
     */
    public List<ClashTeam> getTeamsWithCubePosition() {
        List<ClashTeam> list = new ArrayList<>();
        for (ClashTeam team : teamManager.getTeams()) {
            if (team.getCubeCenter() != null) list.add(team);
        }
        list.sort(Comparator.comparing(ClashTeam::getDisplayName, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    /**
     * Returns the first match in the team manager's iteration order.
     */
    public Location getFirstCubeCenter() {
        for (ClashTeam team : teamManager.getTeams()) {
            if (team.getCubeCenter() != null) return team.getCubeCenter();
        }
        return null;
    }

    public String explainPreviewTarget() {
        Location first = getFirstCubeCenter();
        if (first == null) return "Noch keine Positionen. Erst Positionen generieren.";
        return "Erste Position: " + first.getWorld().getName() + " "
                + first.getBlockX() + " " + first.getBlockY() + " " + first.getBlockZ();
    }

    /**
     * Clamped between 100 and the maximum search radius; for example a configured 20000 with a
     * maximum of 12000 yields 12000.
     */
    public int getSpawnRadius() {
        return clamp(plugin.getConfig().getInt("cubes.radius", 1000), 100, getMaximumSearchRadius());
    }

    /**
     * The adjust methods set the value and then call markPositionsDirty, which also saves the
     * config.
     */
    public int adjustSpawnRadius(int delta) {
        int next = clamp(getSpawnRadius() + delta, 100, getMaximumSearchRadius());
        plugin.getConfig().set("cubes.radius", next);
        markPositionsDirty();
        return next;
    }

    /**
     * The newer key falls back to the older biome-search key and is then clamped to 1000..30000.
     */
    public int getMaximumSearchRadius() {
        int legacyMaximum = plugin.getConfig().getInt("cubes.biome-search-max-radius", 12000);
        int configured = plugin.getConfig().getInt("cubes.maximum-search-radius", legacyMaximum);
        return clamp(configured, 1000, 30000);
    }

    /**
     * The radius cannot drop below the spawn radius (and never below 1000). Both keys are written
     * so the fallback stays in step. If the current minimum distance no longer fits, it is
     * lowered: with 8 teams and a maximum radius of 2000, the chord is 2·2000·sin(π/8) ≈ 1530.7,
     * which divided by 1.15 gives 1331.
     */
    public int adjustMaximumSearchRadius(int delta) {
        int minimum = Math.max(1000, getSpawnRadius());
        int next = clamp(getMaximumSearchRadius() + delta, minimum, 30000);
        plugin.getConfig().set("cubes.maximum-search-radius", next);
        plugin.getConfig().set("cubes.biome-search-max-radius", next);

        int safeDistance = getMaximumSafeMinimumDistance();
        if (getMinimumDistance() > safeDistance) {
            plugin.getConfig().set("cubes.min-distance-between-cubes", safeDistance);
        }

        markPositionsDirty();
        return next;
    }

    /**
     * Radius of a circle on which the team count, evenly spaced, are at least the minimum distance
     * apart: d / (2·sin(π/n)), times the safety factor of 1.0..2.0. For 8 teams and d = 250: 250 /
     * 0.7654 ≈ 326.6, × 1.15 = 375.6, rounded up to 376. For 2 teams the result is 143.75, and the
     * floor of the minimum distance (250) wins.
     */
    public int getRequiredFairTravelRadius() {
        int teams = Math.max(2, teamManager.getTeamCount());
        double angle = Math.PI / teams;
        double denominator = 2.0D * Math.sin(angle);
        double factor = clampDouble(plugin.getConfig().getDouble("cubes.minimum-distance-safety-factor", 1.15D), 1.0D, 2.0D);
        if (denominator <= 0.0D) return getMinimumDistance();
        return Math.max(getMinimumDistance(), (int) Math.ceil((getMinimumDistance() / denominator) * factor));
    }

    /**
     * Inverse of the required radius: the largest minimum distance that fits on the maximum
     * radius, clamped to 80..5000. For 8 teams and 12000: 2·12000·sin(π/8) ≈ 9184, divided by 1.15
     * gives 7986, clamped to 5000.
     */
    public int getMaximumSafeMinimumDistance() {
        int teams = Math.max(2, teamManager.getTeamCount());
        double chord = 2.0D * getMaximumSearchRadius() * Math.sin(Math.PI / teams);
        double factor = clampDouble(plugin.getConfig().getDouble("cubes.minimum-distance-safety-factor", 1.15D), 1.0D, 2.0D);
        int safe = (int) Math.floor(chord / factor);
        return clamp(safe, 80, 5000);
    }

    /**
     * Depth has a floor of 20 here; only the adjuster also caps it at 160.
     */
    public int getUndergroundDepth() {
        return Math.max(20, plugin.getConfig().getInt("cubes.underground-depth", 40));
    }

    public int adjustUndergroundDepth(int delta) {
        int next = clamp(getUndergroundDepth() + delta, 20, 160);
        plugin.getConfig().set("cubes.underground-depth", next);
        markPositionsDirty();
        return next;
    }

    public int getMinimumDistance() {
        return Math.max(80, plugin.getConfig().getInt("cubes.min-distance-between-cubes", 250));
    }

    /**
     * The upper limit follows the current maximum radius and team count, so adding teams can
     * shrink the range the adjuster allows.
     */
    public int adjustMinimumDistance(int delta) {
        int maximum = getMaximumSafeMinimumDistance();
        int next = clamp(getMinimumDistance() + delta, 80, maximum);
        plugin.getConfig().set("cubes.min-distance-between-cubes", next);
        markPositionsDirty();
        return next;
    }

    public String getTeamBiome(String teamId) {
        String value = plugin.getConfig().getString("cubes.team-biomes." + teamId, "ANY");
        return normalizeBiomeOption(value);
    }

    /**
     * Fails only for an unknown team. The input is normalised first, so "birch forest" becomes
     * BIRCH_FOREST, and any name that is not in the list is stored as ANY.
     */
    public boolean setTeamBiome(String teamId, String biomeName) {
        if (teamManager.getTeam(teamId) == null) {
            return false;
        }
        String normalized = normalizeBiomeOption(biomeName);
        if (!ALLOWED_BIOMES.contains(normalized)) {
            return false;
        }
        plugin.getConfig().set("cubes.team-biomes." + teamId, normalized);
        markPositionsDirty();
        return true;
    }

    public List<String> getBiomeOptions() {
        return BIOME_OPTIONS;
    }

    public String getBiomeDisplayName(String biome) {
        return switch (normalizeBiomeOption(biome)) {
            case "ANY" -> "Beliebiges Landbiom";
            case "PLAINS" -> "Ebene";
            case "FOREST" -> "Wald";
            case "BIRCH_FOREST" -> "Birkenwald";
            case "DARK_FOREST" -> "Dunkler Wald";
            case "TAIGA" -> "Taiga";
            case "SNOWY_TAIGA" -> "Verschneite Taiga";
            case "DESERT" -> "Wüste";
            case "SAVANNA" -> "Savanne";
            case "JUNGLE" -> "Dschungel";
            case "BADLANDS" -> "Badlands";
            case "SWAMP" -> "Sumpf";
            case "MANGROVE_SWAMP" -> "Mangrovensumpf";
            case "CHERRY_GROVE" -> "Kirschhain";
            case "SNOWY_PLAINS" -> "Schnee-Ebene";
            case "MUSHROOM_FIELDS" -> "Pilzinsel";
            case "MEADOW" -> "Wiese";
            default -> biome;
        };
    }

    /**
     * Includes only teams that are marked pasted, have a center in a loaded world, and have a
     * schematic whose file exists. Each box is the schematic's paste bounds at the team's center.
     * A team whose bounds cannot be computed is logged and left out without affecting the others,
     * and the result is published as one immutable list.
     */
    public void refreshCubeProtectionBounds() {
        List<TeamCubeBounds> next = new ArrayList<>();
        for (ClashTeam team : teamManager.getTeams()) {
            if (!isTeamCubePasted(team.getId()) || team.getCubeCenter() == null || team.getCubeCenter().getWorld() == null) {
                continue;
            }
            if (team.getSchematicName() == null || team.getSchematicName().isBlank()) {
                continue;
            }
            File file = schematicManager.getSchematicFile(team.getSchematicName());
            if (file == null || !file.exists()) {
                continue;
            }
            try {
                WorldEditPasteService.PastedBounds bounds = WorldEditPasteService.getPastedBounds(file, team.getCubeCenter());
                next.add(new TeamCubeBounds(
                        team.getId(),
                        team.getCubeCenter().getWorld().getUID(),
                        bounds.minX(), bounds.maxX(),
                        bounds.minY(), bounds.maxY(),
                        bounds.minZ(), bounds.maxZ()
                ));
            } catch (Exception exception) {
                plugin.getLogger().warning("Cube-Schutzgrenzen fuer Team " + team.getDisplayName()
                        + " konnten nicht berechnet werden: " + exception.getMessage());
            }
        }
        protectedCubeBounds = List.copyOf(next);
    }

    public List<TeamCubeBounds> getProtectedCubeBounds() {
        return protectedCubeBounds;
    }

    /**
     * Returns the first box in list order that contains the location, so where cubes overlap the
     * team that comes first wins.
     */
    public TeamCubeBounds getCubeBoundsAt(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        for (TeamCubeBounds bounds : protectedCubeBounds) {
            if (bounds.contains(location)) {
                return bounds;
            }
        }
        return null;
    }

    /**
     * Reports a move only when the destination lies in another team's cube, the origin is not
     * inside that same cube, and the flood fill from the destination finds no way out. Moves
     * across worlds and missing locations are never reported. A player without a team is treated
     * as foreign to every cube.
     */
    public boolean isForeignCubeTeleportExploit(Player player, Location from, Location to) {
        if (player == null || from == null || to == null) {
            return false;
        }
        if (from.getWorld() == null || to.getWorld() == null || from.getWorld() != to.getWorld()) {
            return false;
        }

        TeamCubeBounds target = getCubeBoundsAt(to);
        if (target == null) {
            return false;
        }

        ClashTeam ownTeam = teamManager.getTeamOf(player.getUniqueId());
        // Team ids are compared ignoring case, both here and for the source cube below.
        if (ownTeam != null && target.teamId().equalsIgnoreCase(ownTeam.getId())) {
            return false;
        }

        TeamCubeBounds source = getCubeBoundsAt(from);
        // A move that starts inside the same cube, such as walking around within it, is never
        // treated as entering it.
        if (source != null && source.teamId().equalsIgnoreCase(target.teamId()) && source.worldId().equals(target.worldId())) {
            return false;
        }

        return !isCubeDestinationOpenToOutside(to, target);
    }

    /**
     * Breadth-first search over two-block-high player spaces confined to the cube's box. It
     * succeeds as soon as a cell on a face of the box has a passable space just outside it. The
     * search stops after 65,536 dequeued cells and then answers closed; for comparison, a 41 by 41
     * by 45 box holds 75,645 cells.
     */
    private boolean isCubeDestinationOpenToOutside(Location destination, TeamCubeBounds bounds) {
        World world = destination.getWorld();
        if (world == null || !bounds.worldId().equals(world.getUID())) {
            return false;
        }

        int startX = destination.getBlockX();
        int startY = destination.getBlockY();
        int startZ = destination.getBlockZ();
        // A destination the player would not fit into is treated as closed, so the move counts as
        // not open to the outside.
        if (!isPlayerSpacePassable(world, startX, startY, startZ)) {
            return false;
        }

        ArrayDeque<CubeCell> queue = new ArrayDeque<>();
        Set<CubeCell> visited = new HashSet<>();
        CubeCell start = new CubeCell(startX, startY, startZ);
        queue.add(start);
        visited.add(start);

        int maxVisited = 65_536;
        int visitedCount = 0;
        int[][] directions = new int[][]{
                {1, 0, 0}, {-1, 0, 0},
                {0, 1, 0}, {0, -1, 0},
                {0, 0, 1}, {0, 0, -1}
        };

        // Incremented once per dequeued cell, so the limit caps the number of cells examined, not
        // the size of the queue.
        while (!queue.isEmpty() && visitedCount++ < maxVisited) {
            CubeCell cell = queue.removeFirst();
            if (hasPassableExit(world, cell, bounds)) {
                return true;
            }

            for (int[] direction : directions) {
                int x = cell.x() + direction[0];
                int y = cell.y() + direction[1];
                int z = cell.z() + direction[2];
                // Neighbours outside the box are not enqueued; leaving the box is detected only
                // through hasPassableExit.
                if (x < bounds.minX() || x > bounds.maxX()
                        || y < bounds.minY() || y > bounds.maxY()
                        || z < bounds.minZ() || z > bounds.maxZ()) {
                    continue;
                }
                if (!isPlayerSpacePassable(world, x, y, z)) {
                    continue;
                }
                CubeCell next = new CubeCell(x, y, z);
                if (visited.add(next)) {
                    queue.addLast(next);
                }
            }
        }

        return false;
    }

    /**
     * A cell on a face of the box counts as an exit when the two-block space just beyond that face
     * is passable. This includes the floor and roof, so a hole in the top or bottom also opens the
     * cube.
     */
    private boolean hasPassableExit(World world, CubeCell cell, TeamCubeBounds bounds) {
        return (cell.x() == bounds.minX() && isPlayerSpacePassable(world, cell.x() - 1, cell.y(), cell.z()))
                || (cell.x() == bounds.maxX() && isPlayerSpacePassable(world, cell.x() + 1, cell.y(), cell.z()))
                || (cell.z() == bounds.minZ() && isPlayerSpacePassable(world, cell.x(), cell.y(), cell.z() - 1))
                || (cell.z() == bounds.maxZ() && isPlayerSpacePassable(world, cell.x(), cell.y(), cell.z() + 1))
                || (cell.y() == bounds.minY() && isPlayerSpacePassable(world, cell.x(), cell.y() - 1, cell.z()))
                || (cell.y() == bounds.maxY() && isPlayerSpacePassable(world, cell.x(), cell.y() + 1, cell.z()));
    }

    /**
     * Both the feet and head blocks must be passable, and the head block must lie below the
     * world's maximum height. With a height range of -64..320, feet from -64 to 318 are accepted.
     */
    private boolean isPlayerSpacePassable(World world, int x, int y, int z) {
        if (y < world.getMinHeight() || y + 1 >= world.getMaxHeight()) {
            return false;
        }
        Block feet = world.getBlockAt(x, y, z);
        Block head = world.getBlockAt(x, y + 1, z);
        return feet.isPassable() && head.isPassable();
    }

    /**
     * Only bedrock that lies inside a protected cube's box counts; bedrock elsewhere in the world
     * is not matched.
     */
    public boolean isProtectedCubeBedrock(Block block) {
        return block != null && block.getType() == Material.BEDROCK && getCubeBoundsAt(block.getLocation()) != null;
    }

    /**
     * Checks the block itself and its six face neighbours, not diagonals.
     */
    public boolean isAdjacentToProtectedCubeBedrock(Block block) {
        if (block == null) return false;
        if (isProtectedCubeBedrock(block)) return true;
        for (BlockFace face : new BlockFace[]{
                BlockFace.UP, BlockFace.DOWN,
                BlockFace.NORTH, BlockFace.SOUTH,
                BlockFace.EAST, BlockFace.WEST
        }) {
            if (isProtectedCubeBedrock(block.getRelative(face))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The radius is clamped to 0..3, so at most a 7×7×7 cube of 343 blocks is scanned. A negative
     * radius checks only the block itself.
     */
    public boolean isNearProtectedCubeBedrock(Block block, int radius) {
        if (block == null) return false;
        int safeRadius = Math.max(0, Math.min(3, radius));
        for (int x = -safeRadius; x <= safeRadius; x++) {
            for (int y = -safeRadius; y <= safeRadius; y++) {
                for (int z = -safeRadius; z <= safeRadius; z++) {
                    if (isProtectedCubeBedrock(block.getRelative(x, y, z))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isKeepBaseChunksLoaded() {
        return plugin.getConfig().getBoolean("cubes.keep-base-chunks-loaded", true);
    }

    /**
     * The new value is saved, and the tickets are rebuilt or released to match it straight away.
     */
    public boolean toggleKeepBaseChunksLoaded() {
        boolean next = !isKeepBaseChunksLoaded();
        plugin.getConfig().set("cubes.keep-base-chunks-loaded", next);
        plugin.saveConfig();
        refreshChunkTickets();
        return next;
    }

    public int getLoadedBaseChunkCount() {
        return activeChunkTickets.size();
    }

    /**
     * Always releases the existing tickets first, so cubes that moved or were removed do not keep
     * chunks loaded. Each team's chunk range comes from its schematic footprint: a center at x =
     * 100 with offsets -20..20 covers blocks 80..120, which are chunks 5..7. floorDiv maps block
     * -1 to chunk -1, where plain division would give 0. Nothing is ticketed when the setting is
     * off or the plugin is disabled.
     */
    public void refreshChunkTickets() {
        clearChunkTickets();
        if (!isKeepBaseChunksLoaded() || !plugin.isEnabled()) {
            return;
        }

        int maxPerTeam = clamp(plugin.getConfig().getInt("cubes.max-force-loaded-chunks-per-team", 64), 1, 256);
        teams:
        for (ClashTeam team : teamManager.getTeams()) {
            Location center = team.getCubeCenter();
            if (center == null || center.getWorld() == null) continue;

            World world = center.getWorld();
            SchematicGeometry geometry = getSchematicGeometry(world, team);
            int minBlockX = center.getBlockX() + geometry.minXOffset();
            int maxBlockX = center.getBlockX() + geometry.maxXOffset();
            int minBlockZ = center.getBlockZ() + geometry.minZOffset();
            int maxBlockZ = center.getBlockZ() + geometry.maxZOffset();
            int minChunkX = Math.floorDiv(minBlockX, 16);
            int maxChunkX = Math.floorDiv(maxBlockX, 16);
            int minChunkZ = Math.floorDiv(minBlockZ, 16);
            int maxChunkZ = Math.floorDiv(maxBlockZ, 16);

            int addedForTeam = 0;
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    // When a team reaches its limit, a warning is logged and the labelled continue
                    // skips the rest of that team's chunks. Chunks already ticketed for that team
                    // stay ticketed.
                    if (addedForTeam >= maxPerTeam) {
                        plugin.getLogger().warning("Chunk-Ticket-Limit für Team " + team.getDisplayName()
                                + " erreicht. Limit: " + maxPerTeam);
                        continue teams;
                    }
                    Chunk chunk = world.getChunkAt(chunkX, chunkZ);
                    chunk.addPluginChunkTicket(plugin);
                    activeChunkTickets.add(new ChunkTicketKey(world.getUID(), chunkX, chunkZ));
                    addedForTeam++;
                }
            }
        }
    }

    /**
     * Re-adds a ticket to every recorded chunk. It clears the tickets when the feature is off, and
     * rebuilds everything when nothing is recorded. If some recorded world is no longer loaded,
     * the restored count falls short and a full refresh runs instead.
     */
    public void reinforceChunkTickets() {
        if (!isKeepBaseChunksLoaded() || !plugin.isEnabled()) {
            if (!activeChunkTickets.isEmpty()) clearChunkTickets();
            return;
        }
        if (activeChunkTickets.isEmpty()) {
            refreshChunkTickets();
            return;
        }

        int restored = 0;
        for (ChunkTicketKey key : new HashSet<>(activeChunkTickets)) {
            World world = Bukkit.getWorld(key.worldId());
            if (world == null) continue;
            Chunk chunk = world.getChunkAt(key.chunkX(), key.chunkZ());
            chunk.addPluginChunkTicket(plugin);
            restored++;
        }
        if (restored != activeChunkTickets.size()) {
            refreshChunkTickets();
        }
    }

    /**
     * Iterates over a copy and ignores errors for each chunk, so one failure does not stop the
     * others. Keys whose world is not loaded are dropped without a removal call.
     */
    public void clearChunkTickets() {
        for (ChunkTicketKey key : new HashSet<>(activeChunkTickets)) {
            World world = Bukkit.getWorld(key.worldId());
            if (world == null) continue;
            try {
                world.getChunkAt(key.chunkX(), key.chunkZ()).removePluginChunkTicket(plugin);
            } catch (Exception ignored) {
            }
        }
        activeChunkTickets.clear();
    }

    /**
     * Besides clearing the auto-paste flag, the save here persists the value the calling adjuster
     * has just set.
     */
    private void markPositionsDirty() {
        plugin.getConfig().set("cubes.auto-paste-done", false);
        plugin.saveConfig();
    }

    /**
     * Prefers the lobby center, then the main island center, then the world spawn. Each is used
     * only if it lies in the requested world.
     */
    private Location resolveGenerationCenter(World world) {
        if (world == null) return null;
        Location lobby = plugin.getPhaseManager().getLobbyCenter();
        if (lobby != null && lobby.getWorld() != null && lobby.getWorld().equals(world)) {
            return lobby;
        }
        if (plugin.getMainIslandManager() != null) {
            Location mainCenter = plugin.getMainIslandManager().getCenter();
            if (mainCenter != null && mainCenter.getWorld() != null && mainCenter.getWorld().equals(world)) {
                return mainCenter;
            }
        }
        return world.getSpawnLocation();
    }

    /**
     * Checks at most cubes.sync-search-max-candidates points (1..8) on a golden-angle spiral with
     * a random start, each point a single column. Distances start at the larger of the minimum
     * distance and 128. With 4 checks, a minimum of 250 and a radius of 1000, the fractions 0.125,
     * 0.375, 0.625 and 0.875 give about 515, 709, 843 and 951 blocks.
     */
    private Location findStrictUndergroundLocation(World world, Location generationCenter, int radius, int minimumDistance,
                                                   int searchAttempts, List<Location> usedLocations, String preferredBiome,
                                                   SchematicGeometry geometry) {
        // Synchron werden bewusst nur wenige, verteilte Kandidaten geprüft.
        int maximumChecks = clamp(plugin.getConfig().getInt("cubes.sync-search-max-candidates", 4), 1, 8);
        double minimumDistanceSquared = (double) minimumDistance * minimumDistance;
        double goldenAngle = Math.PI * (3.0D - Math.sqrt(5.0D));
        double startAngle = random.nextDouble() * Math.PI * 2.0D;

        for (int index = 0; index < maximumChecks; index++) {
            double fraction = (index + 0.5D) / maximumChecks;
            double distance = Math.max(minimumDistance, 128)
                    + Math.sqrt(fraction) * Math.max(0, radius - Math.max(minimumDistance, 128));
            double angle = startAngle + index * goldenAngle;
            int x = generationCenter.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
            int z = generationCenter.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
            int chunkX = x >> 4;
            int chunkZ = z >> 4;
            boolean alreadyLoaded = world.isChunkLoaded(chunkX, chunkZ);
            // Loads or generates the chunk synchronously so the heightmaps and biome of the column
            // are available.
            world.getChunkAt(chunkX, chunkZ, true);

            // WORLD_SURFACE stops at water, so water is detected on the surface.
            // MOTION_BLOCKING_NO_LEAVES ignores leaves, so the depth is measured from the real
            // ground.
            Block worldSurface = world.getHighestBlockAt(x, z, HeightMap.WORLD_SURFACE);
            Block terrain = world.getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
            String currentBiome = biomeKey(world.getBiome(x, terrain.getY(), z));
            boolean biomeMatches = "ANY".equals(preferredBiome)
                    || currentBiome.equals(preferredBiome.toLowerCase(Locale.ROOT));
            boolean land = isLandSurface(worldSurface.getType(), currentBiome);
            if (biomeMatches && land) {
                int requiredCover = Math.max(20, getUndergroundDepth());
                // Places the schematic so its top sits the required cover below the terrain. With
                // terrain at 70, cover 40 and a top offset of 22, the paste origin is at 8 and the
                // roof at 30. The bottom at 8 - 22 = -14 must be at least the world minimum + 5,
                // which is -59 for a minimum of -64.
                int pasteY = terrain.getY() - requiredCover - geometry.maxYOffset();
                Location candidate = new Location(world, x + 0.5D, pasteY, z + 0.5D);
                // Because the cover is at least 20, the roof-below-terrain condition holds by
                // construction. The bottom, main-island and team-distance checks decide. An
                // accepted candidate returns before its chunk's unload request.
                if (pasteY + geometry.minYOffset() >= world.getMinHeight() + 5
                        && pasteY + geometry.maxYOffset() <= terrain.getY() - 20
                        && isOutsideMainIslandExclusion(candidate, geometry)
                        && isFarEnough(candidate, usedLocations, minimumDistanceSquared)) {
                    return candidate;
                }
            }
            // Nur wirklich neu geladene Chunks wieder freigeben; bereits geladene
            // Chunks dürfen nicht durch die Suche entladen werden.
            if (!alreadyLoaded) {
                world.unloadChunkRequest(chunkX, chunkZ);
            }
        }

        plugin.getLogger().warning("Die synchrone Cube-Suche wurde nach "
                + maximumChecks + " Kandidaten beendet, um Serverabstuerze zu verhindern. "
                + "Die automatische Generierung verwendet die sichere asynchrone Suche.");
        return null;
    }

    /**
     * Applies the same rules as the synchronous loop, but it checks the search radius first and
     * uses the grid surface analysis, which measures cover from the lowest land sample. Any failed
     * rule returns null.
     */
    private Location evaluateCubeCandidate(World world, Location generationCenter, int x, int z, int radius,
                                           List<Location> usedLocations, double minimumDistanceSquared,
                                           String preferredBiome, SchematicGeometry geometry) {
        if (horizontalDistanceSquared(generationCenter.getX(), generationCenter.getZ(), x, z) > (double) radius * radius) {
            return null;
        }

        SurfaceAnalysis surface = analyzeSurface(world, x, z, geometry, preferredBiome);
        if (!surface.valid()) {
            return null;
        }

        int requiredCover = Math.max(20, getUndergroundDepth());
        int pasteY = surface.minimumTerrainY() - requiredCover - geometry.maxYOffset();
        int realBottomY = pasteY + geometry.minYOffset();
        int realRoofY = pasteY + geometry.maxYOffset();
        if (realBottomY < world.getMinHeight() + 5) {
            return null;
        }
        if (realRoofY > surface.minimumTerrainY() - 20) {
            return null;
        }

        Location candidate = new Location(world, x + 0.5D, pasteY, z + 0.5D);
        if (!isOutsideMainIslandExclusion(candidate, geometry)) {
            return null;
        }
        if (!isFarEnough(candidate, usedLocations, minimumDistanceSquared)) {
            return null;
        }
        return candidate;
    }

    /**
     * Samples a grid of columns spread across the schematic footprint. The grid size is clamped to
     * 3..5 and raised to odd, so a configured 4 becomes 5 and one row and column pass through the
     * middle. The area counts as valid only if every sample is land, the center column's biome
     * matches and, for a named biome, the matching share reaches the configured ratio. The land
     * ratio is only reported.
     */
    private SurfaceAnalysis analyzeSurface(World world, int pasteX, int pasteZ, SchematicGeometry geometry,
                                           String preferredBiome) {
        int grid = clamp(plugin.getConfig().getInt("cubes.surface-sample-grid", 3), 3, 5);
        if (grid % 2 == 0) {
            grid++;
        }
        int total = 0;
        int landSamples = 0;
        int biomeSamples = 0;
        int minimumTerrainY = Integer.MAX_VALUE;

        for (int gx = 0; gx < grid; gx++) {
            int offsetX = interpolateOffset(geometry.minXOffset(), geometry.maxXOffset(), gx, grid);
            for (int gz = 0; gz < grid; gz++) {
                int offsetZ = interpolateOffset(geometry.minZOffset(), geometry.maxZOffset(), gz, grid);
                int sampleX = pasteX + offsetX;
                int sampleZ = pasteZ + offsetZ;
                Block worldSurface = world.getHighestBlockAt(sampleX, sampleZ, HeightMap.WORLD_SURFACE);
                Block terrain = world.getHighestBlockAt(sampleX, sampleZ, HeightMap.MOTION_BLOCKING_NO_LEAVES);
                String biomeKey = biomeKey(world.getBiome(sampleX, terrain.getY(), sampleZ));
                total++;
                if (isLandSurface(worldSurface.getType(), biomeKey)) {
                    landSamples++;
                    // The minimum is kept because the cover is measured from the lowest land
                    // point, so uneven ground cannot leave a thin roof at a low spot.
                    minimumTerrainY = Math.min(minimumTerrainY, terrain.getY());
                }
                if ("ANY".equals(preferredBiome) || biomeKey.equals(preferredBiome.toLowerCase(Locale.ROOT))) {
                    biomeSamples++;
                }
            }
        }

        Block centerTerrain = world.getHighestBlockAt(pasteX, pasteZ, HeightMap.MOTION_BLOCKING_NO_LEAVES);
        String centerBiome = biomeKey(world.getBiome(pasteX, centerTerrain.getY(), pasteZ));
        double landRatio = landSamples / (double) Math.max(1, total);
        double biomeRatio = biomeSamples / (double) Math.max(1, total);
        // With the default 0.20 and a 3×3 grid, 2 matching samples out of 9 (0.22) are enough; 1
        // (0.11) is not.
        double requiredBiomeRatio = clampDouble(plugin.getConfig().getDouble("cubes.minimum-biome-ratio", 0.20D), 0.0D, 1.0D);
        boolean centerBiomeMatches = "ANY".equals(preferredBiome) || centerBiome.equals(preferredBiome.toLowerCase(Locale.ROOT));
        boolean valid = minimumTerrainY != Integer.MAX_VALUE
                && landSamples == total
                && centerBiomeMatches
                && ("ANY".equals(preferredBiome) || biomeRatio >= requiredBiomeRatio);
        return new SurfaceAnalysis(valid, minimumTerrainY, landRatio, biomeRatio);
    }

    /**
     * A column is land unless its top block is air, a fluid, an underwater plant or ice, or its
     * biome key contains "ocean" or is a river. An empty biome key passes the biome test.
     */
    private boolean isLandSurface(Material surface, String biomeKey) {
        if (surface == null || surface.isAir()) {
            return false;
        }
        if (surface == Material.WATER || surface == Material.LAVA || surface == Material.BUBBLE_COLUMN
                || surface == Material.KELP || surface == Material.KELP_PLANT || surface == Material.SEAGRASS
                || surface == Material.TALL_SEAGRASS || surface == Material.ICE || surface == Material.PACKED_ICE
                || surface == Material.BLUE_ICE || surface == Material.FROSTED_ICE) {
            return false;
        }
        return !biomeKey.contains("ocean") && !biomeKey.equals("river") && !biomeKey.equals("frozen_river");
    }

    /**
     * Spreads indices evenly from minimum to maximum: for -20..20 with count 3 the offsets are
     * -20, 0 and 20; with count 5 they are -20, -10, 0, 10 and 20.
     */
    private int interpolateOffset(int minimum, int maximum, int index, int count) {
        if (count <= 1 || minimum == maximum) {
            return minimum;
        }
        double progress = index / (double) (count - 1);
        return (int) Math.round(minimum + (maximum - minimum) * progress);
    }

    /**
     * The paste bounds are computed at origin (0, 0, 0), so the returned numbers are offsets from
     * the paste origin. Without a readable schematic it uses a box from cubes.preview-size
     * (clamped 5..101) and a half-height of at least 10. The defaults 41 and 22 give -20..20
     * horizontally and -22..22 vertically.
     */
    private SchematicGeometry getSchematicGeometry(World world, ClashTeam team) {
        if (world != null && team.getSchematicName() != null && !team.getSchematicName().isBlank()) {
            File file = schematicManager.getSchematicFile(team.getSchematicName());
            if (file != null && file.exists()) {
                try {
                    WorldEditPasteService.PastedBounds bounds = WorldEditPasteService.getPastedBounds(file, new Location(world, 0, 0, 0));
                    return new SchematicGeometry(bounds.minX(), bounds.maxX(), bounds.minY(), bounds.maxY(), bounds.minZ(), bounds.maxZ());
                } catch (Exception exception) {
                    plugin.getLogger().warning("Schematic-Abmessungen für " + team.getDisplayName()
                            + " konnten nicht gelesen werden: " + exception.getMessage());
                }
            }
        }

        int previewSize = clamp(plugin.getConfig().getInt("cubes.preview-size", 41), 5, 101);
        int halfWidth = previewSize / 2;
        int halfHeight = Math.max(10, plugin.getConfig().getInt("cubes.estimated-half-height", 22));
        return new SchematicGeometry(-halfWidth, halfWidth, -halfHeight, halfHeight, -halfWidth, halfWidth);
    }

    /**
     * ANY and unknown names give null, which the async search takes to mean that no nearest-biome
     * lookup is needed.
     */
    private Biome resolveBiome(String preferredBiome) {
        return switch (normalizeBiomeOption(preferredBiome)) {
            case "PLAINS" -> Biome.PLAINS;
            case "FOREST" -> Biome.FOREST;
            case "BIRCH_FOREST" -> Biome.BIRCH_FOREST;
            case "DARK_FOREST" -> Biome.DARK_FOREST;
            case "TAIGA" -> Biome.TAIGA;
            case "SNOWY_TAIGA" -> Biome.SNOWY_TAIGA;
            case "DESERT" -> Biome.DESERT;
            case "SAVANNA" -> Biome.SAVANNA;
            case "JUNGLE" -> Biome.JUNGLE;
            case "BADLANDS" -> Biome.BADLANDS;
            case "SWAMP" -> Biome.SWAMP;
            case "MANGROVE_SWAMP" -> Biome.MANGROVE_SWAMP;
            case "CHERRY_GROVE" -> Biome.CHERRY_GROVE;
            case "SNOWY_PLAINS" -> Biome.SNOWY_PLAINS;
            case "MUSHROOM_FIELDS" -> Biome.MUSHROOM_FIELDS;
            case "MEADOW" -> Biome.MEADOW;
            default -> null;
        };
    }

    /**
     * Gives the lower-case path of the biome's namespaced key, for example "plains". A missing
     * biome gives an empty string, which matches no named option.
     */
    private String biomeKey(Biome biome) {
        if (biome == null || biome.getKey() == null) {
            return "";
        }
        return biome.getKey().getKey().toLowerCase(Locale.ROOT);
    }

    /**
     * When enabled, samples 27 points at the corners, edge midpoints, face centers and middle of
     * the footprint box. Anything other than air, water or lava counts as solid. The required
     * ratio is clamped to 0.25..0.95; with the default 0.55, 15 solid of 27 (0.556) pass and 14
     * (0.519) fail.
     */
    private boolean isSuitableUnderground(World world, Location pasteOrigin, SchematicGeometry geometry) {
        if (!plugin.getConfig().getBoolean("cubes.require-solid-underground", false)) {
            return true;
        }

        int solid = 0;
        int total = 0;
        for (int gx = 0; gx < 3; gx++) {
            int offsetX = interpolateOffset(geometry.minXOffset(), geometry.maxXOffset(), gx, 3);
            for (int gy = 0; gy < 3; gy++) {
                int offsetY = interpolateOffset(geometry.minYOffset(), geometry.maxYOffset(), gy, 3);
                for (int gz = 0; gz < 3; gz++) {
                    int offsetZ = interpolateOffset(geometry.minZOffset(), geometry.maxZOffset(), gz, 3);
                    Material material = world.getBlockAt(
                            pasteOrigin.getBlockX() + offsetX,
                            pasteOrigin.getBlockY() + offsetY,
                            pasteOrigin.getBlockZ() + offsetZ
                    ).getType();
                    total++;
                    if (!material.isAir() && material != Material.WATER && material != Material.LAVA) {
                        solid++;
                    }
                }
            }
        }
        double ratio = solid / (double) Math.max(1, total);
        double required = clampDouble(plugin.getConfig().getDouble("cubes.minimum-solid-ratio", 0.55D), 0.25D, 0.95D);
        return ratio >= required;
    }

    /**
     * Passes when there is no main island or it is in another world. Otherwise the distance from
     * the island center must reach the configured radius plus the distance to the footprint's
     * farthest horizontal corner. With offsets of ±20 that corner is √800 ≈ 28.3 away, so the cube
     * must be at least 478.3 blocks away with the default 450.
     */
    private boolean isOutsideMainIslandExclusion(Location candidate, SchematicGeometry geometry) {
        if (candidate == null || candidate.getWorld() == null || plugin.getMainIslandManager() == null) {
            return true;
        }

        Location mainCenter = plugin.getMainIslandManager().getCenter();
        if (mainCenter == null || mainCenter.getWorld() == null || !mainCenter.getWorld().equals(candidate.getWorld())) {
            return true;
        }

        double footprintRadius = Math.sqrt(
                Math.pow(Math.max(Math.abs(geometry.minXOffset()), Math.abs(geometry.maxXOffset())), 2)
                        + Math.pow(Math.max(Math.abs(geometry.minZOffset()), Math.abs(geometry.maxZOffset())), 2)
        );
        double exclusionRadius = Math.max(0.0D, plugin.getConfig().getDouble("main-island.team-base-exclusion-radius", 450.0D)) + footprintRadius;
        double dx = candidate.getX() - mainCenter.getX();
        double dz = candidate.getZ() - mainCenter.getZ();
        return dx * dx + dz * dz >= exclusionRadius * exclusionRadius;
    }

    /**
     * Compares only with locations in the same world and skips incomplete entries. A location
     * exactly at the minimum distance still passes, because only smaller squared distances fail.
     */
    private boolean isFarEnough(Location candidate, List<Location> usedLocations, double minimumDistanceSquared) {
        for (Location used : usedLocations) {
            if (used == null || used.getWorld() == null || candidate.getWorld() == null) continue;
            if (!used.getWorld().equals(candidate.getWorld())) continue;
            if (horizontalDistanceSquared(candidate.getX(), candidate.getZ(), used.getX(), used.getZ()) < minimumDistanceSquared) {
                return false;
            }
        }
        return true;
    }

    private double horizontalDistanceSquared(double x1, double z1, double x2, double z2) {
        double dx = x1 - x2;
        double dz = z1 - z2;
        return dx * dx + dz * dz;
    }

    /**
     * Uses the first world in Bukkit's list, or null when no world is loaded.
     */
    private World getDefaultWorld() {
        return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
    }

    /**
     * Draws a marker at the center's height: an obsidian border, a glass cross through the middle,
     * four obsidian corner pillars five blocks high and a gold block above the center. The size is
     * clamped to 5..70 and raised to odd so there is a middle column; 41 gives a border at ±20.
     * Blocks are set without physics updates.
     */
    private void buildPreviewCube(Location center, ClashTeam team) {
        World world = center.getWorld();
        if (world == null) return;

        int size = clamp(plugin.getConfig().getInt("cubes.preview-size", 41), 5, 70);
        if (size % 2 == 0) size++;

        int half = size / 2;
        int centerX = center.getBlockX();
        int centerY = center.getBlockY();
        int centerZ = center.getBlockZ();

        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                boolean border = Math.abs(x) == half || Math.abs(z) == half;
                boolean cross = x == 0 || z == 0;
                if (border) {
                    world.getBlockAt(centerX + x, centerY, centerZ + z).setType(Material.OBSIDIAN, false);
                } else if (cross) {
                    world.getBlockAt(centerX + x, centerY, centerZ + z).setType(Material.GLASS, false);
                }
            }
        }

        for (int y = 1; y <= 5; y++) {
            world.getBlockAt(centerX - half, centerY + y, centerZ - half).setType(Material.OBSIDIAN, false);
            world.getBlockAt(centerX - half, centerY + y, centerZ + half).setType(Material.OBSIDIAN, false);
            world.getBlockAt(centerX + half, centerY + y, centerZ - half).setType(Material.OBSIDIAN, false);
            world.getBlockAt(centerX + half, centerY + y, centerZ + half).setType(Material.OBSIDIAN, false);
        }

        world.getBlockAt(centerX, centerY + 1, centerZ).setType(Material.GOLD_BLOCK, false);
        plugin.getTeamGuidanceManager().buildHomeBeacon(team);
    }

    /**
     * Trims, upper-cases and turns spaces into underscores, so " cherry grove " becomes
     * CHERRY_GROVE. Null, blank and unknown names all become ANY.
     */
    private String normalizeBiomeOption(String value) {
        if (value == null || value.isBlank()) {
            return "ANY";
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        return ALLOWED_BIOMES.contains(normalized) ? normalized : "ANY";
    }

    private int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private double clampDouble(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Counters from one batch paste. When WorldEdit is missing, every assigned team is counted as
     * failed and worldEditMissing is set.
     */
    public record PasteBatchResult(
            int assigned,
            int pasted,
            int generatedPositions,
            int missingPositions,
            int missingFiles,
            int reservedCleared,
            int failed,
            boolean worldEditMissing
    ) {
        /**
         * Uses the same conditions as the batch's done flag, and additionally requires that
         * WorldEdit was present.
         */
        public boolean completelySuccessful() {
            return !worldEditMissing && assigned > 0 && pasted == assigned && missingPositions == 0 && missingFiles == 0 && failed == 0;
        }
    }

    public record CubeAutoPrepareResult(int generated, int pasted, int previews) {
    }

    private record SurfaceAnalysis(boolean valid, int minimumTerrainY, double landRatio, double biomeRatio) {
    }

    /**
     * Inclusive offsets of the schematic's extent from the paste origin on each axis.
     */
    private record SchematicGeometry(int minXOffset, int maxXOffset, int minYOffset, int maxYOffset, int minZOffset, int maxZOffset) {
    }

    /**
     * Record equality lets the flood fill's visited set recognise a cell that was already queued.
     */
    private record CubeCell(int x, int y, int z) {
    }

    /**
     * Inclusive block bounds of one pasted cube, tied to a world by its UID so the check fails for
     * other worlds.
     */
    public record TeamCubeBounds(String teamId, UUID worldId,
                                 int minX, int maxX,
                                 int minY, int maxY,
                                 int minZ, int maxZ) {
        /**
         * Treats each block as the unit interval it occupies: with minX 10 and maxX 50, x from
         * 10.0 up to but not including 51.0 is inside.
         */
        public boolean contains(Location location) {
            if (location == null || location.getWorld() == null || !worldId.equals(location.getWorld().getUID())) {
                return false;
            }
            double x = location.getX();
            double y = location.getY();
            double z = location.getZ();
            return x >= minX && x < maxX + 1.0D
                    && y >= minY && y < maxY + 1.0D
                    && z >= minZ && z < maxZ + 1.0D;
        }
    }

    /**
     * Holds the world UID rather than the world, so reinforce and clear can look the world up
     * again and skip it if it is no longer loaded.
     */
    private record ChunkTicketKey(UUID worldId, int chunkX, int chunkZ) {
    }

    /**
     * Order: refresh the schematic list, check the assignment, find and save a position if needed,
     * then require the file and WorldEdit. A position found here is saved even if a later check
     * fails. During setup generation the paste area is registered for rollback before pasting, and
     * the team is marked pasted only after the paste succeeds.
     */
    public SinglePasteResult pasteAssignedSchematicForTeam(ClashTeam team) {
        if (team == null) {
            return new SinglePasteResult(false, "Team fehlt.");
        }

        schematicManager.forceRefresh();
        String schematicName = team.getSchematicName();
        if (schematicName == null || schematicName.isBlank()) {
            return new SinglePasteResult(false, "Keine Schematic zugewiesen.");
        }
        if (schematicManager.isReservedMainIsland(schematicName)) {
            return new SinglePasteResult(false, "Hauptinsel darf keinem Team zugewiesen werden.");
        }

        List<Location> usedLocations = new ArrayList<>();
        for (ClashTeam other : teamManager.getTeams()) {
            if (other.getCubeCenter() != null) {
                usedLocations.add(other.getCubeCenter());
            }
        }

        if (team.getCubeCenter() == null || team.getCubeCenter().getWorld() == null) {
            if (!ensurePastePositionForTeam(team, usedLocations)) {
                return new SinglePasteResult(false, "Keine gueltige Land-, Biom- und Untergrundposition gefunden.");
            }
            teamManager.saveTeams();
        }

        File file = schematicManager.getSchematicFile(schematicName);
        if (file == null) {
            return new SinglePasteResult(false, "Schematic-Datei fehlt: " + schematicName);
        }
        if (!plugin.getWorldEditHook().isWorldEditInstalled()) {
            return new SinglePasteResult(false, "WorldEdit fehlt.");
        }

        // If the rollback area cannot be computed or registered, the paste is not attempted, so
        // setup rollback never meets an area it cannot restore.
        if (plugin.getSetupGenerationManager() != null && plugin.getSetupGenerationManager().isActive()) {
            try {
                WorldEditPasteService.PastedBounds bounds = WorldEditPasteService.getPastedBounds(file, team.getCubeCenter());
                if (!plugin.getSetupGenerationManager().registerRollbackBounds("team:" + team.getId(), team.getCubeCenter().getWorld(), bounds)) {
                    return new SinglePasteResult(false, "Rollback-Bereich fuer Team " + team.getDisplayName() + " konnte nicht gesichert werden.");
                }
            } catch (Exception exception) {
                return new SinglePasteResult(false, "Rollback-Bereich fuer Team " + team.getDisplayName() + " konnte nicht berechnet werden: " + exception.getMessage());
            }
        }

        runWorldEditPerfCommand(false);
        try {
            WorldEditHook.PasteResult result = plugin.getWorldEditHook().pasteSchematic(file, team.getCubeCenter());
            if (!result.success()) {
                return new SinglePasteResult(false, result.message());
            }
        } finally {
            runWorldEditPerfCommand(true);
        }

        // The config is updated before the bounds are refreshed, because
        // refreshCubeProtectionBounds reads the pasted ids from it.
        setTeamCubePasted(team.getId(), true);
        plugin.saveConfig();
        refreshCubeProtectionBounds();
        refreshChunkTickets();
        plugin.getTeamGuidanceManager().refreshBeamDisplays();
        return new SinglePasteResult(true, "Team-Cube erfolgreich eingefuegt.");
    }

    public record SinglePasteResult(boolean success, String message) {
    }


    /**
     * Reports how many candidates were checked out of how many; both are 0 when the search ended
     * before any candidate was tried.
     */
    public record AsyncPositionResult(boolean success, String message, int checkedCandidates, int maximumCandidates) {
    }

    private record PlacementCandidate(int x, int z) {
    }

    /**
     * Everything a search needs, fixed when it starts and passed through every scheduled step. The
     * visited-position set and the stats are the only parts changed along the way.
     */
    private record AsyncSearchContext(
            World world,
            Location generationCenter,
            List<PlacementCandidate> candidates,
            List<Location> usedLocations,
            double minimumDistanceSquared,
            String preferredBiome,
            Biome targetBiome,
            SchematicGeometry geometry,
            int searchRadius,
            int localBiomeSpread,
            int horizontalInterval,
            int verticalInterval,
            int searchRound,
            boolean fairTravelRestricted,
            double fairTravelAnchor,
            double fairTravelMinimum,
            double fairTravelMaximum,
            Set<Long> visitedCandidatePositions,
            AsyncSearchStats stats
    ) {
    }

    /**
     * evaluateLoadedAsyncCandidate always fills exactly one of the two: the accepted location, or
     * the reason for rejecting the candidate.
     */
    private record CandidateEvaluation(Location location, CandidateRejection rejection) {
    }

    private enum CandidateRejection {
        SURFACE,
        BIOME,
        DEPTH,
        COVER,
        RADIUS,
        MAIN_ISLAND,
        TEAM_DISTANCE
    }

    /**
     * Counts why candidates were dropped in one search. Its summary goes into the diagnostic log
     * and into the failure message.
     */
    private static final class AsyncSearchStats {
        private int biomeSnaps;
        private int biomeLocateMisses;
        private int biomeLocateErrors;
        private int duplicateCandidates;
        private int surfaceRejects;
        private int biomeRejects;
        private int depthRejects;
        private int coverRejects;
        private int radiusRejects;
        private int fairDistanceRejects;
        private int mainIslandRejects;
        private int teamDistanceRejects;
        private int chunkLoadFailures;

        /**
         * Maps an evaluation rejection to its counter and ignores null. Biome lookups, duplicates,
         * fair-distance and chunk failures are counted directly where they happen.
         */
        private void record(CandidateRejection rejection) {
            if (rejection == null) return;
            switch (rejection) {
                case SURFACE -> surfaceRejects++;
                case BIOME -> biomeRejects++;
                case DEPTH -> depthRejects++;
                case COVER -> coverRejects++;
                case RADIUS -> radiusRejects++;
                case MAIN_ISLAND -> mainIslandRejects++;
                case TEAM_DISTANCE -> teamDistanceRejects++;
            }
        }

        private String summary() {
            return "Biom-Fundstellen=" + biomeSnaps
                    + ", kein Biom in Umgebung=" + biomeLocateMisses
                    + ", Biom-Suchfehler=" + biomeLocateErrors
                    + ", doppelte Fundstellen=" + duplicateCandidates
                    + ", Wasser/Oberflaeche=" + surfaceRejects
                    + ", falsches Zentrum-Biom=" + biomeRejects
                    + ", zu tief=" + depthRejects
                    + ", zu wenig Deckung=" + coverRejects
                    + ", ausserhalb Radius=" + radiusRejects
                    + ", ausserhalb fairer Distanz=" + fairDistanceRejects
                    + ", Hauptinsel-Abstand=" + mainIslandRejects
                    + ", Team-Abstand=" + teamDistanceRejects
                    + ", Chunk-Fehler=" + chunkLoadFailures;
        }
    }

    public CompletableFuture<AsyncPositionResult> preparePastePositionForTeamAsync(ClashTeam team) {
        return preparePastePositionForTeamAsync(team, 0);
    }

    /**
     * Ends early, without searching, when there is no team, the team already has a position, or
     * another search is running. Every return after the flag is claimed resets it. Each round
     * widens the radius, candidate count, biome spread and fair tolerance. The returned future
     * completes later, after the candidate steps have run on the scheduler.
     */
    public CompletableFuture<AsyncPositionResult> preparePastePositionForTeamAsync(ClashTeam team, int requestedSearchRound) {
        CompletableFuture<AsyncPositionResult> future = new CompletableFuture<>();

        if (team == null) {
            future.complete(new AsyncPositionResult(false, "Team fehlt.", 0, 0));
            return future;
        }
        if (team.getCubeCenter() != null && team.getCubeCenter().getWorld() != null) {
            future.complete(new AsyncPositionResult(true, "Position ist bereits vorhanden.", 0, 0));
            return future;
        }
        // The existing-position check comes first, so a team that already has a cube never claims
        // the flag.
        if (!asyncPlacementSearchActive.compareAndSet(false, true)) {
            future.complete(new AsyncPositionResult(false, "Eine andere Cube-Positionssuche laeuft bereits.", 0, 0));
            return future;
        }

        World world = getDefaultWorld();
        if (world == null) {
            asyncPlacementSearchActive.set(false);
            future.complete(new AsyncPositionResult(false, "Keine Overworld gefunden.", 0, 0));
            return future;
        }

        Location generationCenter = resolveGenerationCenter(world);
        if (generationCenter == null) {
            asyncPlacementSearchActive.set(false);
            future.complete(new AsyncPositionResult(false, "Keine Generierungsmitte gefunden.", 0, 0));
            return future;
        }

        int searchRound = clamp(requestedSearchRound, 0, 5);
        int maximumSearchRadius = getMaximumSearchRadius();
        int requiredFairRadius = getRequiredFairTravelRadius();
        // Stops when the team count and minimum distance need a larger circle than the maximum
        // radius allows, before any chunk is loaded.
        if (requiredFairRadius > maximumSearchRadius) {
            asyncPlacementSearchActive.set(false);
            future.complete(new AsyncPositionResult(false,
                    "Der Mindestabstand von " + getMinimumDistance() + " Bloecken ist fuer "
                            + teamManager.getTeamCount() + " Teams innerhalb des maximalen Suchradius von "
                            + maximumSearchRadius + " Bloecken nicht sicher platzierbar. Benoetigt werden mindestens "
                            + requiredFairRadius + " Bloecke Suchradius.",
                    0, 0));
            return future;
        }

        // The radius grows by round until it reaches the maximum. With a maximum of 12000 and a
        // base of 1000, the required step is ceil(11000 / 3) = 3667, larger than the configured
        // 2000, so rounds 0, 1 and 2 search 1000, 4667 and 8334, and rounds 3 and later search
        // 12000.
        int baseRadius = Math.min(maximumSearchRadius, Math.max(getSpawnRadius(), requiredFairRadius));
        int configuredRetryRadiusStep = clamp(plugin.getConfig().getInt("cubes.biome-search-retry-radius-step", 2000), 0, 10000);
        int requiredRetryRadiusStep = (int) Math.ceil(Math.max(0, maximumSearchRadius - baseRadius) / 3.0D);
        int retryRadiusStep = Math.max(configuredRetryRadiusStep, requiredRetryRadiusStep);
        int radius = searchRound >= 3
                ? maximumSearchRadius
                : Math.min(maximumSearchRadius, baseRadius + searchRound * retryRadiusStep);
        int baseCandidates = clamp(plugin.getConfig().getInt("cubes.async-search-max-candidates", 72), 16, 128);
        int retryCandidateStep = clamp(plugin.getConfig().getInt("cubes.biome-search-retry-candidate-step", 24), 0, 64);
        // 72 plus 24 per round, capped at 192, so round 5 checks 192 candidates.
        int maximumCandidates = clamp(baseCandidates + searchRound * retryCandidateStep, 16, 192);
        int spacing = clamp(plugin.getConfig().getInt("cubes.async-search-spacing", 192), 96, 512);
        int baseBiomeSpread = clamp(plugin.getConfig().getInt("cubes.biome-local-spread", 512), 128, 2048);
        int retrySpreadStep = clamp(plugin.getConfig().getInt("cubes.biome-search-retry-spread-step", 256), 0, 1024);
        // 512 plus 256 per round, so round 5 lets the biome lookup reach 1792 blocks from each
        // sample.
        int localBiomeSpread = clamp(baseBiomeSpread + searchRound * retrySpreadStep, 128, 4096);
        int horizontalInterval = clamp(plugin.getConfig().getInt("cubes.biome-locate-horizontal-interval", 32), 8, 128);
        int verticalInterval = clamp(plugin.getConfig().getInt("cubes.biome-locate-vertical-interval", 64), 16, 256);

        SchematicGeometry geometry = getSchematicGeometry(world, team);
        String preferredBiome = getTeamBiome(team.getId());
        Biome targetBiome = resolveBiome(preferredBiome);
        if (!"ANY".equals(preferredBiome) && targetBiome == null) {
            asyncPlacementSearchActive.set(false);
            future.complete(new AsyncPositionResult(false,
                    "Das ausgewaehlte Biom " + getBiomeDisplayName(preferredBiome) + " konnte nicht aufgeloest werden.",
                    0, 0));
            return future;
        }

        boolean fairTravelEnabled = plugin.getConfig().getBoolean("cubes.fair-travel-enabled", true);
        double storedFairTravelAnchor = resolveFairTravelAnchor(generationCenter, team.getId());
        boolean fairTravelAnchorEstablished = storedFairTravelAnchor > 0.0D;
        // Without an established anchor, a provisional reference of the larger of the required
        // fair radius and the base radius is used. The search then spans from the required fair
        // radius up to the round radius, and the first success sets the real anchor.
        double fairTravelAnchor = fairTravelAnchorEstablished
                ? storedFairTravelAnchor
                : Math.max(requiredFairRadius, baseRadius);
        boolean fairTravelRestricted = fairTravelEnabled && fairTravelAnchor > 0.0D;
        int baseFairTolerance = clamp(plugin.getConfig().getInt("cubes.fair-travel-base-tolerance", 500), 100, 3000);
        int retryFairStep = clamp(plugin.getConfig().getInt("cubes.fair-travel-retry-tolerance-step", 200), 0, 1500);
        int maximumFairTolerance = clamp(plugin.getConfig().getInt("cubes.fair-travel-maximum-tolerance", 1100), baseFairTolerance, 5000);
        // 500 plus 200 per round, capped at the maximum tolerance, so with the defaults rounds 3,
        // 4 and 5 all allow ±1100.
        double fairTravelTolerance = fairTravelRestricted
                ? Math.min(maximumFairTolerance, baseFairTolerance + searchRound * retryFairStep)
                : 0.0D;
        double fairTravelMinimum = fairTravelRestricted
                ? (fairTravelAnchorEstablished ? Math.max(requiredFairRadius, fairTravelAnchor - fairTravelTolerance) : requiredFairRadius)
                : 0.0D;
        int fairTravelMinimumBandWidth = clamp(plugin.getConfig().getInt("cubes.fair-travel-minimum-band-width", 250), 0, 2000);
        // Widens the round radius so the fair band is reachable and at least the minimum band
        // width wide. With an anchor of 3000, a tolerance of 500 and a round radius of 1000, the
        // band starts at 2500, the useful upper bound is 2750, and the radius becomes 2750 (if the
        // maximum allows it).
        if (fairTravelRestricted) {
            double requestedUpperBound = fairTravelAnchorEstablished
                    ? fairTravelAnchor + fairTravelTolerance
                    : Math.max(fairTravelMinimum, radius);
            double minimumUsefulUpperBound = fairTravelMinimum + fairTravelMinimumBandWidth;
            int requiredRoundRadius = (int) Math.ceil(Math.min(requestedUpperBound, Math.max(fairTravelMinimum, minimumUsefulUpperBound)));
            radius = Math.min(maximumSearchRadius, Math.max(radius, requiredRoundRadius));
        }
        double fairTravelMaximum = fairTravelRestricted
                ? (fairTravelAnchorEstablished ? Math.min(radius, fairTravelAnchor + fairTravelTolerance) : radius)
                : radius;
        // The band is empty when its lower edge lies beyond the reachable radius, for example an
        // anchor far outside a reduced maximum. The search then stops and the case is written to
        // the diagnostic log.
        if (fairTravelRestricted && fairTravelMinimum > fairTravelMaximum) {
            asyncPlacementSearchActive.set(false);
            String message = "Die faire Mindestdistanz von "
                    + Math.round(fairTravelMinimum) + " Bloecken liegt ausserhalb des maximalen Suchradius von "
                    + maximumSearchRadius + " Bloecken. Bitte den maximalen Suchradius erhoehen oder Cube-Abstand/Teamanzahl senken.";
            writeCubeSearchDiagnostic("IMPOSSIBLE_FAIR_RANGE team=" + team.getId()
                    + " minimum=" + Math.round(fairTravelMinimum)
                    + " maximum=" + Math.round(fairTravelMaximum)
                    + " searchMax=" + maximumSearchRadius);
            future.complete(new AsyncPositionResult(false, message, 0, 0));
            return future;
        }
        double minimumDistanceSquared = (double) getMinimumDistance() * getMinimumDistance();

        // Only other teams with a placed cube count, so the team's own stale entry cannot block
        // the search.
        ArrayList<Location> usedLocations = new ArrayList<>();
        for (ClashTeam other : teamManager.getTeams()) {
            if (other.getCubeCenter() != null && other.getCubeCenter().getWorld() != null && !other.getId().equals(team.getId())) {
                usedLocations.add(other.getCubeCenter());
            }
        }

        // With fair travel on, candidates are spread across the distance band around the anchor;
        // otherwise a spiral covers the whole disc.
        List<PlacementCandidate> candidates = fairTravelRestricted
                ? buildFairPlacementCandidates(generationCenter, fairTravelAnchor, fairTravelMinimum, fairTravelMaximum, maximumCandidates, team.getId(), searchRound)
                : buildAsyncPlacementCandidates(generationCenter, radius, spacing, maximumCandidates, team.getId(), searchRound);
        AsyncSearchStats stats = new AsyncSearchStats();
        AsyncSearchContext context = new AsyncSearchContext(
                world, generationCenter, candidates, usedLocations, minimumDistanceSquared,
                preferredBiome, targetBiome, geometry, radius, localBiomeSpread, horizontalInterval, verticalInterval, searchRound,
                fairTravelRestricted, fairTravelAnchor, fairTravelMinimum, fairTravelMaximum, new HashSet<>(), stats);
        asyncPlacementSearchStatus = "Positionssuche " + team.getDisplayName() + ": 0/" + candidates.size() + " (Runde " + (searchRound + 1)
                + (fairTravelRestricted ? ", fair " + Math.round(fairTravelMinimum) + "-" + Math.round(fairTravelMaximum) : "") + ")";
        writeCubeSearchDiagnostic("START team=" + team.getId() + " name=" + team.getDisplayName()
                + " biome=" + preferredBiome + " round=" + (searchRound + 1)
                + " radius=" + radius + " localSpread=" + localBiomeSpread
                + " candidates=" + candidates.size() + " fairAnchor=" + Math.round(fairTravelAnchor)
                + " fairRange=" + Math.round(fairTravelMinimum) + "-" + Math.round(fairTravelMaximum));
        plugin.getLogger().info("[CubeSearch] Starte gezielte Suche fuer " + team.getDisplayName()
                + " | Biom " + getBiomeDisplayName(preferredBiome)
                + " | Runde " + (searchRound + 1)
                + " | Radius " + radius
                + " | Kandidaten " + candidates.size()
                + (fairTravelRestricted
                ? (fairTravelAnchorEstablished
                ? " | Faire Distanz " + Math.round(fairTravelMinimum) + "-" + Math.round(fairTravelMaximum)
                : " | Referenzsuche " + Math.round(fairTravelMinimum) + "-" + Math.round(fairTravelMaximum))
                : " | freie Distanzsuche"));

        // The first candidate is processed immediately on the calling thread; later candidates run
        // from scheduled tasks.
        processAsyncPlacementCandidate(future, team, context, 0);
        return future;
    }

    public String getAsyncPlacementSearchStatus() {
        return asyncPlacementSearchStatus == null || asyncPlacementSearchStatus.isBlank()
                ? "Cube-Position wird gesucht"
                : asyncPlacementSearchStatus;
    }

    /**
     * Runs one step of the search. It stops when the future is already complete, or completes it
     * exceptionally if the plugin was disabled. When the list is used up it reports failure with
     * the stats summary. Otherwise it resolves the candidate, loads the sample chunks
     * asynchronously, evaluates them in a main-thread task, and then either accepts the location
     * or schedules the next index.
     */
    private void processAsyncPlacementCandidate(CompletableFuture<AsyncPositionResult> future, ClashTeam team,
                                                AsyncSearchContext context, int index) {
        // The future can already be complete when something outside the search completed it, for
        // example by cancelling; the flag is then reset without touching the team.
        if (future.isDone()) {
            asyncPlacementSearchActive.set(false);
            return;
        }
        if (!plugin.isEnabled()) {
            asyncPlacementSearchActive.set(false);
            future.completeExceptionally(new IllegalStateException("Plugin wurde waehrend der Positionssuche deaktiviert."));
            return;
        }
        if (index >= context.candidates().size()) {
            asyncPlacementSearchStatus = "Keine passende Cube-Position gefunden";
            asyncPlacementSearchActive.set(false);
            String diagnosis = context.stats().summary();
            writeCubeSearchDiagnostic("FAILED team=" + team.getId()
                    + " round=" + (context.searchRound() + 1)
                    + " diagnosis=" + diagnosis);
            future.complete(new AsyncPositionResult(
                    false,
                    "Nach " + context.candidates().size() + " Suchpunkten wurde keine sichere Landposition im Biom "
                            + getBiomeDisplayName(context.preferredBiome()) + " gefunden. Runde "
                            + (context.searchRound() + 1) + " suchte bis Radius " + context.searchRadius()
                    + " und verschob Kandidaten gezielt zu Biom-Fundstellen."
                    + (context.fairTravelRestricted()
                    ? " Fuer faire Laufwege war nur der Distanzbereich " + Math.round(context.fairTravelMinimum())
                    + "-" + Math.round(context.fairTravelMaximum()) + " Bloecke zugelassen." : "")
                            + " Diagnose: " + diagnosis,
                    context.candidates().size(),
                    context.candidates().size()
            ));
            return;
        }

        PlacementCandidate rawCandidate = context.candidates().get(index);
        // The count is 1-based, so messages read 1/72 up to 72/72.
        int checked = index + 1;
        PlacementCandidate candidate = resolveBiomeAwareCandidate(context, rawCandidate, team, checked);
        asyncPlacementSearchStatus = "Suche " + team.getDisplayName() + ": " + checked + "/" + context.candidates().size()
                + " (Runde " + (context.searchRound() + 1) + ")";
        // A candidate that fails the biome, radius, fair-distance or duplicate checks is skipped
        // without loading any chunks.
        if (candidate == null) {
            scheduleNextAsyncCandidate(future, team, context, index + 1);
            return;
        }

        // Alle benötigten Chunks werden asynchron angefordert; die Bewertung
        // läuft erst danach in einem Task auf dem Hauptthread.
        LinkedHashMap<Long, Boolean> transientChunks = new LinkedHashMap<>();
        // The map records, for each distinct chunk, whether it was already loaded before this
        // step, so that only chunks this step loaded later get an unload request.
        ArrayList<CompletableFuture<Chunk>> loads = new ArrayList<>();
        // The samples are the center and the four footprint corners. They are grouped by chunk, so
        // a small footprint inside one chunk needs a single load.
        int[][] samples = createPlacementSampleCoordinates(candidate.x(), candidate.z(), context.geometry());
        for (int[] sample : samples) {
            int chunkX = sample[0] >> 4;
            int chunkZ = sample[1] >> 4;
            long key = chunkKey(chunkX, chunkZ);
            if (transientChunks.containsKey(key)) continue;
            boolean alreadyLoaded = context.world().isChunkLoaded(chunkX, chunkZ);
            transientChunks.put(key, alreadyLoaded);
            // Requests each chunk asynchronously, generating it if missing, at normal rather than
            // urgent priority.
            loads.add(context.world().getChunkAtAsync(chunkX, chunkZ, true, false));
        }

        writeCubeSearchDiagnostic("CANDIDATE team=" + team.getId()
                + " checked=" + checked + "/" + context.candidates().size()
                + " round=" + (context.searchRound() + 1)
                + " raw=" + rawCandidate.x() + "," + rawCandidate.z()
                + " resolved=" + candidate.x() + "," + candidate.z()
                + " chunks=" + transientChunks.size());
        plugin.getLogger().info("[CubeSearch] " + team.getDisplayName()
                + " Kandidat " + checked + "/" + context.candidates().size()
                + " | " + candidate.x() + " " + candidate.z()
                + " | Chunks " + transientChunks.size());

        // allOf finishes when every load has finished and fails if any load failed. The follow-up
        // is moved to the main thread with runTask, because Bukkit world reads such as heightmaps
        // and biomes belong there.
        CompletableFuture.allOf(loads.toArray(new CompletableFuture[0]))
                .whenComplete((ignored, throwable) -> Bukkit.getScheduler().runTask(plugin, () -> {
                    // The search may have been completed while the chunks were loading; its chunks
                    // are released and the flag reset without evaluating.
                    if (future.isDone()) {
                        unloadTransientChunks(context.world(), transientChunks);
                        asyncPlacementSearchActive.set(false);
                        return;
                    }
                    // A failed load is counted and the search moves on to the next candidate
                    // instead of ending.
                    if (throwable != null) {
                        context.stats().chunkLoadFailures++;
                        plugin.getLogger().warning("[CubeSearch] Chunk-Laden fuer Kandidat " + checked
                                + " fehlgeschlagen: " + throwable.getMessage());
                        unloadTransientChunks(context.world(), transientChunks);
                        scheduleNextAsyncCandidate(future, team, context, index + 1);
                        return;
                    }

                    CandidateEvaluation evaluation = evaluateLoadedAsyncCandidate(context, candidate);
                    if (evaluation.location() == null) {
                        context.stats().record(evaluation.rejection());
                        unloadTransientChunks(context.world(), transientChunks);
                        scheduleNextAsyncCandidate(future, team, context, index + 1);
                        return;
                    }

                    // On success the center is set, the anchor recorded if none exists yet, and
                    // the team marked as needing a paste. Teams and config are saved. The flag is
                    // reset before the future completes, so code triggered by its completion can
                    // start the next search. The accepted candidate's chunks are not sent an
                    // unload request.
                    Location location = evaluation.location();
                    team.setCubeCenter(location);

                    establishFairTravelAnchor(context.generationCenter(), location);

                    setTeamCubePasted(team.getId(), false);
                    teamManager.saveTeams();
                    plugin.saveConfig();
                    asyncPlacementSearchStatus = "Position fuer " + team.getDisplayName() + " gefunden";
                    asyncPlacementSearchActive.set(false);
                    writeCubeSearchDiagnostic("SUCCESS team=" + team.getId()
                            + " x=" + location.getBlockX() + " y=" + location.getBlockY() + " z=" + location.getBlockZ()
                            + " checked=" + checked + " round=" + (context.searchRound() + 1)
                            + " stats=" + context.stats().summary());
                    plugin.getLogger().info("[CubeSearch] Position fuer " + team.getDisplayName()
                            + " gefunden: " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ()
                            + " nach " + checked + " Kandidaten in Runde " + (context.searchRound() + 1) + ".");
                    future.complete(new AsyncPositionResult(true, "Position gefunden.", checked, context.candidates().size()));
                }));
    }

    /**
     * For a named biome, asks the world for the nearest matching biome within the local spread
     * around the raw point at sea level and moves the candidate there; ANY keeps the raw point.
     * The moved point must lie inside the search radius and the fair band, and must not have been
     * tried before in this search. Each rejection is counted.
     */
    private PlacementCandidate resolveBiomeAwareCandidate(AsyncSearchContext context,
                                                          PlacementCandidate rawCandidate,
                                                          ClashTeam team,
                                                          int checked) {
        PlacementCandidate resolved = rawCandidate;
        if (context.targetBiome() != null) {
            Location origin = new Location(context.world(), rawCandidate.x() + 0.5D,
                    context.world().getSeaLevel(), rawCandidate.z() + 0.5D);
            final BiomeSearchResult result;
            try {
                result = context.world().locateNearestBiome(origin, context.localBiomeSpread(),
                        context.horizontalInterval(), context.verticalInterval(), context.targetBiome());
            } catch (Throwable throwable) {
                context.stats().biomeLocateErrors++;
                writeCubeSearchDiagnostic("BIOME_LOCATE_ERROR team=" + team.getId()
                        + " checked=" + checked
                        + " message=" + throwable.getMessage());
                return null;
            }
            if (result == null || result.getLocation() == null) {
                context.stats().biomeLocateMisses++;
                return null;
            }
            Location found = result.getLocation();
            resolved = new PlacementCandidate(found.getBlockX(), found.getBlockZ());
            context.stats().biomeSnaps++;
        }

        double resolvedDistanceSquared = horizontalDistanceSquared(
                context.generationCenter().getX(), context.generationCenter().getZ(),
                resolved.x(), resolved.z());
        if (resolvedDistanceSquared > (double) context.searchRadius() * context.searchRadius()) {
            context.stats().radiusRejects++;
            return null;
        }

        if (context.fairTravelRestricted()) {
            // Geprüft wird die Distanz der tatsächlich gefundenen Biom-Fundstelle,
            // nicht die der ursprünglichen Stichprobe.
            double resolvedDistance = Math.sqrt(resolvedDistanceSquared);
            if (resolvedDistance < context.fairTravelMinimum() || resolvedDistance > context.fairTravelMaximum()) {
                context.stats().fairDistanceRejects++;
                return null;
            }
        }

        // Packs the block coordinates the same way as chunk keys. Two raw points that move onto
        // the same biome location are therefore detected, and the second is skipped.
        long coordinateKey = chunkKey(resolved.x(), resolved.z());
        if (!context.visitedCandidatePositions().add(coordinateKey)) {
            context.stats().duplicateCandidates++;
            return null;
        }

        if (context.targetBiome() != null && (resolved.x() != rawCandidate.x() || resolved.z() != rawCandidate.z())) {
            writeCubeSearchDiagnostic("BIOME_SNAP team=" + team.getId()
                    + " checked=" + checked
                    + " from=" + rawCandidate.x() + "," + rawCandidate.z()
                    + " to=" + resolved.x() + "," + resolved.z());
        }
        return resolved;
    }

    /**
     * Every eighth step waits 40 ticks instead of 4; for example, after indices 0 to 7 the call
     * for index 8 runs 40 ticks later, which is two seconds at 20 ticks per second.
     */
    private void scheduleNextAsyncCandidate(CompletableFuture<AsyncPositionResult> future, ClashTeam team,
                                            AsyncSearchContext context, int nextIndex) {
        // Die Suche ist zeitlich verteilt. Nach jeweils 8 Kandidaten wird eine
        // deutlich größere Pause eingelegt.
        long delay = nextIndex > 0 && nextIndex % 8 == 0 ? 40L : 4L;
        Bukkit.getScheduler().runTaskLater(plugin,
                () -> processAsyncPlacementCandidate(future, team, context, nextIndex), delay);
    }

    /**
     * Uses only the five sample columns. Every one must be land, and the first (the center) must
     * be in the preferred biome. Depth, cover, radius, main-island distance and team distance are
     * then checked in that order, and the first failure becomes the recorded reason.
     */
    private CandidateEvaluation evaluateLoadedAsyncCandidate(AsyncSearchContext context, PlacementCandidate candidate) {
        int[][] samples = createPlacementSampleCoordinates(candidate.x(), candidate.z(), context.geometry());
        int minimumTerrainY = Integer.MAX_VALUE;
        String centerBiome = "";
        int landSamples = 0;
        for (int index = 0; index < samples.length; index++) {
            int sampleX = samples[index][0];
            int sampleZ = samples[index][1];
            Block worldSurface = context.world().getHighestBlockAt(sampleX, sampleZ, HeightMap.WORLD_SURFACE);
            Block terrain = context.world().getHighestBlockAt(sampleX, sampleZ, HeightMap.MOTION_BLOCKING_NO_LEAVES);
            String currentBiome = biomeKey(context.world().getBiome(sampleX, terrain.getY(), sampleZ));
            if (index == 0) {
                centerBiome = currentBiome;
            }
            if (isLandSurface(worldSurface.getType(), currentBiome)) {
                landSamples++;
                minimumTerrainY = Math.min(minimumTerrainY, terrain.getY());
            }
        }
        if (landSamples != samples.length || minimumTerrainY == Integer.MAX_VALUE) {
            return new CandidateEvaluation(null, CandidateRejection.SURFACE);
        }
        if (!"ANY".equals(context.preferredBiome()) && !centerBiome.equals(context.preferredBiome().toLowerCase(Locale.ROOT))) {
            return new CandidateEvaluation(null, CandidateRejection.BIOME);
        }

        int requiredCover = Math.max(20, getUndergroundDepth());
        // The same placement as the synchronous search: the roof lies exactly the required cover
        // below the lowest land sample, so with cover 40 and a lowest terrain of 65 the roof is at
        // 25.
        int pasteY = minimumTerrainY - requiredCover - context.geometry().maxYOffset();
        int realBottomY = pasteY + context.geometry().minYOffset();
        int realRoofY = pasteY + context.geometry().maxYOffset();
        if (realBottomY < context.world().getMinHeight() + 5) {
            return new CandidateEvaluation(null, CandidateRejection.DEPTH);
        }
        if (realRoofY > minimumTerrainY - 20) {
            return new CandidateEvaluation(null, CandidateRejection.COVER);
        }

        Location location = new Location(context.world(), candidate.x() + 0.5D, pasteY, candidate.z() + 0.5D);
        if (horizontalDistanceSquared(context.generationCenter().getX(), context.generationCenter().getZ(),
                location.getX(), location.getZ()) > (double) context.searchRadius() * context.searchRadius()) {
            return new CandidateEvaluation(null, CandidateRejection.RADIUS);
        }
        if (!isOutsideMainIslandExclusion(location, context.geometry())) {
            return new CandidateEvaluation(null, CandidateRejection.MAIN_ISLAND);
        }
        if (!isFarEnough(location, context.usedLocations(), context.minimumDistanceSquared())) {
            return new CandidateEvaluation(null, CandidateRejection.TEAM_DISTANCE);
        }
        return new CandidateEvaluation(location, null);
    }

    /**
     * Spreads candidates across the distance band. The first one sits at the anchor distance, then
     * odd indices step outward above it and even indices step inward below it. With 72 candidates
     * and a band of 2500..3500 around 3000, index 1 lands at about 3013.9, index 2 at 2986.1,
     * index 70 at 2513.9 and index 71 at 3500. Angles follow the golden angle from a seeded start.
     */
    private List<PlacementCandidate> buildFairPlacementCandidates(Location center, double anchor, double minimumDistance,
                                                                  double maximumDistance, int maximumCandidates,
                                                                  String teamId, int searchRound) {
        ArrayList<PlacementCandidate> candidates = new ArrayList<>();
        // The band never starts below the minimum distance between cubes, and the anchor is
        // clamped into the band.
        double safeMinimum = Math.max(getMinimumDistance(), minimumDistance);
        double safeMaximum = Math.max(safeMinimum, maximumDistance);
        double safeAnchor = Math.max(safeMinimum, Math.min(safeMaximum, anchor));

        // The seed combines the team id, the center coordinates and the round, so one team gets
        // the same start angle when it repeats a round but a different one in each new round.
        long seed = ((long) teamId.hashCode() << 32)
                ^ Double.doubleToLongBits(center.getX())
                ^ Long.rotateLeft(Double.doubleToLongBits(center.getZ()), 17)
                ^ (-3335678366873096957L * (searchRound + 1L));
        double startAngle = new Random(seed).nextDouble() * Math.PI * 2.0D;
        double goldenAngle = Math.PI * (3.0D - Math.sqrt(5.0D));

        for (int index = 0; index < maximumCandidates; index++) {
            double distance;
            if (index == 0) {
                distance = safeAnchor;
            } else {
                int pair = (index + 1) / 2;
                int pairCount = Math.max(1, (maximumCandidates + 1) / 2);
                double fraction = Math.min(1.0D, pair / (double) pairCount);
                if ((index & 1) == 1) {
                    distance = safeAnchor + (safeMaximum - safeAnchor) * fraction;
                } else {
                    distance = safeAnchor - (safeAnchor - safeMinimum) * fraction;
                }
            }
            distance = Math.max(safeMinimum, Math.min(safeMaximum, distance));
            double angle = startAngle + index * goldenAngle;
            int x = center.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
            int z = center.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
            candidates.add(new PlacementCandidate(x, z));
        }
        return List.copyOf(candidates);
    }

    /**
     * Golden-angle spiral from an inner radius out to the search radius; the square root keeps the
     * points evenly dense by area. The inner radius is the larger of the minimum distance and the
     * spacing. With radius 1000, minimum 250 and spacing 192 the distances are the same as in the
     * synchronous example. If the radius is below that inner value, every point lies on the radius
     * itself.
     */
    private List<PlacementCandidate> buildAsyncPlacementCandidates(Location center, int radius, int spacing, int maximumCandidates, String teamId, int searchRound) {
        ArrayList<PlacementCandidate> candidates = new ArrayList<>();
        int minimumRadius = Math.min(radius, Math.max(getMinimumDistance(), spacing));
        int usableRadius = Math.max(0, radius - minimumRadius);

        long roundSalt = 0x9E3779B97F4A7C15L * (searchRound + 1L);
        long seed = ((long) teamId.hashCode() << 32)
                ^ Double.doubleToLongBits(center.getX())
                ^ Long.rotateLeft(Double.doubleToLongBits(center.getZ()), 17)
                ^ Long.rotateLeft(roundSalt, 11);
        double startAngle = new Random(seed).nextDouble() * Math.PI * 2.0D;

        // Spirale mit goldenem Winkel für eine gleichmäßige Abdeckung der Fläche.
        double goldenAngle = Math.PI * (3.0D - Math.sqrt(5.0D));
        for (int index = 0; index < maximumCandidates; index++) {
            double fraction = (index + 0.5D) / maximumCandidates;
            double distance = minimumRadius + Math.sqrt(fraction) * usableRadius;
            double angle = startAngle + index * goldenAngle;
            int x = center.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
            int z = center.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
            candidates.add(new PlacementCandidate(x, z));
        }
        return List.copyOf(candidates);
    }

    /**
     * The first entry must stay the center, because the loaded evaluation takes the center biome
     * from index 0.
     */
    private int[][] createPlacementSampleCoordinates(int pasteX, int pasteZ, SchematicGeometry geometry) {
        return new int[][]{
                {pasteX, pasteZ},
                {pasteX + geometry.minXOffset(), pasteZ + geometry.minZOffset()},
                {pasteX + geometry.maxXOffset(), pasteZ + geometry.minZOffset()},
                {pasteX + geometry.minXOffset(), pasteZ + geometry.maxZOffset()},
                {pasteX + geometry.maxXOffset(), pasteZ + geometry.maxZOffset()}
        };
    }

    /**
     * Sends unload requests only for chunks that were not loaded before the step. The key is split
     * back into an x from the high 32 bits and a z from the low 32 bits, so the key of chunk (-1,
     * 2) yields x = -1 and z = 2.
     */
    private void unloadTransientChunks(World world, Map<Long, Boolean> chunks) {
        for (Map.Entry<Long, Boolean> entry : chunks.entrySet()) {
            if (entry.getValue()) continue;
            int chunkX = (int) (entry.getKey() >> 32);
            int chunkZ = (int) (long) entry.getKey();
            world.unloadChunkRequest(chunkX, chunkZ);
        }
    }

    /**
     * Puts x in the high half and z in the low half. z is masked so a negative value does not
     * spill into the high half: chunk (3, -1) becomes 0x00000003FFFFFFFF.
     */
    private long chunkKey(int chunkX, int chunkZ) {
        return (((long) chunkX) << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }

    /**
     * Appends one timestamped line to logs/cube-search.log in the world data folder and creates
     * the folder when needed. If the folder cannot be created the line is dropped silently. A
     * write failure is only logged, so diagnostics never interrupt the search.
     */
    private void writeCubeSearchDiagnostic(String message) {
        File logsFolder = new File(plugin.getWorldDataFolder(), "logs");
        if (!logsFolder.exists() && !logsFolder.mkdirs()) {
            return;
        }
        File logFile = new File(logsFolder, "cube-search.log");
        synchronized (asyncPlacementSearchLogLock) {
            try (FileWriter writer = new FileWriter(logFile, true); PrintWriter printer = new PrintWriter(writer)) {
                printer.println(LocalDateTime.now() + " | " + message);
            } catch (IOException exception) {
                plugin.getLogger().warning("[CubeSearch] Diagnose konnte nicht geschrieben werden: " + exception.getMessage());
            }
        }
    }

}
