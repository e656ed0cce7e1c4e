/*
 * Tests the finale on the main island: joining and teleports, respawn versus elimination, block
 * protection, quit penalties, late joins, the win and event end, revive and the daylight lock.
 * island pastes an all-air 185×6×111 schematic and then places carpets, beds and stone relative to
 * the island centre. That centre is kept in x, y and z so that set, at and assertAt work in
 * relative coordinates. finale runs island, switches to phase 4, adds Anna to team_1 and Ben to
 * team_2 and waits 20 ticks, giving most tests a running two-team finale.
 */
package de.branevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.entity.EntityDamageEvent;
import org.junit.jupiter.api.Test;

import de.branevan.phase.EventPhase;
import standin.StandInPlayer;
import standin.StandInWorld;

class FinaleTest extends PluginHarness {
    private StandInPlayer anna;
    private StandInPlayer ben;
    /**
     * These hold the island centre. They stay 0 until island runs, so set, at and assertAt only
     * make sense after it.
     */
    private int x;
    private int y;
    private int z;

    private void island(boolean blueBed) throws IOException {
        int w = 185, h = 6, l = 111;
        // The zero-filled data points every block at palette entry 0, air, so only the blocks
        // placed by set exist on the island.
        writeSchematic(new File(plugin.getSchematicManager().getSchematicsFolder(), "BadwarsMain_Insel.schem"),
                w, h, l, new int[] {-4, 0, -52}, new byte[w * h * l], "minecraft:air");
        // This flag is set before paste so that the bundled colour layout applies to the custom
        // island file.
        plugin.getConfig().set("finale.use-bundled-color-layout-for-custom", true);
        assertTrue(plugin.getMainIslandManager().paste(true).success());
        // From the centre, the red carpet at (176,1,53) and the blue carpet at (175,1,-47) become
        // the team spawns: players land on the block centre one above, such as 176.5, 2, 53.5.
        // Each bed sits beside its carpet, the blue one only when blueBed is true. The stones at
        // (0,0,0) and (-10,0,0) serve the protection checks.
        Location center = plugin.getMainIslandManager().getCenter();
        x = center.getBlockX();
        y = center.getBlockY();
        z = center.getBlockZ();
        set(176, 1, 53, Material.RED_CARPET);
        set(178, 1, 53, Material.RED_BED);
        set(175, 1, -47, Material.BLUE_CARPET);
        set(177, 1, -47, blueBed ? Material.BLUE_BED : Material.AIR);
        set(0, 0, 0, Material.STONE);
        set(-10, 0, 0, Material.STONE);
    }

    private void set(int dx, int dy, int dz, Material type) {
        server.primaryWorld().setTypeAt(x + dx, y + dy, z + dz, type);
    }

    private Material at(int dx, int dy, int dz) {
        return server.primaryWorld().getBlockAt(x + dx, y + dy, z + dz).getType();
    }

    private void finale(boolean blueBed) throws IOException {
        island(blueBed);
        console("cc phase 4");
        anna = join("Anna", false);
        ben = join("Ben", false);
        // Teams are assigned after both players have joined, and the 20 ticks let the finale
        // start.
        plugin.getTeamManager().addRegisteredPlayerToTeam(anna, "team_1");
        plugin.getTeamManager().addRegisteredPlayerToTeam(ben, "team_2");
        ticks(20);
    }

    /**
     * The coordinates are compared for exact equality, so a teleport must land exactly on the
     * expected block centre.
     */
    private void assertAt(StandInPlayer player, double dx, double dy, double dz) {
        Location at = player.getLocation();
        assertEquals(x + dx, at.getX());
        assertEquals(y + dy, at.getY());
        assertEquals(z + dz, at.getZ());
    }

    // F1
    @Test
    void finaleWaitsForParticipantsThenTeleportsTeamsToTheirColourCarpets() throws IOException {
        island(true);
        // Carl is added to team_1 with a random UUID and never joins. The finale waits, then
        // starts with Carl counted as absent and listed as eliminated.
        plugin.getTeamManager().cycleTeamSize();
        plugin.getTeamManager().addRegisteredPlayerToTeam("Carl", UUID.randomUUID(), "team_1");
        console("cc phase 4");
        assertTrue(saw("Finale wartet"));
        assertFalse(plugin.getFinaleManager().isFinalePrepared());
        anna = join("Anna", false);
        ben = join("Ben", false);
        plugin.getTeamManager().addRegisteredPlayerToTeam(anna, "team_1");
        plugin.getTeamManager().addRegisteredPlayerToTeam(ben, "team_2");
        ticks(22);
        assertAt(anna, 176.5, 2, 53.5);
        assertAt(ben, 175.5, 2, -46.5);
        assertEquals(GameMode.SURVIVAL, ben.getGameMode());
        assertTrue(saw("[BROADCAST] Craft CUBE Clash: 1 beim Finalstart nicht anwesende Teilnehmer"));
        assertTrue(saw("[BROADCAST] Craft CUBE Clash: Finale gestartet."));
        assertTrue(yaml("state.yml").getBoolean("finale.prepared", false));
        assertTrue(yaml("state.yml").getStringList("finale.eliminated").get(0).endsWith("| Carl"));
        // Two bed bindings exist, one per team, and the border is set to 1000.
        assertEquals(2, yaml("state.yml").getStringList("finale.bed-bindings").size());
        assertEquals(1000.0, server.primaryWorld().getWorldBorder().getSize());
    }

