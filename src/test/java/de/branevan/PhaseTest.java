/*
 * Covers the event phase machine: phase commands and menu buttons, schedule-driven advances read
 * from settings.toml, manual and stopped modes, lobby and finale centres, status output, reload,
 * world border repair, and the reset of a phase left active by an unfinished setup. Times are
 * built relative to now in the yyyy-MM-dd HH:mm form found in the config. completedSetup edits
 * settings.toml while the server is stopped and then starts it again, so the phase manager
 * evaluates the schedule during startup.
 */
package de.branevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import de.branevan.phase.EventPhase;
import standin.StandInPlayer;

class PhaseTest extends PluginHarness {

    /**
     * Negative minutes give past times, so in(-20) is already due and in(60) lies an hour ahead.
     */
    private static String in(long minutes) {
        return LocalDateTime.now().plusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    private EventPhase phase() {
        return plugin.getPhaseManager().getCurrentPhase();
    }

    private StandInPlayer teamMember(String name) {
        StandInPlayer player = join(name, true);
        // Puts the player in whichever team the team collection iterates first.
        plugin.getTeamManager().addRegisteredPlayerToTeam(player, plugin.getTeamManager().getTeams().iterator().next().getId());
        return player;
    }

    /**
     * Multiline mode makes ^ and $ match each line, and only the first line starting with "key = "
     * is replaced. A missing key leaves the text unchanged. The value is inserted raw, so callers
     * add the quotes for strings.
     */
    private String toml(String text, String key, String value) {
        return text.replaceFirst("(?m)^" + key + " = .*$", key + " = " + value);
    }

    /**
     * Admin joins and enters a team before the stop. Async work is drained after the stop so
     * nothing is still running when the files are edited. An empty string clears a phase time. The
     * wizard's completed flag is set in the file, so the next start treats setup as finished.
     */
    private StandInPlayer completedSetup(String lobby, String protection, String main, String finale) throws IOException {
        teamMember("Admin");
        server.stop();
        server.getScheduler().awaitAsync();
        String text = Files.readString(dataFile("settings.toml").toPath());
        text = toml(toml(toml(toml(text, "lobby", '"' + lobby + '"'), "protection", '"' + protection + '"'), "main", '"' + main + '"'), "finale", '"' + finale + '"');
        Files.writeString(dataFile("settings.toml").toPath(), text);
        YamlConfiguration wizard = yaml("setup-wizard.yml");
        wizard.set("completed", true);
        wizard.save(dataFile("setup-wizard.yml"));
        start(true);
        return join("Admin", true);
    }

    // P1
    @Test
    void phaseCommandsSwitchPhasesAndStop() {
        StandInPlayer alice = teamMember("Alice");
        // The lobby centre must be set before phase 2, which otherwise launches nobody (see
        // GliderLobbyTest).
        server.command(alice, "cc setlobby");
        server.command(alice, "cc start");
        assertEquals(EventPhase.LOBBY, phase());
        server.command(alice, "cc phase 2");
        assertEquals(EventPhase.PROTECTION, phase());
        // Phase 2 puts Alice within 3 blocks (distance squared 9) of the spot one above the lobby
        // centre and equips the elytra.
        assertTrue(alice.getLocation().distanceSquared(plugin.getPhaseManager().getLobbyCenter().add(0, 1, 0)) <= 9);
        assertEquals(Material.ELYTRA, alice.getInventory().getChestplate().getType());
        assertTrue(saw("[BROADCAST] Craft CUBE Clash: Startschutz"));
        server.command(alice, "cc phase 3");
        assertEquals(EventPhase.MAIN, phase());
        server.command(alice, "cc phase 4");
        assertEquals(EventPhase.FINALE, phase());
        // Stop returns the phase to SETUP, sets the stopped flag and persists SETUP in state.yml.
        server.command(alice, "cc stop");
        assertEquals(EventPhase.SETUP, phase());
        assertTrue(plugin.getPhaseManager().isEventStopped());
        assertEquals("SETUP", yaml("state.yml").getString("phase.current", ""));
    }

    // P1
    @Test
    void eventplanMenuButtonsStartAndStopPhases() throws IOException {
        // With all times empty there is no schedule, so only the buttons change the phase, and the
        // Eventplan menu stays open after phase_main.
        StandInPlayer admin = completedSetup("", "", "", "");
        server.command(admin, "cc");
        clickAction(admin, "zeiten", false);
        clickAction(admin, "phase_main", false);
        assertEquals(EventPhase.MAIN, phase());
        assertTrue(admin.getOpenInventory().getTitle().contains("Eventplan"));
        clickAction(admin, "phase_stop", false);
        assertEquals(EventPhase.SETUP, phase());
        assertTrue(plugin.getPhaseManager().isEventStopped());
    }

    @Test
    void phaseCommandRefusesBadInputAndNonAdmins() {
        StandInPlayer alice = join("Alice", true);
        server.command(alice, "cc phase");
        assertTrue(saw("Nutzung: /cc phase <1|2|3|4>"));
        server.command(alice, "cc phase 5");
        assertTrue(saw("[Alice] chat: Unbekannte Phase."));
        server.command(alice, "cc start");
        // Bob joins with the false flag and is refused stop, so the event stays in LOBBY.
        StandInPlayer bob = join("Bob", false);
        server.command(bob, "cc stop");
        assertTrue(saw("[Bob] chat: Dafür hast du keine Rechte."));
        assertEquals(EventPhase.LOBBY, phase());
    }

    // P2
    @Test
    void startCatchesUpToTheLatestDuePhaseOnly() throws IOException {
        // Lobby is 20 minutes and protection 10 minutes overdue. Startup jumps straight to
        // PROTECTION and never announces a switch to the lobby. Moving main one minute into the
        // past is picked up within the next 20 ticks.
        completedSetup(in(-20), in(-10), in(60), in(120));
        assertEquals(EventPhase.PROTECTION, phase());
        assertTrue(saw("Phase gewechselt: Setup -> Startschutz"));
        assertFalse(saw("-> Lobby"));
        plugin.getPhaseManager().setScheduleValue("event.schedule.main", in(-1));
        ticks(20);
        assertEquals(EventPhase.MAIN, phase());
    }

    // P2
    @Test
    void relativeTimesWaitForTheRelease() throws IOException {
        // Relative entries such as "in 1d" do nothing until activateRelativeScheduleAfterRelease
        // turns them into dates. Lobby is then due at once, and protection lands 24*60 minutes
        // ahead. Only the date part is compared, so a minute passing between the two calls cannot
        // fail it.
        completedSetup("in 0m", "in 1d", "in 2d", "in 3d");
        ticks(20);
        assertEquals(EventPhase.SETUP, phase());
        plugin.getPhaseManager().activateRelativeScheduleAfterRelease();
        ticks(20);
        assertEquals(EventPhase.LOBBY, phase());
        assertEquals(in(24 * 60).substring(0, 10), plugin.getConfig().getString("event.schedule.protection", "").substring(0, 10));
    }

    @Test
    void stoppedOrPausedEventDoesNotAdvance() throws IOException {
        // By the times the event should be in protection, so starting LOBBY by hand contradicts
        // the schedule. The manager switches to manual mode and warns instead of advancing. After
        // stop and a restart the stopped flag still holds the phase at SETUP.
        StandInPlayer admin = completedSetup(in(-20), in(-10), in(60), "");
        server.command(admin, "cc start");
        ticks(20);
        assertEquals(EventPhase.LOBBY, phase());
        assertTrue(plugin.getPhaseManager().isManualMode());
        assertTrue(saw("Der Zeitplan passt nicht zur gestarteten Phase."));
        server.command(admin, "cc stop");
        restart();
        ticks(20);
        assertEquals(EventPhase.SETUP, phase());
        assertTrue(plugin.getPhaseManager().isEventStopped());
    }

    @Test
    void missingNextTimePausesTheClock() throws IOException {
        // Lobby is due but the protection time is empty, so the clock stops in LOBBY in manual
        // mode and reports the missing time.
        completedSetup(in(-10), "", in(60), in(120));
        ticks(20);
        assertEquals(EventPhase.LOBBY, phase());
        assertTrue(plugin.getPhaseManager().isManualMode());
        assertTrue(saw("Zeitplanfehler: Die Zeit fuer die Phase nach Lobbyphase fehlt"));
    }

    // P3
    @Test
    void setLobbyAndFinalCentreFromThePlayerPosition() {
        StandInPlayer alice = join("Alice", true);
        // Both centres are stored as world;x;y;z strings followed by more fields, taken from
        // Alice's position (40, 90, -25). The console is refused because the commands need a
        // player.
        alice.teleport(new Location(alice.getWorld(), 40, 90, -25));
        server.command(alice, "cc setlobby");
        server.command(alice, "cc setfinalcenter");
        assertEquals(40, plugin.getPhaseManager().getLobbyCenter().getBlockX());
        assertTrue(plugin.getConfig().getString("lobby.center", "").startsWith("world;40.0;90.0;-25.0;"));
        assertTrue(plugin.getConfig().getString("finale.center", "").startsWith("world;40.0;90.0;-25.0;"));
        assertTrue(saw("[Alice] chat: Finale-Mitte gesetzt."));
        console("cc setlobby");
        assertTrue(saw("Nur als Spieler"));
    }

    // P4
    @Test
    void statusShowsPhaseTeamsAndBans() {
        StandInPlayer alice = join("Alice", true);
        server.command(alice, "cc phase 3");
        // Bob killed by Alice in phase 3 gives one event ban in the status output.
        server.die(join("Bob", true), alice);
        server.command(alice, "cc status");
        assertTrue(saw("Phase: Hauptphase"));
        assertTrue(saw("Teams: 2/2"));
        assertTrue(saw("Event-Bans: 1"));
    }

    // P5
    @Test
    void reloadAppliesSettingsTomlEdits() throws IOException {
        StandInPlayer admin = completedSetup(in(60), in(120), in(180), in(240));
        assertEquals(EventPhase.SETUP, phase());
        String text = Files.readString(dataFile("settings.toml").toPath());
        // The toml key tag-seconds ends up as combat.tag-seconds in the config. Reload applies it,
        // and it also moves the now overdue lobby time into LOBBY at once.
        Files.writeString(dataFile("settings.toml").toPath(), toml(toml(text, "lobby", '"' + in(-1) + '"'), "tag-seconds", "45"));
        server.command(admin, "cc reload");
        assertTrue(saw("und settings.toml wurden neu geladen."));
        assertEquals(45, plugin.getConfig().getInt("combat.tag-seconds"));
        assertEquals(EventPhase.LOBBY, phase());
    }

    // P6
    @Test
    void statusMenuRepairsTheWorldBorder() throws IOException {
        StandInPlayer admin = completedSetup("", "", "", "");
        server.command(admin, "cc phase 2");
        // The expected phase 2 size comes from the manager itself. The repair button restores it
        // after the border is shrunk to 10, and phase 3 then sets the fixed size asserted below.
        double size = plugin.getPhaseManager().getEffectiveEventWorldBorderSize();
        assertEquals(size, server.primaryWorld().getWorldBorder().getSize());
        server.primaryWorld().getWorldBorder().setSize(10);
        server.command(admin, "cc");
        clickAction(admin, "status", false);
        clickAction(admin, "worldborder_repair", false);
        assertEquals(size, server.primaryWorld().getWorldBorder().getSize());
        assertTrue(saw("Worldborder wurde passend zur aktuellen Phase neu gesetzt."));
        server.command(admin, "cc phase 3");
        assertEquals(59999968.0, server.primaryWorld().getWorldBorder().getSize());
    }

    // P7
    @Test
    void startWithUnfinishedSetupResetsAnActivePhase() throws IOException {
        StandInPlayer alice = join("Alice", true);
        // Phase 3 is started while the wizard is incomplete. A main time 5 minutes ahead, written
        // while the server is stopped, is cleared on the next start from both the config and
        // settings.toml, and the phase falls back to SETUP.
        server.command(alice, "cc phase 3");
        server.stop();
        server.getScheduler().awaitAsync();
        Files.writeString(dataFile("settings.toml").toPath(), toml(Files.readString(dataFile("settings.toml").toPath()), "main", "\"" + in(5) + "\""));
        start(true);
        assertEquals(EventPhase.SETUP, phase());
        assertTrue(saw("Unvollstaendige Einrichtung mit aktiver Eventphase erkannt"));
        assertEquals("", plugin.getConfig().getString("event.schedule.main", ""));
        assertTrue(Files.readString(dataFile("settings.toml").toPath()).contains("main = \"\""));
    }
}
