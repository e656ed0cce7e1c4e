/*
 * Drives the admin menus and the setup wizard as the op Alice and checks what each click saves to
 * config.yml, teams.yml and settings.toml. Tests reach a menu through teamsMenuAfterSetup, which
 * registers Bob and Carl and completes setup, or through wizardAt, which fills the earlier steps
 * and clicks next until the wanted step shows. clickAction finds items by their stored menu
 * action, so action strings such as "team_toggle:team_1:" plus a UUID must match what the menus
 * write. Assertions compare titles with colour codes stripped, collected output lines and the
 * saved YAML.
 */
package de.branevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.Out;
import standin.StandInPlayer;

class SetupTeamsTest extends PluginHarness {

    /**
     * Pool UUIDs set by pool(). They are random in each test, so action strings are built from
     * them at run time.
     */
    private UUID bob;
    private UUID carl;

    // S9
    @Test
    void assignMoveAndRemovePlayerInTeamAfterSetup() {
        StandInPlayer alice = teamsMenuAfterSetup();
        // Toggling Bob in team_1 adds him. Toggling him in team_2 then moves him, which leaves
        // team_1's list empty, and a second toggle in team_2 removes him.
        clickAction(alice, "team_detail:team_1", false);
        clickAction(alice, "team_toggle:team_1:" + bob, false);
        assertTrue(saw("Spieler wurde dem Team hinzugefuegt."));
        assertTrue(members("team_1").contains(bob.toString()));
        clickAction(alice, "teams", false);
        clickAction(alice, "team_detail:team_2", false);
        clickAction(alice, "team_toggle:team_2:" + bob, false);
        assertEquals("", members("team_1"));
        assertTrue(members("team_2").contains(bob.toString()));
        clickAction(alice, "team_toggle:team_2:" + bob, false);
        assertTrue(saw("Spieler wurde aus dem Team entfernt."));
        assertEquals("", members("team_2"));
    }

    // S10
    @Test
    void setTeamColourAfterSetup() {
        StandInPlayer alice = teamsMenuAfterSetup();
        // The colour menu is titled Farbe. Picking AQUA saves it under teams.team_1.color and goes
        // back to the team detail titled Team 1.
        clickAction(alice, "team_detail:team_1", false);
        clickAction(alice, "team_color_menu:team_1", false);
        assertEquals("Farbe", title(alice));
        clickAction(alice, "team_color:team_1:AQUA", false);
        assertTrue(saw("Teamfarbe und Strahlfarbe gesetzt."));
        assertEquals("AQUA", yaml("teams.yml").getString("teams.team_1.color"));
        assertEquals("Team 1", title(alice));
    }

    // S11
    @Test
    void chooseTeamBiomeInWizard() {
        // Step 4 offers the biome menu. Choosing DESERT saves cubes.team-biomes.team_1 and sets
        // cubes.auto-paste-done to false; it is read with a default of true, so a missing key
        // fails.
        StandInPlayer alice = wizardAt(4);
        clickAction(alice, "team_detail:team_1", false);
        clickAction(alice, "team_biome_menu:team_1", false);
        assertEquals("Biom wählen", title(alice));
        clickAction(alice, "team_biome:team_1:DESERT", false);
        assertTrue(saw("Base-Biom gesetzt: Wüste"));
        assertTrue(saw("Das seltenste Biom legt die faire Wegdistanz"));
        YamlConfiguration config = yaml("config.yml");
        assertEquals("DESERT", config.getString("cubes.team-biomes.team_1"));
        assertFalse(config.getBoolean("cubes.auto-paste-done", true));
    }

    // S12
    @Test
    void assignTeamBaseSchematicInCubeStep() throws IOException {
        StandInPlayer alice = wizardAt(5);
        // The file is written after the wizard opened, so wizard_refresh is needed before it is
        // listed. The file name travels Base64-encoded in the assign action.
        schem("base-a.schem");
        clickAction(alice, "wizard_refresh", false);
        clickAction(alice, "wizard_cube_team:team_1", false);
        clickAction(alice, "wizard_cube_assign:team_1:" + encoded("base-a.schem"), false);
        assertEquals("base-a.schem", yaml("teams.yml").getString("teams.team_1.schematic"));
        assertTrue(saw("slot 10: Ausgewählt: base-a.schem"));
        // wizard_cube_none clears the assignment and leaves no schematic key in teams.yml.
        clickAction(alice, "wizard_cube_none:team_1", false);
        assertNull(yaml("teams.yml").getString("teams.team_1.schematic"));
    }