    // F2
    @Test
    void deathRespawnsAtTheFinalSpawnWhileTheBedStandsElseEliminates() throws IOException {
        finale(true);
        // The blue bed still stands, so Ben respawns on his carpet. After Anna breaks it at
        // (177,1,-47), his next death eliminates him, and he is a spectator one tick later.
        server.die(ben, anna);
        assertTrue(saw("ist im Finale gestorben, aber das Teambett von Team 2 steht noch. Respawn ist erlaubt."));
        assertAt(ben, 175.5, 2, -46.5);
        server.breakBlock(anna, x + 177, y + 1, z - 47);
        server.die(ben, anna);
        assertTrue(saw("[BROADCAST] Craft CUBE Clash: Ben ist ausgeschieden. Grund: Tod im Finale"));
        ticks(1);
        assertEquals(GameMode.SPECTATOR, ben.getGameMode());
    }

    // F3
    @Test
    void onlyEnemyBedsAndFinalePlacedBlocksCanBeBroken() throws IOException {
        finale(true);
        // Ben cannot break his own bed, but Anna can break the enemy bed. Original island stone
        // stays protected.
        server.breakBlock(ben, x + 177, y + 1, z - 47);
        assertTrue(saw("[Ben] chat: Das eigene Finale-Bett kann nicht abgebaut werden."));
        assertEquals(Material.BLUE_BED, at(177, 1, -47));
        server.breakBlock(anna, x + 177, y + 1, z - 47);
        assertTrue(saw("[BROADCAST] Craft CUBE Clash: Anna hat das Bett von Team 2 zerstoert."));
        assertEquals(Material.AIR, at(177, 1, -47));
        server.breakBlock(anna, x, y, z);
        assertTrue(saw("[Anna] chat: Die originale Finale-Insel ist geschuetzt."));
        assertEquals(Material.STONE, at(0, 0, 0));
        // The placed cobblestone is recorded in state.yml after 40 ticks and can then be broken.
        server.placeBlock(anna, x + 1, y + 1, z, Material.COBBLESTONE);
        ticks(40);
        assertEquals(1, yaml("state.yml").getStringList("finale.player-placed-blocks").size());
        server.breakBlock(anna, x + 1, y + 1, z);
        assertEquals(Material.AIR, at(1, 1, 0));
        // The stone at (-10,0,0) survives the break attempt, and the cobblestone placed above it
        // is not there afterwards.
        server.breakBlock(anna, x - 10, y, z);
        server.placeBlock(anna, x - 10, y + 1, z, Material.COBBLESTONE);
        assertEquals(Material.STONE, at(-10, 0, 0));
        assertEquals(Material.AIR, at(-10, 1, 0));
    }

    // F4
    @Test
    void quittingFinalistIsEliminatedAndBanned() throws IOException {
        finale(true);
        server.quit(ben);
        assertTrue(saw("[BROADCAST] Craft CUBE Clash: Ben hat das Finale verlassen und ist ausgeschieden."));
        assertTrue(plugin.getFinaleManager().isEliminated(ben.getUniqueId()));
        assertTrue(plugin.getBanManager().isBanned(ben.getUniqueId()));
        // The ban reason is checked in the raw bans.yml text.
        assertTrue(java.nio.file.Files.readString(dataFile("bans.yml").toPath()).contains("Finale vorzeitig verlassen"));
    }

    // F5
    @Test
    void lateJoinSpectatesWhenEliminatedAndReturnsToTheArenaWhenAlive() throws IOException {
        // Without a blue bed, Ben's death eliminates him. On rejoin he spectates without a ban,
        // and after revive he rejoins in survival and is moved to his carpet a tick later.
        finale(false);
        server.die(ben, anna);
        server.quit(ben);
        ben = join("Ben", false);
        assertEquals(GameMode.SPECTATOR, ben.getGameMode());
        assertTrue(saw("dieses Finale ausgeschieden, kannst aber ohne Ban zuschauen."));
        server.quit(ben);
        console("cc revive Ben");
        ben = join("Ben", false);
        assertEquals(GameMode.SURVIVAL, ben.getGameMode());
        ticks(1);
        assertAt(ben, 175.5, 2, -46.5);
    }

