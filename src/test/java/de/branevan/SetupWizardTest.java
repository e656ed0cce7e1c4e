package de.branevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.ProfileService;
import standin.StandInInventory;
import standin.StandInPlayer;

class SetupWizardTest extends PluginHarness {
    /**
     * Started only by wizardWithProfileService; stopProfiles stops it after every test with no
     * delay, and its null check covers the tests that never start one.
     */
    private HttpServer profiles;

    @AfterEach
    void stopProfiles() {
        if (profiles != null) profiles.stop(0);
    }

    // S2
    @Test
    void setupRestoresTheSavedStepAndResetStartsOver() throws IOException {
        StandInPlayer alice = join("Alice", true);
        server.command(alice, "cc setup");
        // Cube mode off (7 steps), then on to step 2 with a lobby time, so the restart must bring
        // back both the step and the settings.
        clickAction(alice, "wizard_toggle_cubes", false);
        clickAction(alice, "wizard_next", false);
        schedule(alice, "lobby", "in 30m");
        restart();
        alice = join("Alice", true);
        // Bob opens the wizard too, so the reset below can be checked against a second admin's
        // entry.
        StandInPlayer bob = join("Bob", true);
        server.command(bob, "cc setup");
        server.command(alice, "cc setup");
        // Step 2 of 7 shows that both the saved step and cube mode off survived the restart.
        assertEquals("Grundeinrichtung 2/7", title(alice));
        // Reset returns to step 1 and turns cube mode back on, which is why the total goes back to
        // 9.
        server.command(alice, "cc setup reset");
        assertEquals("Grundeinrichtung 1/9", title(alice));
        YamlConfiguration wizard = yaml("setup-wizard.yml");
        assertEquals(1, wizard.getInt("players." + alice.getUniqueId() + ".step"));
        assertFalse(wizard.contains("players." + bob.getUniqueId()));
        // The reset also reaches settings.toml: cube mode on, an empty lobby time and a lobby flag
        // of false, matching the event.schedule and setup.schedule-configured keys the other tests
        // read.
        String settings = Files.readString(dataFile("settings.toml").toPath());
        assertTrue(settings.contains("cubes-enabled = true"));
        assertTrue(settings.contains("lobby = \"\""));
        assertTrue(settings.contains("lobby = false"));
    }

    // S3
    @Test
    void nextValidatesAndBackReturnsWithTheStepSaved() {
        StandInPlayer alice = join("Alice", true);
        server.command(alice, "cc setup");
        // Step 1 passes when WorldEdit is present, and the new step is stored for the player right
        // away.
        clickAction(alice, "wizard_next", false);
        assertEquals("Grundeinrichtung 2/9", title(alice));
        assertEquals(2, yaml("setup-wizard.yml").getInt("players." + alice.getUniqueId() + ".step"));
        // Step 2 refuses next while no lobby start is set: the missing item is reported and the
        // title stays at 2/9.
        clickAction(alice, "wizard_next", false);
        assertTrue(saw("- Lobby-Start: Einrichtung erforderlich."));
        assertEquals("Grundeinrichtung 2/9", title(alice));
        // Back runs no validation and stores step 1 again.
        clickAction(alice, "wizard_back", false);
        assertEquals("Grundeinrichtung 1/9", title(alice));
        assertEquals(1, yaml("setup-wizard.yml").getInt("players." + alice.getUniqueId() + ".step"));
        // Clearing the output makes the next check see only lines caused by the close action.
        standin.Out.clear();
        clickAction(alice, "wizard_close", false);
        assertTrue(saw("[Alice] menu: Grundeinrichtung 1/9"));
    }

    // S3
    @Test
    void onlyTheCombatStepCanBeSkipped() throws IOException {
        // Seeded at step 7 with no team edits; the skip button sits in slot 45 there.
        StandInPlayer alice = wizardAt(7, teams -> { });
        assertEquals(45, slotOf(alice, "wizard_skip"));
        clickAction(alice, "wizard_skip", false);
        assertEquals("Grundeinrichtung 8/9", title(alice));
        // Skipped steps are kept as a root list in setup-wizard.yml, not under the player.
        assertEquals(List.of(7), yaml("setup-wizard.yml").getIntegerList("skipped-steps"));
        // slotOf gives -1 when no item carries the action, so step 8 has no skip button.
        assertEquals(-1, slotOf(alice, "wizard_skip"));
    }

