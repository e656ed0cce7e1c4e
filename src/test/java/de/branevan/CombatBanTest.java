/*
 * Exercises the plugin's combat, combat-tag and death-ban rules by driving the harness server
 * through phase commands, hits, falls, deaths and quits, then checking health values, recorded
 * output lines and the bans.yml data file. Each test first calls inPhase, which joins Alice and
 * Bob and issues a phase command as Alice, so every later event is judged under that phase. Ban
 * state is read through banReason, which looks up the reason stored under the player's UUID in
 * bans.yml. A null result there stands for "not banned".
 */
package de.branevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInItem;
import standin.StandInPlayer;

class CombatBanTest extends PluginHarness {

    /**
     * Both fields are assigned only by inPhase. Tests that never call it would find them null.
     */
    private StandInPlayer alice;
    private StandInPlayer bob;

    /**
     * Both players join before the command runs, so the phase change applies to players who are
     * already online. The command is always issued by Alice.
     */
    private void inPhase(String command) {
        alice = join("Alice", true);
        bob = join("Bob", true);
        server.command(alice, command);
    }

    /**
     * A fall of 4 on a full-health player leaves 16, which is the value damageAndPvpFollowThePhase
     * expects.
     */
    private void fall(Player player) {
        server.damage(player, new EntityDamageEvent(player, EntityDamageEvent.DamageCause.FALL, 4));
    }

    /**
     * The default of null makes a missing entry read as null, so assertNull here means the plugin
     * wrote no reason for that UUID.
     */
    private String banReason(Player player) {
        return yaml("bans.yml").getString("bans." + player.getUniqueId() + ".reason", null);
    }

    // B1
    @Test
    void damageAndPvpFollowThePhase() {
        // In phase 2 a PvP hit of 5 leaves Bob at 20, but fall damage still applies (20 - 4 = 16).
        // After phase 3, the same hit counts: 16 - 5 = 11.
        inPhase("cc phase 2");
        server.hit(alice, bob, 5);
        assertEquals(20, bob.getHealth());
        fall(bob);
        assertEquals(16, bob.getHealth());
        server.command(alice, "cc phase 3");
        server.hit(alice, bob, 5);
        assertEquals(11, bob.getHealth());
    }

    // B1
    @Test
    void teammatesOnlyHurtEachOtherAsTheLastPlayers() {
        inPhase("cc phase 3");
        // cycleTeamSize runs before any team is picked, and both players are then put into the
        // first team the manager returns. This makes them teammates.
        plugin.getTeamManager().cycleTeamSize();
        String team = plugin.getTeamManager().getTeams().iterator().next().getId();
        plugin.getTeamManager().addRegisteredPlayerToTeam(alice, team);
        plugin.getTeamManager().addRegisteredPlayerToTeam(bob, team);
        server.hit(alice, bob, 5);
        assertEquals(20, bob.getHealth());
        // Team win is toggled before phase 4. After the 20 ticks, the last-player mode has
        // unlocked team damage, so the hit takes Bob from 20 to 15.
        plugin.getFinaleManager().toggleTeamWin();
        server.command(alice, "cc phase 4");
        ticks(20);
        server.hit(alice, bob, 5);
        assertEquals(15, bob.getHealth());
        assertTrue(saw("[BROADCAST] Letzter-Spieler-Modus: Team-Schaden wurde freigeschaltet."));
    }

    // B2
    @Test
    void pvpHitTagsBothPlayers() {
        inPhase("cc phase 3");
        // A hit of only 1 is enough to tag both attacker and victim. The 20 ticks give the action
        // bar time to show on both sides.
        server.hit(alice, bob, 1);
        ticks(20);
        assertTrue(saw("[Alice] actionbar: Du bist im Kampf: noch"));
        assertTrue(saw("[Bob] actionbar: Du bist im Kampf: noch"));
    }

    // B3
    @Test
    void taggedQuitIsBannedAsCombatLog() {
        inPhase("cc phase 3");
        // Bread is placed in Bob's inventory so that the drop on a combat-log quit can be found
        // among the world's item entities.
        bob.getInventory().addItem(new ItemStack(Material.BREAD, 3));
        server.hit(alice, bob, 1);
        server.quit(bob);
        assertEquals("Combat-Logging", banReason(bob));
        assertTrue(saw("[BROADCAST] Craft CUBE Clash: Bob hat Combat-Logging begangen."));
        assertTrue(server.primaryWorld().entities().stream()
                .anyMatch(e -> e instanceof StandInItem item && item.getItemStack().getType() == Material.BREAD));
    }

    @Test
    void quitWithoutLiveTagIsNoCombatLog() {
        // Bob is hit in phase 2, where PvP does nothing, and Carol's tag is followed by "cc stop"
        // before she quits. The test expects neither quit to produce a ban.
        inPhase("cc phase 2");
        server.hit(alice, bob, 1);
        server.quit(bob);
        server.command(alice, "cc phase 3");
        StandInPlayer carol = join("Carol", true);
        server.hit(alice, carol, 1);
        server.command(alice, "cc stop");
        server.quit(carol);
        assertNull(banReason(bob));
        assertNull(banReason(carol));
    }