    // S13
    @Test
    void tuneGenerationRulesInWizard() throws IOException {
        StandInPlayer alice = wizardAt(6);
        // One click on each control, with right clicks on max radius and depth. The expected
        // values are one step from the defaults, the radius must also reach settings.toml, and the
        // title shows the wizard stays on step 6.
        clickAction(alice, "wizard_adv_radius_click", false);
        clickAction(alice, "wizard_adv_max_radius_click", true);
        clickAction(alice, "wizard_adv_distance_click", false);
        clickAction(alice, "wizard_adv_depth_click", true);
        clickAction(alice, "wizard_adv_restart_delay_click", false);
        clickAction(alice, "wizard_adv_chunks_toggle", false);
        YamlConfiguration config = yaml("config.yml");
        assertEquals(1250, config.getInt("cubes.radius"));
        assertEquals(11500, config.getInt("cubes.maximum-search-radius"));
        assertEquals(300, config.getInt("cubes.min-distance-between-cubes"));
        assertEquals(30, config.getInt("cubes.underground-depth"));
        assertEquals(70, config.getInt("setup.generation.restart-script-offline-delay-seconds"));
        assertFalse(config.getBoolean("cubes.keep-base-chunks-loaded", true));
        assertTrue(Files.readString(dataFile("settings.toml").toPath()).contains("radius = 1250"));
        assertEquals("Grundeinrichtung 6/9", title(alice));
    }

    // S14
    @Test
    void setCombatAndDeathBanValuesInCombatMenu() {
        StandInPlayer alice = join("Alice", true);
        // Completing setup under the name "Test" lets /cc open the menu that holds the combat
        // entry.
        plugin.getSetupWizardManager().completeAfterGeneration(true, "Test");
        server.command(alice, "cc");
        clickAction(alice, "combat", false);
        clickAction(alice, "combat_tag_plus", false);
        clickAction(alice, "combat_logout_minus", false);
        clickAction(alice, "death_pvp_plus", false);
        clickAction(alice, "death_environment_minus", false);
        clickAction(alice, "combat_toggle_drop", false);
        YamlConfiguration config = yaml("config.yml");
        assertEquals(35, config.getInt("combat.tag-seconds"));
        assertEquals(23, config.getInt("combat.logout-ban-hours"));
        assertEquals(25, config.getInt("death-ban.player-kill-hours"));
        assertEquals(11, config.getInt("death-ban.environment-death-hours"));
        assertFalse(config.getBoolean("combat.logout-drops-inventory", true));
        assertEquals("Combat & Death-Ban", title(alice));
    }

    // S15
    @Test
    void setEventRulesInWizard() throws IOException {
        // One border click, then one click on each of five toggles. Each boolean is read with the
        // opposite default, so only a saved value passes.
        StandInPlayer alice = wizardAt(8);
        clickAction(alice, "wizard_adv_border_click", false);
        for (String toggle : List.of("victory", "day", "height", "crystal_pvp", "end_lock")) {
            clickAction(alice, "wizard_adv_" + toggle + "_toggle", false);
        }
        YamlConfiguration config = yaml("config.yml");
        assertEquals(1100, config.getInt("event.worldborder-size"));
        assertFalse(config.getBoolean("finale.team-win", true));
        assertFalse(config.getBoolean("finale.lock-daylight", true));
        assertFalse(config.getBoolean("main-island.place-near-max-height", true));
        assertTrue(config.getBoolean("event-rules.crystal-pvp-disabled", false));
        assertTrue(config.getBoolean("event-rules.end-locked", false));
        assertTrue(Files.readString(dataFile("settings.toml").toPath()).contains("worldborder-size = 1100"));
        assertEquals("Grundeinrichtung 8/9", title(alice));
    }

    // S16
    @Test
    void finishButtonStartsTheGeneratorOnceAndIsHiddenWhileATeamIsEmpty() {
        // The first generate click announces a five-second start and makes the generation manager
        // active; the second must only report that it is already running. Toggling Carl, who is in
        // team_2, empties that team, so after closing the menu the generate entry must be gone and
        // the empty team named.
        StandInPlayer alice = wizardAt(9);
        clickAction(alice, "wizard_generate", false);
        assertTrue(saw("[BROADCAST] Craft CUBE Clash: Die automatische Generierung startet in 5 Sekunden."));
        assertTrue(plugin.getSetupGenerationManager().isActive());
        clickAction(alice, "wizard_generate", false);
        assertTrue(saw("Die automatische Generierung läuft bereits."));
        plugin.getTeamManager().togglePlayerInTeam("team_2", carl);
        clickAction(alice, "wizard_close", false);
        assertEquals(-1, slotOf(alice, "wizard_generate"));
        assertTrue(saw("Team Team 2 ist leer."));
    }