    @Test
    void escapeFromTheWizardReopensIt() {
        StandInPlayer alice = join("Alice", true);
        server.command(alice, "cc setup");
        // Closing the menu without any wizard button stands in for pressing escape.
        server.closeMenu(alice);
        // The title is read only after two ticks, so a reopen scheduled for a later tick also
        // passes.
        ticks(2);
        assertEquals("Grundeinrichtung 1/9", title(alice));
    }

    // S4
    @Test
    void basicsToggleCubeModeAndRescanSchematics() throws IOException {
        StandInPlayer alice = join("Alice", true);
        server.command(alice, "cc setup");
        // Turning cube mode off cuts the step total to 7 and also switches off the locator bar and
        // the keeping of base chunks; the true defaults make a missing key fail these checks.
        clickAction(alice, "wizard_toggle_cubes", false);
        assertEquals("Grundeinrichtung 1/7", title(alice));
        assertFalse(plugin.getConfig().getBoolean("setup.features.cubes-enabled", true));
        assertFalse(plugin.getConfig().getBoolean("team-guidance.locator-bar-enabled", true));
        assertFalse(plugin.getConfig().getBoolean("cubes.keep-base-chunks-loaded", true));
        // Two empty .schem files at different depths below schematics plus one .txt file; after
        // the rescan, slot 15 must count exactly one team schematic.
        Files.createDirectories(dataFile("schematics/a/b/c").toPath());
        for (String name : new String[] {"a/b/base.schem", "a/b/c/deep.schem", "notes.txt"}) {
            Files.write(dataFile("schematics/" + name).toPath(), new byte[0]);
        }
        clickAction(alice, "wizard_refresh", false);
        assertTrue(itemName(alice, 15).endsWith("Team-Schematics: 1"));
        // Turning cube mode on again restores 9 steps and the locator bar; here the false default
        // makes a missing key fail.
        clickAction(alice, "wizard_toggle_cubes", false);
        assertEquals("Grundeinrichtung 1/9", title(alice));
        assertTrue(plugin.getConfig().getBoolean("team-guidance.locator-bar-enabled", false));
    }

    @Test
    void basicsStepNeedsWorldEdit() {
        // Restarted through start(false); slot 11 then reports WorldEdit missing, and next is
        // refused while the wizard stays on step 1.
        stop();
        start(false);
        StandInPlayer alice = join("Alice", true);
        server.command(alice, "cc setup");
        assertTrue(itemName(alice, 11).endsWith("WorldEdit fehlt"));
        clickAction(alice, "wizard_next", false);
        assertTrue(saw("WorldEdit wurde nicht erkannt."));
        assertEquals("Grundeinrichtung 1/9", title(alice));
    }

    // S5
    @Test
    void scheduleStepTakesFourTimesFromChat() {
        // Starts on step 2. The four phases are answered in order, mixing relative ("in 10m") and
        // absolute "yyyy-MM-dd HH:mm" times that lie far enough ahead.
        StandInPlayer alice = scheduleStep();
        schedule(alice, "lobby", "in 10m");
        schedule(alice, "protection", "in 20m");
        schedule(alice, "main", "2099-01-01 12:00");
        schedule(alice, "finale", "2099-01-02 12:00");
        assertTrue(saw("Hauptphase: 2099-01-01 12:00"));
        // A relative answer is stored as typed, not as a computed time, and each phase gets its
        // own configured flag.
        assertEquals("in 20m", plugin.getConfig().getString("event.schedule.protection"));
        assertTrue(plugin.getConfig().getBoolean("setup.schedule-configured.finale", false));
        // Chat input keeps the wizard on step 2; only once all four times are set does next reach
        // step 3.
        assertEquals("Grundeinrichtung 2/9", title(alice));
        clickAction(alice, "wizard_next", false);
        assertEquals("Grundeinrichtung 3/9", title(alice));
    }