    // F6
    @Test
    void lastTeamWinsAndIsBannedAndKickedAtTheEventEnd() throws IOException {
        finale(true);
        // The end delay is 5 s (100 ticks). The waits below add up to 2 + 20 + 80 = 102 ticks,
        // just past it, before the kick, ban and FINISHED are checked.
        plugin.getConfig().set("finale.winner-end-delay-seconds", 5);
        server.quit(ben);
        ticks(2);
        assertTrue(saw("[BROADCAST] Craft CUBE Clash: Gewinner ist Team 1!"));
        assertTrue(saw("[Anna] title: GEWONNEN!"));
        ticks(20);
        assertTrue(anna.isInvulnerable());
        // The winner is invulnerable, so a 5-point fall leaves health at 20.
        server.damage(anna, new EntityDamageEvent(anna, EntityDamageEvent.DamageCause.FALL, 5));
        assertEquals(20.0, anna.getHealth());
        ticks(80);
        assertTrue(saw("[Anna] kick: Craft CUBE Clash"));
        assertTrue(plugin.getBanManager().isBanned(anna.getUniqueId()));
        assertEquals(EventPhase.FINISHED, plugin.getPhaseManager().getCurrentPhase());
        assertEquals("FINISHED", yaml("state.yml").getString("phase.current"));
    }

    // F7
    @Test
    void reviveReopensTheFinaleAndReturnsThePlayerToTheTeamSpawn() throws IOException {
        finale(false);
        // Without the blue bed, Ben's death ends the finale. Revive must clear the winner, reopen
        // the finale and put Ben back on his carpet in survival.
        server.die(ben, anna);
        ticks(20);
        assertTrue(plugin.getFinaleManager().hasWinnerAnnounced());
        console("cc revive ben");
        assertTrue(saw("[CONSOLE] Craft CUBE Clash: Spieler wurde ins laufende Finale zurueckgeholt: ben"));
        assertTrue(saw("[BROADCAST] Craft CUBE Clash: Das Finale wurde wegen einer Admin-Korrektur wieder geoeffnet."));
        assertFalse(plugin.getFinaleManager().hasWinnerAnnounced());
        assertEquals(GameMode.SURVIVAL, ben.getGameMode());
        assertAt(ben, 175.5, 2, -46.5);
    }

    // F8
    @Test
    void finaleLocksDaylightAndStopRestoresTheClock() throws IOException {
        StandInWorld world = server.primaryWorld();
        // The finale fixes the time at 6000 and turns ADVANCE_TIME off. After stop, the time is
        // back below 2000 and time advances again.
        world.setTime(1000);
        finale(true);
        ticks(20);
        assertEquals(6000, world.getTime());
        assertEquals(false, world.getGameRuleValue(GameRules.ADVANCE_TIME));
        console("cc stop");
        assertTrue(world.getTime() < 2000);
        assertEquals(true, world.getGameRuleValue(GameRules.ADVANCE_TIME));
    }

    @Test
    void reviveRefusesWithAReasonForEachCase() throws IOException {
        finale(true);
        plugin.getTeamManager().addRegisteredPlayer("Zed", UUID.randomUUID());
        // The refusals are triggered in this order: a player without permission, a player who is
        // not eliminated, a player with no team, an unknown name, and revive after stop. Each
        // reply is checked below.
        server.command(ben, "cc revive Anna");
        console("cc revive Anna");
        console("cc revive Zed");
        console("cc revive Nobody");
        console("cc stop");
        console("cc revive Anna");
        assertTrue(saw("[Ben] chat: Daf"));
        assertTrue(saw("[CONSOLE] Craft CUBE Clash: Spieler ist aktuell nicht als ausgeschieden markiert."));
        assertTrue(saw("[CONSOLE] Craft CUBE Clash: Spieler hat kein Team"));
        assertTrue(saw("[CONSOLE] Craft CUBE Clash: Spieler nicht im Spielerpool gefunden: Nobody"));
        assertTrue(saw("[CONSOLE] Craft CUBE Clash: revive funktioniert nur waehrend des laufenden Finales."));
    }

    @Test
    void withoutTeamWinOnlyTheLastSinglePlayerWins() throws IOException {
        finale(true);
        // With team win off and Carl added to team_1, Ben's quit leaves two players alive and no
        // winner. Only Carl's quit lets Anna win as the last single player.
        plugin.getConfig().set("finale.team-win", false);
        plugin.getTeamManager().cycleTeamSize();
        StandInPlayer carl = join("Carl", false);
        plugin.getTeamManager().addRegisteredPlayerToTeam(carl, "team_1");
        server.quit(ben);
        ticks(20);
        assertFalse(plugin.getFinaleManager().hasWinnerAnnounced());
        server.quit(carl);
        ticks(2);
        assertTrue(saw("[BROADCAST] Craft CUBE Clash: Gewinner ist Anna!"));
    }

    @Test
    void leavingAfterTheWinnerIsNotPunished() throws IOException {
        finale(true);
        server.quit(ben);
        ticks(2);
        // Anna leaves after the winner is announced, so she is neither banned nor marked as
        // eliminated.
        server.quit(anna);
        assertFalse(plugin.getBanManager().isBanned(anna.getUniqueId()));
        assertFalse(plugin.getFinaleManager().isEliminated(anna.getUniqueId()));
    }
}
