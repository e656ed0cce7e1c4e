/*
 * Tests team cubes: writing a small Sponge v2 schematic, assigning files to teams through the
 * setup wizard or TeamManager, pasting them from the admin menu, building previews, confining
 * inspection, listing the folder and holding chunk tickets. prepare writes Base1/Base2.schem,
 * registers two teams and sets a four-phase schedule. cubesMenu then completes setup and opens the
 * cubes menu, and pasted also clicks paste. Block checks go through at, which reads block types at
 * offsets from a team's cube centre.
 */
package de.branevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class CubeTest extends PluginHarness {

    /** A 5x3x5 Sponge v2 cube centred on the paste point: plank floor, brick walls, a red bed and a red carpet. */
    static void cube(File file) throws Exception {
        // Palette entries are referred to by index 0–4 in the data bytes below.
        String[] palette = {"minecraft:air", "minecraft:oak_planks", "minecraft:stone_bricks",
                "minecraft:red_bed[facing=north,part=foot]", "minecraft:red_carpet"};
        // The 75 entries cover 5 × 3 × 5 blocks, indexed x + z·5 + y·25, so x changes fastest and
        // y slowest.
        byte[] data = new byte[75];
        for (int y = 0; y < 3; y++) {
            for (int z = 0; z < 5; z++) {
                for (int x = 0; x < 5; x++) {
                    // y = 0 is planks (1). Above that, any x or z of 0 or 4 is brick wall (2).
                    // Local (1,1,1) is the bed (3), local (3,1,3) is the carpet (4), and the rest
                    // is air. For example, x=2, z=0, y=2 gives 2.
                    data[x + z * 5 + y * 25] = (byte) (y == 0 ? 1 : x % 4 == 0 || z % 4 == 0 ? 2
                            : y == 1 && x == 1 && z == 1 ? 3 : y == 1 && x == 3 && z == 3 ? 4 : 0);
                }
            }
        }
        // The offset {-2, 0, -2} places local x and z 0..4 at -2..2 around the paste point, with y
        // starting at its level. That is why the tests find the bed at (-1,1,-1) and the carpet at
        // (1,1,1).
        writeSchematic(file, 5, 3, 5, new int[] {-2, 0, -2}, data, palette);
    }

    /** Two teams (the admin and one more pool player), the files Base1/Base2.schem and a valid schedule. */
    static void prepare(BraneVanPlugin plugin, boolean assign, StandInPlayer admin) throws Exception {
        String[] phases = {"lobby", "protection", "main", "finale"};
        // The loop runs four times, once per phase. Only the first two passes write a schematic
        // and register a player: the admin goes into team_1 and "Member", with a random UUID, into
        // team_2.
        for (int i = 0; i < 4; i++) {
            if (i < 2) {
                cube(new File(plugin.getWorldDataFolder(), "schematics/Base" + (i + 1) + ".schem"));
                plugin.getTeamManager().addRegisteredPlayerToTeam(i == 0 ? admin.getName() : "Member",
                        i == 0 ? admin.getUniqueId() : UUID.randomUUID(), "team_" + (i + 1));
            }
            plugin.getConfig().set("setup.schedule-configured." + phases[i], true);
            // Phases are scheduled 1h to 4h from now in order, and each is marked as configured.
            plugin.getPhaseManager().setScheduleValue("event.schedule." + phases[i], "in " + (i + 1) + "h");
        }
        // The refresh comes after the files are written, so the manager knows Base1/Base2.schem
        // before setSchematic names them.
        plugin.getSchematicManager().forceRefresh();
        // With assign false, no file is set here, leaving assignment to the wizard or to nothing.
        for (int i = 1; assign && i <= 2; i++) {
            plugin.getTeamManager().setSchematic("team_" + i, "Base" + i + ".schem");
        }
    }

    private StandInPlayer cubesMenu(boolean assign) throws Exception {
        ticks(1);
        StandInPlayer alice = join("Alice", true);
        prepare(plugin, assign, alice);
        // Setup is completed so that "cc" opens the main menu with its cubes button.
        plugin.getSetupWizardManager().completeAfterGeneration(true, "Test");
        server.command(alice, "cc");
        clickAction(alice, "cubes", false);
        return alice;
    }

    private StandInPlayer pasted() throws Exception {
        StandInPlayer alice = cubesMenu(true);
        clickAction(alice, "cubes_paste", false);
        return alice;
    }

    private Material at(Location center, int x, int y, int z) {
        return server.primaryWorld().getBlockAt(center.getBlockX() + x, center.getBlockY() + y, center.getBlockZ() + z).getType();
    }

    // C1
    @Test
    void schematicFileIsListedAssignedInTheWizardAndPastedByTheCubeButton() throws Exception {
        ticks(1);
        StandInPlayer alice = join("Alice", true);
        prepare(plugin, false, alice);
        server.command(alice, "cc");
        // slotOf returns a negative value while the team button is not shown, so wizard_next is
        // clicked until that page is reached.
        while (slotOf(alice, "wizard_cube_team:team_1") < 0) {
            clickAction(alice, "wizard_next", false);
        }
        for (int i = 1; i <= 2; i++) {
            clickAction(alice, "wizard_cube_team:team_" + i, false);
            // The file name travels inside the action as URL-safe Base64 without padding.
            clickAction(alice, "wizard_cube_assign:team_" + i + ":" + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(("Base" + i + ".schem").getBytes(StandardCharsets.UTF_8)), false);
            clickAction(alice, "wizard_cube_back_teams", false);
        }
        assertEquals("Base1.schem", yaml("teams.yml").getString("teams.team_1.schematic"));
        plugin.getSetupWizardManager().completeAfterGeneration(true, "Test");
        server.command(alice, "cc");
        clickAction(alice, "cubes", false);
        clickAction(alice, "cubes_paste", false);
        assertTrue(saw("[Alice] chat: Team-Schematic-Paste: 2/2 eingefügt."));
        assertTrue(saw("Alle zugewiesenen Team-Schematics wurden erfolgreich eingefügt."));
        // Both team ids land in cubes.pasted-team-ids after the 2/2 paste.
        assertEquals(2, yaml("config.yml").getStringList("cubes.pasted-team-ids").size());
        Location center = plugin.getTeamManager().getTeam("team_1").getCubeCenter();
        // These offsets check the cube layout: (0,0,0) is floor, (-2,1,0) and (2,2,2) are wall,
        // (0,2,0) is inside air.
        assertEquals(Material.OAK_PLANKS, at(center, 0, 0, 0));
        assertEquals(Material.STONE_BRICKS, at(center, -2, 1, 0));
        assertEquals(Material.STONE_BRICKS, at(center, 2, 2, 2));
        assertEquals(Material.RED_BED, at(center, -1, 1, -1));
        assertEquals(Material.RED_CARPET, at(center, 1, 1, 1));
        assertEquals(Material.AIR, at(center, 0, 2, 0));
    }

    // C2
    @Test
    void previewBuildsAFrameAndGoldBlockAtEveryCubeCentre() throws Exception {
        StandInPlayer alice = pasted();
        clickAction(alice, "cubes_inspect", false);
        clickAction(alice, "cubes_preview", false);
        assertTrue(saw("[Alice] chat: Vorschau-Cubes gebaut: 2"));
        Location center = plugin.getTeamManager().getTeam("team_2").getCubeCenter();
        // After preview, the gold block sits one above the centre, obsidian at (20,0,20) and glass
        // at (0,0,5) relative to team_2's centre.
        assertEquals(Material.GOLD_BLOCK, at(center, 0, 1, 0));
        assertEquals(Material.OBSIDIAN, at(center, 20, 0, 20));
        assertEquals(Material.GLASS, at(center, 0, 0, 5));
    }

    // C3
    @Test
    void inspectionConfinesASpectatorToTheCubeAndRestoresOnExit() throws Exception {
        StandInPlayer alice = pasted();
        Location before = alice.getLocation().clone();
        clickAction(alice, "cubes_inspect", false);
        clickAction(alice, "cube_inspect:team_1", false);
        assertTrue(saw("Cube-Kontrolle aktiviert."));
        assertEquals(GameMode.SPECTATOR, alice.getGameMode());
        Location center = plugin.getTeamManager().getTeam("team_1").getCubeCenter();
        // distanceSquared < 25 means within 5 blocks of the centre.
        assertTrue(alice.getLocation().distanceSquared(center) < 25);
        server.command(alice, "gamemode creative");
        assertTrue(saw("Dieser Befehl ist waehrend der Cube-Kontrolle gesperrt."));
        // The gamemode command is blocked and never reaches the server's "issued server command"
        // log.
        assertFalse(saw("issued server command: /gamemode"));
        // A move 60 blocks away is undone, and the player ends up back within 5 blocks.
        server.move(alice, center.clone().add(60, 0, 0));
        assertTrue(alice.getLocation().distanceSquared(center) < 25);
        // The menu is reopened before each action, first to switch to team_2 and then to exit.
        // After the exit, the player is back in survival within 1 block of the starting spot.
        for (String action : new String[] {"cube_inspect:team_2", "cube_inspect_exit"}) {
            server.command(alice, "cc");
            clickAction(alice, "cubes", false);
            clickAction(alice, "cubes_inspect", false);
            clickAction(alice, action, false);
        }
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        assertTrue(alice.getLocation().distanceSquared(before) < 1);
    }

    // C3
    @Test
    void inspectionIsRefusedOutsideSetupPhases() throws Exception {
        StandInPlayer alice = pasted();
        // Phase 3 lies outside the allowed phases, so the inspect click is refused and no
        // inspection state is kept.
        console("cc phase 3");
        server.command(alice, "cc");
        clickAction(alice, "cubes", false);
        clickAction(alice, "cubes_inspect", false);
        clickAction(alice, "cube_inspect:team_1", false);
        assertTrue(saw("Die Cube-Kontrolle ist nur in Setup, Lobby und Startschutz erlaubt."));
        assertFalse(plugin.getCubeInspectionManager().isInspecting(alice));
    }

    // C4
    @Test
    void schematicMenuListsTheFolderAndWorldEditStatus() throws Exception {
        StandInPlayer alice = cubesMenu(false);
        clickAction(alice, "schematics", false);
        // The menu has 54 slots and lists the two files in slots 10 and 11, in name order.
        assertTrue(saw("[Alice] menu: Schematics (54)"));
        assertTrue(saw("Gefunden: 2"));
        assertTrue(saw("slot 10: Base1.schem"));
        assertTrue(saw("slot 11: Base2.schem"));
        clickAction(alice, "cubes", false);
        assertTrue(slotOf(alice, "cubes_paste") >= 0);
    }

    // C5
    @Test
    void pastedBasesKeepTheirChunksLoaded() throws Exception {
        StandInPlayer alice = pasted();
        server.command(alice, "cc status");
        assertTrue(plugin.getCubeManager().getLoadedBaseChunkCount() > 0);
        // The status line must show the same count that the manager reports.
        assertTrue(saw("Base-Chunk-Tickets: " + plugin.getCubeManager().getLoadedBaseChunkCount()));
        Location center = plugin.getTeamManager().getTeam("team_1").getCubeCenter();
        // team_1's centre chunk holds a ticket owned by the plugin instance.
        assertTrue(((standin.StandInChunk) center.getChunk()).tickets().contains(plugin));
    }

    @Test
    void regeneratedPositionsNeedANewPaste() throws Exception {
        StandInPlayer alice = pasted();
        // A positive regeneration count resets the pasted count to 0, since old pastes no longer
        // match the new positions.
        assertTrue(plugin.getCubeManager().regenerateCubePositions(alice) > 0);
        assertEquals(0, plugin.getCubeManager().getPastedTeamCount());
    }

    // C1
    @Test
    void pasteReportsMissingFilesAndMissingWorldEdit() throws Exception {
        StandInPlayer alice = cubesMenu(true);
        // Deleting Base2 before paste gives 1 of 2 pasted, one missing file and team_2 not pasted.
        new File(plugin.getWorldDataFolder(), "schematics/Base2.schem").delete();
        clickAction(alice, "cubes_paste", false);
        assertTrue(saw("Team-Schematic-Paste: 1/2 eingefügt."));
        assertTrue(saw("Schematic-Datei fehlt: 1"));
        assertFalse(plugin.getCubeManager().isTeamCubePasted("team_2"));
        server.stop();
        // After the restart through start(false), the same clicks report WorldEdit as missing.
        start(false);
        alice = join("Alice", true);
        server.command(alice, "cc");
        clickAction(alice, "cubes", false);
        clickAction(alice, "cubes_paste", false);
        assertTrue(saw("WorldEdit fehlt oder ist nicht aktiviert."));
    }
}