    @Test
    void scheduleInputRefusesBadFormatPastTimesWrongOrderAndCancel() {
        StandInPlayer alice = scheduleStep();
        // An unparseable word gets the format hint; "jetzt" parses but is too close to now, so the
        // lobby stays unconfigured.
        schedule(alice, "lobby", "morgen");
        assertTrue(saw("Nutze z.B.: 2026-08-03 12:00"));
        schedule(alice, "lobby", "jetzt");
        assertTrue(saw("nicht ausreichend in der Zukunft"));
        assertFalse(plugin.getConfig().getBoolean("setup.schedule-configured.lobby", true));
        // Protection at 10 minutes comes before the lobby at 20, so it is refused for breaking the
        // phase order.
        schedule(alice, "lobby", "in 20m");
        schedule(alice, "protection", "in 10m");
        assertTrue(saw("muss nach dem vorherigen Schritt liegen"));
        assertFalse(plugin.getConfig().getBoolean("setup.schedule-configured.protection", true));
        // The cancel word ends the prompt without writing anything, so main keeps its empty
        // default.
        schedule(alice, "main", "abbrechen");
        assertTrue(saw("Eingabe abgebrochen."));
        assertEquals("", plugin.getConfig().getString("event.schedule.main"));
        assertEquals("Grundeinrichtung 2/9", title(alice));
    }

    // S6
    @Test
    void addsOnlineAndKnownPlayersToThePoolByName() throws IOException {
        StandInPlayer alice = wizardAt(3, teams -> { });
        // Bob stays online while Carol quits, so the two names cover an online player and one who
        // is only known.
        StandInPlayer bob = join("Bob", false);
        StandInPlayer carol = join("Carol", false);
        server.quit(carol);
        // Lowercase "bob" still resolves, and the pool stores the player's own spelling "Bob".
        addToPool(alice, "bob");
        addToPool(alice, "Carol");
        assertEquals("Bob", yaml("teams.yml").getString("players." + bob.getUniqueId() + ".name"));
        assertEquals("Carol", yaml("teams.yml").getString("players." + carol.getUniqueId() + ".name"));
        assertTrue(saw("Spieler in Spielerpool gelegt: Bob"));
        // Neither local match triggers the account check message.
        assertFalse(saw("Pruefe Minecraft-Account"));
        assertEquals("Grundeinrichtung 3/9", title(alice));
    }

    // S6
    @Test
    void addsPlayerFoundByTheProfileLookup() throws IOException {
        StandInPlayer alice = wizardWithProfileService();
        // Lowercase "notch" is resolved by the local profile service from profiles.txt, which
        // returns the name "Notch" and the id written there.
        addToPool(alice, "notch");
        // Waits for the async lookup, then allows two ticks for any follow-up work on the server
        // thread before teams.yml is read.
        server.getScheduler().awaitAsync();
        ticks(2);
        assertEquals("Notch", yaml("teams.yml").getString("players.069a79f4-44e9-4726-a5be-fca90e38aaf5.name"));
        assertEquals("Grundeinrichtung 3/9", title(alice));
    }

    @Test
    void refusesUnknownAndMalformedNames() throws IOException {
        StandInPlayer alice = wizardWithProfileService();
        // "Nobody" is not in profiles.txt, so the lookup fails and the wizard stays on step 3.
        addToPool(alice, "Nobody");
        server.getScheduler().awaitAsync();
        ticks(2);
        assertTrue(saw("nicht gefunden oder die Mojang-Pr"));
        assertEquals("Grundeinrichtung 3/9", title(alice));
        // The hyphen fails the local name check (3-16 characters), so no account check is
        // announced for it and no players section is created.
        addToPool(alice, "no-name");
        assertTrue(saw("Erlaubt sind 3-16 Zeichen"));
        assertFalse(lines().stream().anyMatch(line -> line.contains("Account") && line.contains("no-name")));
        assertNull(yaml("teams.yml").getConfigurationSection("players"));
    }