    @Test
    void teamToggleRefusesFullTeamAndPlayerLeftThePool() {
        StandInPlayer alice = teamsMenuAfterSetup();
        clickAction(alice, "team_detail:team_1", false);
        // With Bob already in team_1, adding Carl is refused as full and Bob stays listed first.
        // Once Carl is removed from the pool, toggling him reports that the player is not found.
        clickAction(alice, "team_toggle:team_1:" + bob, false);
        clickAction(alice, "team_toggle:team_1:" + carl, false);
        assertTrue(saw("Dieses Team ist voll."));
        assertEquals(bob.toString(), members("team_1").split(" ")[0]);
        plugin.getTeamManager().removeRegisteredPlayer(carl);
        clickAction(alice, "team_toggle:team_1:" + carl, false);
        assertTrue(saw("Spieler nicht gefunden."));
    }

    @Test
    void biomeIsLockedOnceTheSetupIsCompleted() {
        StandInPlayer alice = wizardAt(4);
        clickAction(alice, "team_detail:team_1", false);
        clickAction(alice, "team_biome_menu:team_1", false);
        // Setup completes while the biome menu is still open. The next click must be refused, the
        // biome stays ANY, and the team detail no longer offers the biome menu.
        plugin.getSetupWizardManager().completeAfterGeneration(true, "Test");
        clickAction(alice, "team_biome:team_1:DESERT", false);
        assertTrue(saw("Biome sind nach der Grundeinrichtung gesperrt."));
        assertEquals("ANY", plugin.getCubeManager().getTeamBiome("team_1"));
        clickAction(alice, "team_detail:team_1", false);
        assertEquals(-1, slotOf(alice, "team_biome_menu:team_1"));
    }

    @Test
    void cubeStepHidesReservedAndTakenSchematicsAndRefusesMissingOnes() throws IOException {
        StandInPlayer alice = wizardAt(5);
        schem("base-a.schem");
        // The reserved name BadwarsMain_Insel.schem is written next to a normal file. While team_1
        // has no schematic, wizard_next stays on step 5. The reserved file is never offered, and
        // once team_1 takes base-a.schem, team_2 sees it as taken with no assign entry.
        schem("BadwarsMain_Insel.schem");
        clickAction(alice, "wizard_refresh", false);
        clickAction(alice, "wizard_next", false);
        assertTrue(saw("Team Team 1 hat keine Schematic."));
        assertEquals("Grundeinrichtung 5/9", title(alice));
        clickAction(alice, "wizard_cube_team:team_1", false);
        assertEquals(-1, slotOf(alice, "wizard_cube_assign:team_1:" + encoded("BadwarsMain_Insel.schem")));
        clickAction(alice, "wizard_cube_assign:team_1:" + encoded("base-a.schem"), false);
        clickAction(alice, "wizard_cube_back_teams", false);
        clickAction(alice, "wizard_cube_team:team_2", false);
        assertEquals(-1, slotOf(alice, "wizard_cube_assign:team_2:" + encoded("base-a.schem")));
        assertTrue(saw("slot 10: Belegt: base-a.schem"));
    }

    @Test
    void generationStepClampsRadiusAndRefusesItBelowTheMinimum() {
        StandInPlayer alice = wizardAt(6);
        // Five right clicks on the radius must stop at 100, and wizard_next then refuses it as too
        // small. After setup completes, another click is refused and the radius stays 100.
        for (int i = 0; i < 5; i++) {
            clickAction(alice, "wizard_adv_radius_click", true);
        }
        assertEquals(100, plugin.getCubeManager().getSpawnRadius());
        clickAction(alice, "wizard_next", false);
        assertTrue(saw("Der Cube-Suchradius ist zu klein."));
        assertEquals("Grundeinrichtung 6/9", title(alice));
        plugin.getSetupWizardManager().completeAfterGeneration(true, "Test");
        clickAction(alice, "wizard_adv_radius_click", false);
        assertTrue(saw("Die globalen Generationsregeln sind nach der Grundeinrichtung gesperrt."));
        assertEquals(100, plugin.getCubeManager().getSpawnRadius());
    }

