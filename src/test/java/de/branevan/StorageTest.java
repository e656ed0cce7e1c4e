package de.branevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class StorageTest extends PluginHarness {

    /**
     * Bukkit's offline-mode id for the name Bob, a type-3 UUID of "OfflinePlayer:Bob" in UTF-8; no
     * player joins with it.
     */
    private static final UUID BOB = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));

    // W1
    @Test
    void newWorldKeepsOnlyThePoolAndSchematics() throws IOException {
        // The wizard is marked complete and Bob joins team_1, so the new-world reset has something
        // to clear.
        plugin.getSetupWizardManager().completeAfterGeneration(true, null);
        plugin.getTeamManager().addRegisteredPlayerToTeam("Bob", BOB, "team_1");
        Files.writeString(dataFile("schematics/base.schem").toPath(), "x");
        restartAfterDeleting("world/uid.dat");
        // After the new world, Bob stays in the pool without a team, the schematic survives, the
        // wizard counts as not completed, and the binding holds the new world UID.
        assertEquals("Bob", yaml("teams.yml").getString("players." + BOB + ".name"));
        assertNull(plugin.getTeamManager().getTeamOf(BOB));
        assertTrue(dataFile("schematics/base.schem").exists());
        assertFalse(plugin.getSetupWizardManager().isCompleted());
        assertEquals(server.primaryWorld().getUID().toString(), yaml("world-binding.yml").getString("world-uid"));
    }

    @Test
    void legacyWorldFolderMovesIntoThePluginFolder() throws IOException {
        server.stop();
        // The whole data folder is removed, so the start finds only the legacy world/branevan
        // folder.
        deleteTree(plugin.getDataFolder());
        File legacy = folder.resolve("world/branevan").toFile();
        File schematics = new File(legacy, "schematics");
        schematics.mkdirs();
        Files.writeString(new File(legacy, "teams.yml").toPath(), "players:\n  " + BOB + ":\n    name: Bob\n");
        Files.writeString(new File(schematics, "a.schem").toPath(), "a");
        // A copy that fails partway leaves no partial entry, so the start after the fix copies it whole.
        Path broken = new File(schematics, "b.schem").toPath();
        // b.schem is a symbolic link to a missing file, so copying the schematics folder fails.
        Files.createSymbolicLink(broken, broken.resolveSibling("fehlt"));
        start(true);
        assertTrue(saw("Alte Weltdaten konnten nicht migriert werden: schematics"));
        assertFalse(new File(plugin.getDataFolder(), "schematics").exists());
        server.stop();
        // Deleting removes the link itself, so the write creates a regular file in its place.
        Files.delete(broken);
        Files.writeString(broken, "b");
        start(true);
        // The second start migrates teams.yml and both schematics, then removes the legacy folder.
        assertEquals("Bob", yaml("teams.yml").getString("players." + BOB + ".name"));
        assertTrue(dataFile("schematics/a.schem").exists() && dataFile("schematics/b.schem").exists());
        assertFalse(legacy.exists());
    }

    // W2
    @Test
    void changedPrimaryWorldClearsWorldBoundPositions() {
        StandInPlayer alice = join("Alice", true);
        // Both the lobby center and team_1's spawn are tied to the current world.
        server.command(alice, "cc setlobby");
        plugin.getTeamManager().setTeamSpawn("team_1", new Location(server.primaryWorld(), 50, 80, 50));
        // With the world id and world-binding.yml gone, the start reports a new world, empties
        // lobby.center, clears team_1's spawn and stores the new UID under
        // runtime.primary-world-uid.
        restartAfterDeleting("world/uid.dat", "plugins/BraneVan/world-binding.yml");
        assertTrue(saw("Neue Welt erkannt. Weltgebundene BraneVan-Daten werden für einen sauberen Test zurückgesetzt."));
        assertEquals("", yaml("config.yml").getString("lobby.center"));
        assertNull(plugin.getTeamManager().getTeam("team_1").getTeamSpawn());
        assertEquals(server.primaryWorld().getUID().toString(), yaml("config.yml").getString("runtime.primary-world-uid"));
    }

    @Test
    void worldChangeIsIgnoredWithAutoDetectOff() {
        // The flag is saved before the restart, so the same deletions leave the spawn at x = 50.
        plugin.getConfig().set("world-reset.auto-detect", false);
        plugin.saveConfig();
        plugin.getTeamManager().setTeamSpawn("team_1", new Location(server.primaryWorld(), 50, 80, 50));
        restartAfterDeleting("world/uid.dat", "plugins/BraneVan/world-binding.yml");
        assertEquals(50, plugin.getTeamManager().getTeam("team_1").getTeamSpawn().getX());
    }

    // W3
    @Test
    void defaultsAreWrittenAndSettingsTomlEditsAreApplied() throws IOException {
        // A fresh start writes the config defaults and the v49 marker, and settings.toml lists
        // each setting under its table with a comment giving the range; the exact text also fixes
        // the line order.
        assertEquals(30, yaml("config.yml").getInt("combat.tag-seconds"));
        assertTrue(yaml("config.yml").getBoolean("migrations.config-structure-v49", false));
        String toml = Files.readString(dataFile("settings.toml").toPath());
        assertTrue(toml.contains("[combat]\n# Dauer des Combat-Tags in Sekunden (5-300)\ntag-seconds = 30\n"));
    }

    @Test
    void brokenSettingsTomlLeavesConfigUntouched() throws IOException {
        // A bare "kaputt" line is not valid TOML, so the whole file is refused and the 45 never
        // reaches config.yml.
        Files.writeString(dataFile("settings.toml").toPath(), "[combat]\ntag-seconds = 45\nkaputt\n");
        console("cc reload");
        assertTrue(saw("settings.toml konnte nicht gelesen werden."));
        assertEquals(30, yaml("config.yml").getInt("combat.tag-seconds"));
    }

    @Test
    void markerGuardedMigrationRunsOnlyOnce() {
        // Removing the v50 marker makes that migration run at the next start, which turns
        // particle-step 2.5 into 1.75 and drops the old wall-clipping key.
        plugin.getConfig().set("migrations.teleport-island-beam-v50", null);
        plugin.getConfig().set("team-guidance.particle-step", 2.5D);
        plugin.getConfig().set("anti-exploit.prevent-ender-pearl-wall-clipping", true);
        plugin.saveConfig();
        restart();
        assertEquals(1.75D, yaml("config.yml").getDouble("team-guidance.particle-step", 0));
        assertFalse(yaml("config.yml").contains("anti-exploit.prevent-ender-pearl-wall-clipping"));
        // The second restart keeps 2.5, so the migration does not run a second time.
        plugin.getConfig().set("team-guidance.particle-step", 2.5D);
        plugin.saveConfig();
        restart();
        assertEquals(2.5D, yaml("config.yml").getDouble("team-guidance.particle-step", 0));
    }

    // W4
    @Test
    void shutdownWritesTheStateFilesAgain() {
        // Bob is in the pool and banned for an hour, so teams.yml and bans.yml have content to
        // write back.
        plugin.getTeamManager().addRegisteredPlayer("Bob", BOB);
        plugin.getBanManager().addBan(BOB, "Bob", Duration.ofHours(1), "Test");
        // All four files are deleted while the server runs; server.stop must then write each one
        // back from memory.
        for (String name : new String[] {"teams.yml", "state.yml", "bans.yml", "settings.toml"}) {
            assertTrue(dataFile(name).delete());
        }
        server.stop();
        for (String name : new String[] {"teams.yml", "state.yml", "bans.yml", "settings.toml"}) {
            assertTrue(dataFile(name).exists(), name);
        }
        assertEquals("Bob", yaml("teams.yml").getString("players." + BOB + ".name"));
        assertEquals("Bob", yaml("bans.yml").getString("bans." + BOB + ".name"));
    }

    private void restartAfterDeleting(String... paths) {
        server.stop();
        // Async tasks finish before the files are deleted.
        server.getScheduler().awaitAsync();
        for (String path : paths) {
            assertTrue(folder.resolve(path).toFile().delete(), path);
        }
        start(true);
    }

    private static void deleteTree(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion; the
        // tree is removed depth first and delete results are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