    // S7
    @Test
    void secondClickOnAHeadRemovesThePlayerFromPoolAndTeam() throws IOException {
        // Bob is seeded into the pool and as the only member of team_1.
        StandInPlayer alice = wizardAt(3, teams -> {
            register(teams, "Bob");
            teams.set("teams.team_1.members", List.of(id("Bob").toString()));
        });
        clickAction(alice, "wizard_pool_remove:" + id("Bob"), false);
        // The first click only arms the removal: slot 10 switches to a confirmation label.
        assertTrue(itemName(alice, 10).contains("Entfernen best"));
        // A second click on the same head removes Bob from the pool and from team_1.
        clickAction(alice, "wizard_pool_remove:" + id("Bob"), false);
        assertTrue(saw("Spieler entfernt: Bob"));
        assertFalse(yaml("teams.yml").contains("players." + id("Bob")));
        // getStringList would also give an empty list if the members key were gone.
        assertEquals(List.of(), yaml("teams.yml").getStringList("teams.team_1.members"));
        assertEquals("Grundeinrichtung 3/9", title(alice));
    }

    @Test
    void clickingAnotherHeadOnlyMovesThePendingRemoval() throws IOException {
        StandInPlayer alice = wizardAt(3, teams -> {
            register(teams, "Bob");
            register(teams, "Carol");
        });
        // Each click on a different head moves the pending removal, so the third click arms Bob
        // again instead of confirming it, and both entries stay.
        clickAction(alice, "wizard_pool_remove:" + id("Bob"), false);
        clickAction(alice, "wizard_pool_remove:" + id("Carol"), false);
        clickAction(alice, "wizard_pool_remove:" + id("Bob"), false);
        assertFalse(saw("Spieler entfernt"));
        assertEquals(2, yaml("teams.yml").getConfigurationSection("players").getKeys(false).size());
    }

    // S8
    @Test
    void teamStepCyclesTeamSizeAndTeamCount() throws IOException {
        StandInPlayer alice = wizardAt(4, teams -> { });
        // Three clicks reach size 4 and the fourth wraps to 1, which fits a cycle of 1, 2, 3, 4
        // starting at 1.
        for (int click = 0; click < 3; click++) clickAction(alice, "wizard_inline_team_size", false);
        assertEquals(4, yaml("teams.yml").getInt("settings.team-size"));
        clickAction(alice, "wizard_inline_team_size", false);
        assertEquals(1, yaml("teams.yml").getInt("settings.team-size"));
        // One click yields 3 teams: team_3 is created in teams.yml with the display name "Team 3",
        // teams.max-teams is set, and slot 47 shows the new count.
        clickAction(alice, "wizard_inline_max_teams", false);
        assertTrue(saw("Teamanzahl gesetzt auf: 3"));
        assertEquals("Team 3", yaml("teams.yml").getString("teams.team_3.display-name"));
        assertEquals(3, plugin.getConfig().getInt("teams.max-teams"));
        assertTrue(itemName(alice, 47).endsWith("Teamanzahl: 3"));
    }

    @Test
    void wrappingToTwoTeamsReleasesMembersAndBiomesOfDroppedTeams() throws IOException {
        StandInPlayer alice = wizardAt(4, teams -> register(teams, "Bob"));
        // Eight clicks reach the top of the team-count cycle, so the click after the reload wraps
        // back to two teams.
        for (int click = 0; click < 8; click++) clickAction(alice, "wizard_inline_max_teams", false);
        // Bob is put into team_3 and a biome for team_3 is appended to settings.toml by editing
        // the files directly; cc reload loads both, as the biome check shows.
        YamlConfiguration edited = yaml("teams.yml");
        edited.set("teams.team_3.members", List.of(id("Bob").toString()));
        edited.save(dataFile("teams.yml"));
        Files.writeString(dataFile("settings.toml").toPath(), "[cubes.team-biomes]\nteam_3 = \"PLAINS\"\n", StandardOpenOption.APPEND);
        server.command(alice, "cc reload");
        assertEquals("PLAINS", plugin.getConfig().getString("cubes.team-biomes.team_3"));
        // Dropping back to two teams removes team_3 and its biome, but Bob stays in the pool.
        clickAction(alice, "wizard_inline_max_teams", false);
        YamlConfiguration teams = yaml("teams.yml");
        assertEquals(List.of("team_1", "team_2"), List.copyOf(teams.getConfigurationSection("teams").getKeys(false)));
        assertEquals("Bob", teams.getString("players." + id("Bob") + ".name"));
        assertFalse(plugin.getConfig().contains("cubes.team-biomes.team_3"));
        // Next now fails validation because team 1 has no player and Bob has no team, so the
        // wizard stays on step 4.
        clickAction(alice, "wizard_next", false);
        assertTrue(saw("Team Team 1 hat noch keinen Spieler."));
        assertTrue(saw("Spieler Bob ist noch keinem Team zugewiesen."));
        assertEquals("Grundeinrichtung 4/9", title(alice));
    }