    @Test
    void combatMenuKeepsValuesWithinTheirBounds() {
        StandInPlayer alice = join("Alice", true);
        plugin.getSetupWizardManager().completeAfterGeneration(true, "Test");
        // The values start at 300 tag seconds and 1 ban hour and must not move on plus and minus.
        // The check reads config.yml, so each click must also have saved.
        plugin.getConfig().set("combat.tag-seconds", 300);
        plugin.getConfig().set("combat.logout-ban-hours", 1);
        server.command(alice, "cc");
        clickAction(alice, "combat", false);
        clickAction(alice, "combat_tag_plus", false);
        clickAction(alice, "combat_logout_minus", false);
        YamlConfiguration config = yaml("config.yml");
        assertEquals(300, config.getInt("combat.tag-seconds"));
        assertEquals(1, config.getInt("combat.logout-ban-hours"));
    }

    @Test
    void wizardCombatStepKeepsTheCombatMenuBounds() {
        StandInPlayer alice = wizardAt(7);
        // Starting from 10 seconds and 2 hours, two minus clicks on each must end at 5 and 1 and
        // go no lower.
        plugin.getConfig().set("combat.tag-seconds", 10);
        plugin.getConfig().set("combat.logout-ban-hours", 2);
        for (int i = 0; i < 2; i++) {
            clickAction(alice, "wizard_combat_tag_minus", false);
            clickAction(alice, "wizard_combat_logout_minus", false);
        }
        YamlConfiguration config = yaml("config.yml");
        assertEquals(5, config.getInt("combat.tag-seconds"));
        assertEquals(1, config.getInt("combat.logout-ban-hours"));
    }

    /**
     * Bob and Carl are in the pool but in no team, so toggles start from empty teams.
     */
    private StandInPlayer teamsMenuAfterSetup() {
        StandInPlayer alice = join("Alice", true);
        pool();
        plugin.getSetupWizardManager().completeAfterGeneration(true, "Test");
        server.command(alice, "cc");
        clickAction(alice, "teams", false);
        return alice;
    }

    private void pool() {
        // Each call sets both fields again with fresh random UUIDs.
        bob = plugin.getTeamManager().addRegisteredPlayer("Bob", UUID.randomUUID()).getUuid();
        carl = plugin.getTeamManager().addRegisteredPlayer("Carl", UUID.randomUUID()).getUuid();
    }

    /** Arranges every earlier step (schedule, pool, teams, schematics) and walks the wizard to this step. */
    private StandInPlayer wizardAt(int step) {
        // Each schedule key is marked configured and given a value from "in 1h" to "in 4h", then
        // Bob joins team_1 and Carl team_2. Schematics are set only for steps after 5, the cube
        // step, where a missing schematic holds back wizard_next. step - 1 next clicks reach the
        // step, and Out.clear makes saw see only what the test itself causes.
        StandInPlayer alice = join("Alice", true);
        String[] keys = {"lobby", "protection", "main", "finale"};
        for (int i = 0; i < keys.length; i++) {
            plugin.getConfig().set("setup.schedule-configured." + keys[i], true);
            plugin.getPhaseManager().setScheduleValue("event.schedule." + keys[i], "in " + (i + 1) + "h");
        }
        pool();
        plugin.getTeamManager().togglePlayerInTeam("team_1", bob);
        plugin.getTeamManager().togglePlayerInTeam("team_2", carl);
        if (step > 5) {
            plugin.getTeamManager().setSchematic("team_1", "a.schem");
            plugin.getTeamManager().setSchematic("team_2", "b.schem");
        }
        server.command(alice, "cc");
        for (int i = 1; i < step; i++) {
            clickAction(alice, "wizard_next", false);
        }
        assertEquals("Grundeinrichtung " + step + "/9", title(alice));
        Out.clear();
        return alice;
    }

    private void schem(String name) throws IOException {
        // A one-block stone schematic in the plug-in's schematic folder, which is enough for it to
        // be listed.
        writeSchematic(new File(plugin.getSchematicManager().getSchematicsFolder(), name), 1, 1, 1, new int[3], new byte[1],
                "minecraft:stone");
    }

    private String encoded(String name) {
        // URL-safe Base64 without padding, the form the cube-assign actions use for file names.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8));
    }

    private String members(String team) {
        // Members are joined with commas, and an empty list gives the empty string that the tests
        // compare against.
        return String.join(",", yaml("teams.yml").getStringList("teams." + team + ".members"));
    }

    private String title(Player player) {
        // Removes each section sign together with the character after it, so colour codes do not
        // affect title checks.
        return player.getOpenInventory().getTitle().replaceAll("§.", "");
    }
}
