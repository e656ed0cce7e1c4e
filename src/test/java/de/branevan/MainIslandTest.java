/*
 * Tests the main island menu: pasting the placeholder or a schematic file, teleporting onto the
 * island, pasting with WorldEdit absent, and finale spawns found on coloured carpet. islandMenu()
 * is the shared entry. It puts Alice in team_1, marks setup completed and walks from /cc through
 * the status page to the main island page, where the tests press their buttons. Positions are
 * checked as block offsets from the centre that the manager reports after a paste.
 */
package de.branevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class MainIslandTest extends PluginHarness {

    /**
     * completeAfterGeneration is called directly, so no generation run is needed before the island
     * menu opens.
     */
    private StandInPlayer islandMenu() {
        ticks(1);
        StandInPlayer alice = join("Alice", true);
        plugin.getTeamManager().addRegisteredPlayerToTeam(alice.getName(), alice.getUniqueId(), "team_1");
        plugin.getSetupWizardManager().completeAfterGeneration(true, "Test");
        server.command(alice, "cc");
        clickAction(alice, "status", false);
        clickAction(alice, "main_island", false);
        return alice;
    }

    /**
     * Reads the block type at an offset from the island centre, using block coordinates.
     */
    private Material at(Location center, int x, int y, int z) {
        return server.primaryWorld().getBlockAt(center.getBlockX() + x, center.getBlockY() + y, center.getBlockZ() + z).getType();
    }

    // M1
    @Test
    void teleportGoesAboveThePastedCentre() {
        // The teleport lands on the centre's x and 8 blocks above its y.
        StandInPlayer alice = islandMenu();
        clickAction(alice, "main_island_paste", false);
        clickAction(alice, "main_island_teleport", false);
        Location center = plugin.getMainIslandManager().getCenter();
        assertEquals(center.getBlockX(), alice.getLocation().getBlockX());
        assertEquals(center.getBlockY() + 8, alice.getLocation().getBlockY());
    }

    // M2
    @Test
    void placeholderIslandPastesOnceUnlessForced() {
        // The first paste records the world's UID in config.yml and moves the world spawn to the
        // island centre's height. A second normal paste is refused as already done. Clearing the
        // captured output before the forced paste makes the following check see only the new
        // success message.
        StandInPlayer alice = islandMenu();
        clickAction(alice, "main_island_paste", false);
        assertTrue(saw("[Alice] chat: Hauptinsel wurde erfolgreich eingef"));
        assertTrue(plugin.getMainIslandManager().isPasted());
        assertEquals(server.primaryWorld().getUID().toString(), yaml("config.yml").getString("main-island.pasted-world-uid"));
        assertEquals(plugin.getMainIslandManager().getCenter().getBlockY(), server.primaryWorld().getSpawnLocation().getBlockY());
        clickAction(alice, "main_island_paste", false);
        assertTrue(saw("[Alice] chat: Hauptinsel ist bereits eingef"));
        standin.Out.clear();
        clickAction(alice, "main_island_force_paste", false);
        assertTrue(saw("[Alice] chat: Hauptinsel wurde erfolgreich eingef"));
    }

    // M2
    @Test
    void customIslandFileReplacesThePlaceholder() throws Exception {
        StandInPlayer alice = islandMenu();
        // A cube schematic written to the island file replaces the placeholder. main-island.source
        // records the file name, and the four block checks match the cube layout at offsets from
        // the centre.
        CubeTest.cube(new File(plugin.getWorldDataFolder(), "schematics/BadwarsMain_Insel.schem"));
        clickAction(alice, "main_island_paste", false);
        assertTrue(saw("[Alice] chat: Hauptinsel wurde erfolgreich eingef"));
        assertEquals("BadwarsMain_Insel.schem", yaml("config.yml").getString("main-island.source"));
        Location center = plugin.getMainIslandManager().getCenter();
        assertEquals(Material.OAK_PLANKS, at(center, 0, 0, 0));
        assertEquals(Material.STONE_BRICKS, at(center, 2, 1, -2));
        assertEquals(Material.RED_BED, at(center, -1, 1, -1));
        assertEquals(Material.RED_CARPET, at(center, 1, 1, 1));
    }

    // M2
    @Test
    void pasteWithoutWorldEditReportsItMissing() {
        islandMenu();
        // After a restart with start(false), the paste reports that WorldEdit is missing and
        // nothing is pasted. The menu has to be walked again in the new server.
        server.stop();
        start(false);
        StandInPlayer alice = join("Alice", true);
        server.command(alice, "cc");
        clickAction(alice, "status", false);
        clickAction(alice, "main_island", false);
        clickAction(alice, "main_island_paste", false);
        assertTrue(saw("[Alice] chat: WorldEdit fehlt."));
        assertFalse(plugin.getMainIslandManager().isPasted());
    }

    // M3
    @Test
    void finaleGivesATeamTheSpawnOnItsColouredCarpet() {
        StandInPlayer alice = islandMenu();
        // Bob is put in team_2 without joining, so there are two teams but only one carpet.
        plugin.getTeamManager().addRegisteredPlayerToTeam("Bob", java.util.UUID.randomUUID(), "team_2");
        clickAction(alice, "main_island_paste", false);
        Location center = plugin.getMainIslandManager().getCenter();
        // The red carpet at offset (176, 1, 53) becomes team_1's spawn one block above it, at the
        // block centre x+176.5, z+53.5. It is saved in teams.yml as a semicolon-separated location
        // with the world name first. team_2 finds no carpet, which gives the 1/2 warning.
        server.primaryWorld().getBlockAt(center.getBlockX() + 176, center.getBlockY() + 1, center.getBlockZ() + 53).setType(Material.RED_CARPET, false);
        console("cc phase 4");
        ticks(2);
        Location spawn = plugin.getTeamManager().getTeam("team_1").getFinalSpawn();
        assertEquals(center.getBlockX() + 176, spawn.getBlockX());
        assertEquals(center.getBlockY() + 2, spawn.getBlockY());
        assertEquals(center.getBlockZ() + 53, spawn.getBlockZ());
        assertEquals("world;" + (center.getBlockX() + 176.5) + ";" + (center.getBlockY() + 2.0) + ";" + (center.getBlockZ() + 53.5) + ";106.75896;0.0",
                yaml("teams.yml").getString("teams.team_1.final-spawn"));
        assertTrue(saw("Nur 1/2 Finale-Spawns konnten sicher bestimmt werden."));
    }
}