    /**
     * Stops the server, writes the root current-step key and applies teamsEdit to teams.yml, then
     * calls start(true) and opens the wizard for a joined Alice, who lands on the seeded step.
     */
    private StandInPlayer wizardAt(int step, Consumer<YamlConfiguration> teamsEdit) throws IOException {
        stop();
        YamlConfiguration wizard = yaml("setup-wizard.yml");
        wizard.set("current-step", step);
        wizard.save(dataFile("setup-wizard.yml"));
        YamlConfiguration teams = yaml("teams.yml");
        teamsEdit.accept(teams);
        teams.save(dataFile("teams.yml"));
        start(true);
        StandInPlayer alice = join("Alice", true);
        server.command(alice, "cc setup");
        return alice;
    }

    private void stop() {
        // Pending async tasks finish before the caller edits data files.
        server.stop();
        server.getScheduler().awaitAsync();
    }

    private StandInPlayer wizardWithProfileService() throws IOException {
        // profiles.txt holds one "name id" line for the local profile service; the port is read
        // back from the server's address because the service is started with 0.
        File file = folder.resolve("profiles.txt").toFile();
        Files.writeString(file.toPath(), "Notch 069a79f4-44e9-4726-a5be-fca90e38aaf5\n");
        profiles = ProfileService.start(file, 0);
        StandInPlayer alice = wizardAt(3, teams -> { });
        // settings.toml is edited after the wizard has started, so cc reload is what applies the
        // new lookup URL; the multiline pattern replaces the whole profile-lookup-url line.
        Path settings = dataFile("settings.toml").toPath();
        Files.writeString(settings, Files.readString(settings).replaceAll("(?m)^profile-lookup-url = .*$",
                "profile-lookup-url = \"http://127.0.0.1:" + profiles.getAddress().getPort() + "/users/profiles/minecraft\""));
        server.command(alice, "cc reload");
        return alice;
    }

    private StandInPlayer scheduleStep() {
        // Step 1 passes with WorldEdit present, so one next leaves Alice on the schedule step,
        // step 2.
        StandInPlayer alice = join("Alice", true);
        server.command(alice, "cc setup");
        clickAction(alice, "wizard_next", false);
        return alice;
    }

    private void schedule(Player admin, String phase, String answer) {
        // The click opens a chat prompt for that phase; each answer is followed by one tick before
        // the caller's checks run.
        clickAction(admin, "wizard_adv_time_" + phase, false);
        server.chat(admin, answer);
        ticks(1);
    }

    private void addToPool(Player admin, String name) {
        // Same prompt-then-chat pattern as schedule, here for the name to add.
        clickAction(admin, "wizard_pool_add", false);
        server.chat(admin, name);
        ticks(1);
    }

    private static void register(YamlConfiguration teams, String name) {
        // Writes only a pool entry with a name, without any team.
        teams.set("players." + id(name) + ".name", name);
    }

    private static UUID id(String name) {
        // nameUUIDFromBytes gives a type-3 id from the MD5 of the name's bytes in the default
        // charset, so the same name maps to the same id across restarts.
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    private String itemName(Player player, int slot) {
        // The regex drops each § together with the character after it, so "§aWorldEdit fehlt"
        // becomes "WorldEdit fehlt".
        return ((standin.StandInItemMeta) ((StandInInventory) openMenu(player)).getItem(slot).getItemMeta()).getDisplayName().replaceAll("§.", "");
    }

    private static String title(Player player) {
        return player.getOpenInventory().getTitle().replaceAll("§.", "");
    }
}