    // B4
    @Test
    void killInMainPhaseBansAndKicksTheVictim() {
        inPhase("cc phase 3");
        // The kill message promises a 24-hour ban. The kick only appears after the 10 ticks below,
        // not at the moment of death.
        server.die(bob, alice);
        assertEquals("Von Alice getoetet", banReason(bob));
        assertTrue(saw("[BROADCAST] Bob wurde von Alice getötet und hat 24 Stunden Death-Ban."));
        ticks(10);
        assertTrue(saw("[Bob] kick: Death-Ban"));
        assertFalse(bob.isOnline());
    }

    @Test
    void deathInCombatTagCountsForTheOpponent() {
        inPhase("cc phase 3");
        server.hit(alice, bob, 1);
        // The death has no killer (null), but the earlier hit attributes it to Alice, and the
        // reason gets a combat-tag suffix.
        server.die(bob, null);
        assertEquals("Von Alice getoetet (Combat-Tag)", banReason(bob));
    }

    @Test
    void lobbyAndProtectionDeathsAndZeroHours() throws IOException {
        inPhase("cc start");
        // After "cc start" a kill leaves no ban. In phase 2 the fall comes last, so the reason
        // names FALL with 12 hours even though Bob is passed as killer.
        server.die(bob, alice);
        assertNull(banReason(bob));
        server.command(alice, "cc phase 2");
        fall(alice);
        server.die(alice, bob);
        assertEquals("Umwelttod: FALL", banReason(alice));
        assertTrue(saw("12 Stunden Death-Ban"));
        Path toml = dataFile("settings.toml").toPath();
        // The hours line in settings.toml is rewritten to 0 and reloaded. Carol's death then
        // records no ban and logs that the death ban is disabled for that key.
        Files.writeString(toml, Files.readString(toml).replace("environment-death-hours = 12", "environment-death-hours = 0"));
        console("cc reload");
        StandInPlayer carol = join("Carol", true);
        server.die(carol, null);
        assertNull(banReason(carol));
        assertTrue(saw("Death-Ban deaktiviert fuer death-ban.environment-death-hours: Carol"));
    }

    // B5
    @Test
    void bannedPlayerIsKickedOnJoin() {
        inPhase("cc phase 3");
        server.die(bob, alice);
        ticks(10);
        assertFalse(join("Bob", true).isOnline());
        // The ban lasts 24 hours and is read back moments later, so the remaining time shows as
        // 23h 59m. The kick text also names the reason and the unban command.
        assertTrue(lines().stream().anyMatch(l -> l.startsWith("[Bob] kick:") && l.contains("Grund: Von Alice getoetet")
                && l.contains("Restzeit: 23h 59m") && l.contains("/cc unban Bob")));
    }

    @Test
    void expiredBanIsPurgedAndLetsThePlayerIn() throws IOException {
        inPhase("cc phase 3");
        server.quit(bob);
        YamlConfiguration bans = yaml("bans.yml");
        bans.set("bans." + bob.getUniqueId() + ".name", "Bob");
        // The entry ended one second (1000 ms) ago. After reload, Bob's join succeeds and the
        // whole bans section is gone from the file.
        bans.set("bans." + bob.getUniqueId() + ".until", System.currentTimeMillis() - 1000);
        bans.save(dataFile("bans.yml"));
        console("cc reload");
        assertTrue(join("Bob", true).isOnline());
        assertNull(yaml("bans.yml").getConfigurationSection("bans"));
    }

    // B6
    @Test
    void consoleUnbanLetsThePlayerBackIn() {
        inPhase("cc phase 3");
        server.die(bob, alice);
        ticks(10);
        // The name is given in lower case and still matches Bob's ban, and the reply reports 0
        // combat states reset. A second unban with the exact name then finds nothing.
        console("cc unban bob");
        assertTrue(saw("[CONSOLE] Craft CUBE Clash: Ban entfernt für bob; Combat-Zustand zurueckgesetzt: 0"));
        assertTrue(join("Bob", true).isOnline());
        console("cc unban Bob");
        assertTrue(saw("[CONSOLE] Craft CUBE Clash: Kein Ban gefunden für Bob"));
    }

    // B7
    @Test
    void consoleClearbansRemovesEveryBan() {
        inPhase("cc phase 3");
        // Bob is killed by Alice and Alice dies without a killer, which makes two bans. clearbans
        // reports exactly that count of 2.
        server.die(bob, alice);
        server.die(alice, null);
        console("cc clearbans");
        assertTrue(saw("[CONSOLE] Craft CUBE Clash: Alle Event-Bans geloescht. Anzahl: 2"));
        assertNull(yaml("bans.yml").getConfigurationSection("bans"));
    }

    @Test
    void banCommandsAreConsoleOnly() {
        inPhase("cc phase 3");
        server.die(bob, alice);
        server.command(alice, "cc unban Bob");
        server.command(alice, "cc clearbans");
        // Each of Alice's two commands gets the console-only reply once, so the count is 2.
        assertEquals(2, lines().stream().filter(l -> l.equals("[Alice] chat: Dieser Befehl geht nur in der Server-Konsole.")).count());
        console("cc unban");
        assertTrue(saw("[CONSOLE] Nutzung: cc unban <Spielername oder UUID>"));
        // Unban also accepts a raw UUID, and the reply echoes it back.
        console("cc unban " + bob.getUniqueId());
        assertTrue(saw("Ban entfernt für " + bob.getUniqueId()));
    }
}
