/*
 * Tests player-facing displays: per-viewer locator armor stands, beacon cleanup from the status
 * menu, the server-list MOTD, tab list name, header and footer, nametag scoreboard teams and the
 * boss bar. eventReady completes setup and registers Alice in the pool, Bob in team_1 and Cara in
 * team_2 under their offline UUIDs, so their later joins attach to those teams. Most tests switch
 * to phase 1 and wait a fixed number of ticks (22 or 41) before reading what players see, and
 * several confirm that shutdown removes it again.
 */
package de.branevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class DisplayTest extends PluginHarness {

    // N1
    @Test
    void locatorMarkerShowsTheBaseOnlyToItsViewer() {
        // Each team member sees exactly one marker, and no marker is visible to both Bob and Cara.
        eventReady();
        plugin.getTeamManager().setTeamSpawn("team_1", at(300.5, 80, 300.5));
        console("cc phase 1");
        StandInPlayer bob = join("Bob", false);
        StandInPlayer cara = join("Cara", false);
        ticks(22);
        List<ArmorStand> markers = markers("ccc-base-waypoint");
        assertEquals(1, markers.stream().filter(bob::canSee).count());
        assertEquals(1, markers.stream().filter(cara::canSee).count());
        assertTrue(markers.stream().noneMatch(m -> bob.canSee(m) && cara.canSee(m)));
    }

    @Test
    void locatorMarkersVanishWhenDisabledInSettings() throws IOException {
        eventReady();
        plugin.getTeamManager().setTeamSpawn("team_1", at(300.5, 80, 300.5));
        console("cc phase 1");
        join("Bob", false);
        ticks(22);
        assertFalse(markers("ccc-base-waypoint").isEmpty());
        // Only the locator line in settings.toml is flipped to false. After reload and 22 ticks,
        // no tagged stand is left.
        Files.writeString(dataFile("settings.toml").toPath(),
                Files.readString(dataFile("settings.toml").toPath()).replace("locator-bar-enabled = true", "locator-bar-enabled = false"));
        console("cc reload");
        ticks(22);
        assertTrue(markers("ccc-base-waypoint").isEmpty());
    }

    // N2
    @Test
    void beamRefreshFromStatusMenuRemovesOldBeaconBlocks() throws IOException {
        eventReady();
        pasteCaraCube();
        // A beacon on an iron block and a matching config entry for team_2 are placed by hand, so
        // the refresh has an old beam to remove.
        server.primaryWorld().getBlockAt(40, 81, 40).setType(Material.BEACON, false);
        server.primaryWorld().getBlockAt(40, 80, 40).setType(Material.IRON_BLOCK, false);
        String base = "team-guidance.beacons.team_2.";
        plugin.getConfig().set(base + "world-uid", server.primaryWorld().getUID().toString());
        plugin.getConfig().set(base + "x", 40);
        plugin.getConfig().set(base + "base-y", 80);
        plugin.getConfig().set(base + "z", 40);
        StandInPlayer alice = openStatus();
        clickAction(alice, "team_guidance_beacons", false);
        assertTrue(saw("[Alice] chat: Team-Strahlen wurden aktualisiert."));
        assertEquals(Material.AIR, server.primaryWorld().getBlockAt(40, 81, 40).getType());
        assertEquals(Material.AIR, server.primaryWorld().getBlockAt(40, 80, 40).getType());
        // The refresh clears both blocks to air and drops the team_2 beacon entry from config.yml.
        assertFalse(yaml("config.yml").contains("team-guidance.beacons.team_2"));
    }

    // U1
    @Test
    void motdCountsDownToTheNextPhase() {
        // The lobby start lies 65 minutes ahead, which the MOTD shows as "1h".
        plugin.getConfig().set("event.schedule.lobby",
                LocalDateTime.now().plusMinutes(65).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        server.ping();
        assertTrue(saw("[PING] Craft CUBE Clash | Setup-Phase / Event startet in 1h"));
        console("cc stop");
        server.ping();
        assertTrue(saw("[PING] Craft CUBE Clash | Event gestoppt / Automatik aus | Start nur durch Admin"));
    }

    // U2
    @Test
    void motdMenuSetsClearsAndTogglesLines() {
        eventReady();
        StandInPlayer alice = openStatus();
        clickAction(alice, "motd_set_manual", false);
        // The " | " splits the chat input into two MOTD lines. The config keeps the & colour code,
        // while the ping output shows plain text.
        server.chat(alice, "&aZeile A | Zeile B");
        // Two ticks pass before the ping so that the chat input has taken effect.
        ticks(2);
        server.ping();
        assertTrue(saw("[PING] Zeile A / Zeile B"));
        assertEquals("&aZeile A", yaml("config.yml").getString("server-list.manual-line1"));
        clickAction(alice, "motd_clear_manual", false);
        server.ping();
        assertTrue(saw("[PING] Craft CUBE Clash | Setup-Phase"));
        clickAction(alice, "motd_toggle_dynamic", false);
        server.ping();
        // With the dynamic MOTD off and no manual lines, the ping falls back to the default server
        // text, and the flag is saved as false.
        assertTrue(saw("[PING] A Minecraft Server"));
        assertFalse(yaml("config.yml").getBoolean("server-list.dynamic-motd", true));
    }

    // U3
    @Test
    void tabListShowsTeamAndPingUntilShutdown() {
        eventReady();
        console("cc phase 1");
        StandInPlayer bob = join("Bob", false);
        ticks(41);
        // Bob's list name carries his team colour and a 0 ms ping. After stop, it is reset to the
        // plain name.
        assertEquals("§cBob §8[§a0 ms§8]", bob.getPlayerListName());
        assertTrue(bob.getPlayerListHeader().endsWith("§6§lCraft CUBE Clash\n§8------------------------"));
        assertTrue(bob.getPlayerListFooter().contains("Team: §cTeam 1 §8| §7Ping: §a0 ms"));
        server.stop();
        assertEquals("Bob", bob.getPlayerListName());
    }

    // U4
    @Test
    void nametagTeamsCarryPrefixAndOnlineMembers() {
        eventReady();
        console("cc phase 1");
        join("Bob", false);
        ticks(41);
        Team team = nametagTeam("Bob");
        assertEquals("§c[Team 1] §r", ((standin.StandInTeam) team).prefix());
        // Growing to 4 teams and shrinking back to 2 leaves exactly 2 ccc_ teams, so surplus teams
        // are removed. After stop, none remain.
        plugin.getTeamManager().synchronizeTeamCount(4);
        ticks(41);
        plugin.getTeamManager().synchronizeTeamCount(2);
        ticks(41);
        assertEquals(2, server.getScoreboardManager().getMainScoreboard().getTeams().stream()
                .filter(t -> t.getName().startsWith("ccc_")).count());
        server.stop();
        assertTrue(server.getScoreboardManager().getMainScoreboard().getTeams().stream()
                .noneMatch(t -> t.getName().startsWith("ccc_")));
    }

    // U5
    @Test
    void bossBarShowsThePhaseOnJoin() {
        eventReady();
        console("cc phase 1");
        join("Bob", false);
        assertTrue(saw("[Bob] bossbar: Craft CUBE Clash | Lobbyphase |"));
        // Stopping the event rewrites the boss bar for players already online.
        console("cc stop");
        assertTrue(saw("[Bob] bossbar: Craft CUBE Clash | Setup | Event gestoppt"));
    }

    private Team nametagTeam(String entry) {
        // orElseThrow fails the test when the entry has no ccc_ team.
        return server.getScoreboardManager().getMainScoreboard().getTeams().stream()
                .filter(t -> t.getName().startsWith("ccc_") && t.hasEntry(entry)).findFirst().orElseThrow();
    }

    private List<ArmorStand> markers(String tag) {
        // Marker stands are found by scoreboard tag, not by name or position.
        return server.primaryWorld().getEntitiesByClass(ArmorStand.class).stream()
                .filter(stand -> stand.getScoreboardTags().contains(tag)).map(stand -> (ArmorStand) stand).toList();
    }

    private StandInPlayer openStatus() {
        StandInPlayer alice = join("Alice", true);
        server.command(alice, "cc");
        clickAction(alice, "status", false);
        return alice;
    }

    /** Setup completed, Alice in the pool, Bob in team_1 and Cara in team_2. */
    private void eventReady() {
        // Setup is completed before any player is registered, with null as the second argument.
        plugin.getSetupWizardManager().completeAfterGeneration(true, null);
        plugin.getTeamManager().addRegisteredPlayer("Alice", offlineId("Alice"));
        plugin.getTeamManager().addRegisteredPlayerToTeam("Bob", offlineId("Bob"), "team_1");
        plugin.getTeamManager().addRegisteredPlayerToTeam("Cara", offlineId("Cara"), "team_2");
    }

    private void pasteCaraCube() throws IOException {
        // This writes a 1×1×1 file whose single zero byte points at the only palette entry,
        // bedrock. The cube centre is set to (40,100,40) before the paste.
        writeSchematic(dataFile("schematics/base.schem"), 1, 1, 1, new int[3], new byte[1], "minecraft:bedrock");
        plugin.getTeamManager().setSchematic("team_2", "base.schem");
        plugin.getTeamManager().getTeam("team_2").setCubeCenter(at(40, 100, 40));
        assertTrue(plugin.getCubeManager().pasteAssignedSchematicForTeam(plugin.getTeamManager().getTeam("team_2")).success());
    }

    private Location at(double x, double y, double z) {
        return new Location(server.primaryWorld(), x, y, z);
    }
}
