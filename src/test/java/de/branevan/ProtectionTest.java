/*
 * Checks the event rules the BraneVan plug-in enforces while it runs on the test server:
 * main-island and cube protection, ender pearl checks, hostile mob behaviour by phase, crystal and
 * End locks, join limits, and command and item cleanup. Most tests first call eventReady to finish
 * setup and put Bob in team_1 and Cara in team_2. They then switch the phase with the console
 * command "cc phase" and drive players or fire Bukkit events directly. Assertions read player
 * state, world blocks, saved YAML and the output lines collected by Out through saw.
 */
package de.branevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import de.branevan.team.ClashTeam;
import standin.StandInEntity;
import standin.StandInPlayer;
import standin.StandInWorld;

class ProtectionTest extends PluginHarness {

    // R1
    @Test
    void mainIslandColumnPushesPlayersBackInProtection() {
        eventReady();
        plugin.getMainIslandManager().ensurePasted();
        console("cc phase 2");
        StandInPlayer bob = join("Bob", false);
        bob.teleport(at(20.5, 320, 20.5));
        // server.move runs the move through the plug-in. In these test names phase 2 is the
        // protection phase, so a refused move leaves Bob at x 20.5, where he was before.
        server.move(bob, at(1.5, 320, 1.5));
        assertEquals(20.5, bob.getLocation().getX());
        assertTrue(saw("[Bob] chat: Die Hauptinsel und der Bereich darueber sind bis zum Finale gesperrt"));
        StandInEntity boat = (StandInEntity) world().spawn(at(20.5, 320, 20.5), Vehicle.class);
        boat.addPassenger(bob);
        boat.moveTo(at(1.5, 320, 1.5));
        // The boat is moved first and its event is fired by hand. The assertion therefore shows
        // that the listener put the boat back at the event's from location.
        fire(new VehicleMoveEvent((Vehicle) boat, at(20.5, 320, 20.5), at(1.5, 320, 1.5)));
        assertEquals(20.5, boat.getLocation().getX());
    }

    @Test
    void mainPhaseEvacuatesToTeamSpawnButSpectatorsMayEnter() {
        eventReady();
        plugin.getMainIslandManager().ensurePasted();
        plugin.getTeamManager().setTeamSpawn("team_1", at(50.5, 80, 50.5));
        console("cc phase 3");
        StandInPlayer bob = join("Bob", false);
        StandInPlayer cara = join("Cara", false);
        // Bob walks onto the island at height 316 in phase 3. Within two ticks he must be sent to
        // team_1's spawn set above, while Cara, as a spectator, may still teleport above the
        // island.
        server.move(bob, at(1.5, 316, 0.5));
        ticks(2);
        assertEquals(at(50.5, 80, 50.5), bob.getLocation());
        assertTrue(saw("[Bob] chat: Die Hauptinsel ist in der Hauptphase gesperrt"));
        cara.setGameMode(org.bukkit.GameMode.SPECTATOR);
        assertTrue(cara.teleport(at(0.5, 330, 0.5)));
    }

    // R2
    @Test
    void cubeBedrockResistsBreakingAndTnt() throws IOException {
        eventReady();
        pasteCaraCube();
        console("cc phase 2");
        StandInPlayer bob = join("Bob", false);
        // The bedrock at the shell corner 200/150/200 must survive the break, and the TNT placed
        // just outside the shell must not appear.
        server.breakBlock(bob, 200, 150, 200);
        server.placeBlock(bob, 199, 150, 200, Material.TNT);
        assertEquals(Material.BEDROCK, world().getBlockAt(200, 150, 200).getType());
        assertEquals(Material.AIR, world().getBlockAt(199, 150, 200).getType());
        assertTrue(saw("[Bob] chat: Das Bedrock der Team-Cubes ist geschuetzt"));
    }

    @Test
    void cubeBedrockIsOnlyGuardedInProtectionAndMain() throws IOException {
        eventReady();
        pasteCaraCube();
        console("cc phase 3");
        StandInPlayer bob = join("Bob", false);
        // The top corner block is swapped to stone without physics. Its break succeeding in phase
        // 3 shows that only bedrock is guarded, and after cc stop the bedrock floor corner breaks
        // as well.
        world().getBlockAt(200, 153, 200).setType(Material.STONE, false);
        server.breakBlock(bob, 200, 153, 200);
        assertEquals(Material.AIR, world().getBlockAt(200, 153, 200).getType());
        console("cc stop");
        server.breakBlock(bob, 200, 150, 200);
        assertEquals(Material.AIR, world().getBlockAt(200, 150, 200).getType());
    }

    // R3
    @Test
    void pearlIntoClosedForeignCubeIsCancelled() throws IOException {
        eventReady();
        pasteCaraCube();
        console("cc phase 3");
        StandInPlayer bob = join("Bob", false);
        // Bob stands outside the closed shell at x 210.5 and aims the pearl over the shell's
        // floor, below the air cells. The teleport must be refused, so he keeps x 210.5.
        bob.teleport(at(210.5, 150, 201.5));
        server.throwPearl(bob, at(201.5, 150, 201.5));
        assertEquals(210.5, bob.getLocation().getX());
        assertTrue(saw("[Bob] actionbar: Enderperlen-Teleport blockiert: geschlossene Team-Cube-Huelle"));
    }

    @Test
    void pearlTeleportWithoutImpactIsRefused() {
        StandInPlayer alice = join("Alice", true);
        Location start = alice.getLocation();
        // A teleport with cause ENDER_PEARL that no thrown pearl precedes must return false and
        // leave the location unchanged.
        assertFalse(alice.teleport(start.clone().add(5, 0, 0), PlayerTeleportEvent.TeleportCause.ENDER_PEARL));
        assertEquals(start, alice.getLocation());
    }

    @Test
    void pearlOnATrapdoorDoesNotLandInTheWallBesideIt() {
        StandInPlayer alice = join("Alice", true);
        Location start = alice.getLocation();
        // A trapdoor at 40/200/40 with stone at 41/201/40 next to it. The pearl lands at x 40.9,
        // near the stone side, and after one tick Alice must still be at her start with a
        // no-safe-place message.
        server.primaryWorld().setTypeAt(40, 200, 40, Material.OAK_TRAPDOOR);
        server.primaryWorld().setTypeAt(41, 201, 40, Material.STONE);
        server.throwPearl(alice, at(40.9, 200, 40.5));
        ticks(1);
        assertEquals(start, alice.getLocation());
        assertTrue(saw("[Alice] actionbar: Enderperlen-Teleport blockiert: Kein sicherer Platz"));
    }

    // R4
    @Test
    void hostileMobsAreHarmlessInProtection() {
        eventReady();
        console("cc phase 2");
        StandInPlayer bob = join("Bob", false);
        // In phase 2, natural spawns are cancelled but spawner spawns pass, and targeting is
        // cancelled. A hit of 5 leaves Bob at 20 health, and world border damage to the mob is
        // cancelled.
        Mob zombie = world().spawn(at(5, 80, 5), Mob.class);
        assertTrue(fire(new CreatureSpawnEvent(zombie, CreatureSpawnEvent.SpawnReason.NATURAL)).isCancelled());
        assertFalse(fire(new CreatureSpawnEvent(zombie, CreatureSpawnEvent.SpawnReason.SPAWNER)).isCancelled());
        assertTrue(fire(new EntityTargetLivingEntityEvent(zombie, bob)).isCancelled());
        server.damage(bob, new EntityDamageByEntityEvent(zombie, bob, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 5));
        assertEquals(20, bob.getHealth());
        assertTrue(fire(new EntityDamageEvent(zombie, EntityDamageEvent.DamageCause.WORLD_BORDER, 1)).isCancelled());
    }

    @Test
    void hostileMobsActNormallyInMainPhase() {
        eventReady();
        console("cc phase 3");
        StandInPlayer bob = join("Bob", false);
        // The same checks pass through in phase 3: the hit of 5 lowers Bob's health from 20 to 15.
        Mob zombie = world().spawn(at(5, 80, 5), Mob.class);
        assertFalse(fire(new CreatureSpawnEvent(zombie, CreatureSpawnEvent.SpawnReason.NATURAL)).isCancelled());
        assertFalse(fire(new EntityTargetLivingEntityEvent(zombie, bob)).isCancelled());
        server.damage(bob, new EntityDamageByEntityEvent(zombie, bob, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 5));
        assertEquals(15, bob.getHealth());
    }

    // R5
    @Test
    void crystalAndEndLocksFromSettings() throws IOException {
        // Appends an [event-rules] table to settings.toml and runs cc reload, so both rules come
        // from the file.
        Files.writeString(dataFile("settings.toml").toPath(), "\n[event-rules]\ncrystal-pvp-disabled = true\nend-locked = true\n",
                StandardOpenOption.APPEND);
        console("cc reload");
        StandInPlayer alice = join("Alice", true);
        EnderCrystal crystal = world().spawn(at(3, 80, 3), EnderCrystal.class);
        // A crystal explosion worth 8 must leave Alice at 20 health. The crystal's explode event
        // must be cancelled and its block list emptied.
        server.damage(alice, new EntityDamageByEntityEvent(crystal, alice, EntityDamageEvent.DamageCause.ENTITY_EXPLOSION, 8));
        assertEquals(20, alice.getHealth());
        EntityExplodeEvent blast = fire(new EntityExplodeEvent(crystal, List.of(world().getBlockAt(3, 79, 3))));
        assertTrue(blast.isCancelled() && blast.blockList().isEmpty());
        // The server's second world serves as the End here. Both a direct teleport and a portal
        // use must keep Alice in the primary world.
        StandInWorld end = server.worlds().get(1);
        assertFalse(alice.teleport(new Location(end, 0, 70, 0)));
        assertTrue(saw("[Alice] chat: Das End ist für dieses Event gesperrt."));
        server.portal(alice, end);
        assertEquals(server.primaryWorld(), alice.getWorld());
    }

    // R6
    @Test
    void onlyPoolPlayersMayJoinAfterSetup() {
        eventReady();
        // Bob is registered under the old name OldBob with his offline UUID. After phase 1 the
        // unknown Mallory is kicked, while Bob gets in, and teams.yml, keyed by UUID, stores his
        // current name.
        plugin.getTeamManager().addOrUpdateRegisteredPlayer("OldBob", offlineId("Bob"));
        console("cc phase 1");
        assertNull(join("Mallory", false));
        assertTrue(saw("[Mallory] kick: Du bist nicht als Teilnehmer fuer dieses Craft CUBE Clash Event eingetragen."));
        assertNotNull(join("Bob", false));
        assertEquals("Bob", yaml("teams.yml").getString("players." + offlineId("Bob") + ".name"));
    }

    @Test
    void beforeSetupOnlyAdminsStayOnline() {
        // Before setup is done, a non-op who joins is kicked, so join returns a player who is not
        // online. The op Alice stays and is told how to open the admin menu.
        StandInPlayer mallory = join("Mallory", false);
        assertFalse(mallory.isOnline());
        assertTrue(saw("[Mallory] kick: Das Event ist noch nicht geöffnet."));
        assertTrue(join("Alice", true).isOnline());
        assertTrue(saw("[Alice] chat: Craft CUBE Clash: Admin-Menü mit /cc öffnen."));
    }

    // R7
    @Test
    void namespacedCommandsAreHiddenAndBlocked() {
        StandInPlayer alice = join("Alice", true);
        // The list is mutable so the listener can remove from it. Only the namespaced entry
        // branevan:cc may be dropped.
        List<String> tree = new ArrayList<>(List.of("cc", "branevan:cc", "help"));
        server.callEvent(new PlayerCommandSendEvent(alice, tree));
        assertEquals(List.of("cc", "help"), tree);
        // The mixed-case prefix BraneVan:cc must still be refused, with no status output.
        server.command(alice, "BraneVan:cc status");
        assertTrue(saw("[Alice] chat: Bitte verwende den normalen Befehl /cc."));
        assertFalse(saw("Craft CUBE Clash Status"));
    }

    @Test
    void legacyAdminItemAndNavigatorDisappear() {
        StandInPlayer alice = join("Alice", true);
        // Slot 0 holds an item tagged admin_item and slot 1 a compass tagged team_navigator.
        // Dropping slot 0 must be refused, and within 25 ticks the compass must be gone.
        alice.getInventory().setItem(0, tagged(Material.NETHER_STAR, "admin_item", PersistentDataType.STRING, "TRUE"));
        alice.getInventory().setItem(1, tagged(Material.COMPASS, "team_navigator", PersistentDataType.BYTE, (byte) 1));
        server.drop(alice, 0);
        assertEquals(Material.NETHER_STAR, alice.getInventory().getItem(0).getType());
        ticks(25);
        assertNull(alice.getInventory().getItem(1));
    }

    /**
     * Builds an item that carries value under a key in the plug-in's namespace, so the plug-in's
     * listeners see it as one of its own tagged items.
     */
    private <T, Z> ItemStack tagged(Material type, String key, PersistentDataType<T, Z> dataType, Z value) {
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(new org.bukkit.NamespacedKey(plugin, key), dataType, value);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Sends the event through the server's dispatch and returns it. A test can then read
     * isCancelled or the changed block list after every listener has run.
     */
    private <E extends org.bukkit.event.Event> E fire(E event) {
        server.callEvent(event);
        return event;
    }

    /** Setup completed, Bob in team_1 and Cara in team_2. */
    private void eventReady() {
        // Setup is marked complete with a null name. Both players are added by their offline UUID,
        // so their later joins match.
        plugin.getSetupWizardManager().completeAfterGeneration(true, null);
        plugin.getTeamManager().addRegisteredPlayerToTeam("Bob", offlineId("Bob"), "team_1");
        plugin.getTeamManager().addRegisteredPlayerToTeam("Cara", offlineId("Cara"), "team_2");
    }

    /** Pastes a closed 3x4x3 bedrock shell as team_2's cube at 200/150/200 (air cell at 201/151-152/201). */
    private void pasteCaraCube() throws IOException {
        // Width 3, height 4 and length 3 give 36 blocks at index x + 3z + 9y, all bedrock (palette
        // 1). Index 4 + 9 is x 1, z 1, y 1, and 4 + 18 is the same cell at y 2. With zero offset
        // and centre 200/150/200 they land at 201/151/201 and 201/152/201.
        byte[] data = new byte[36];
        java.util.Arrays.fill(data, (byte) 1);
        data[4 + 9] = 0;
        data[4 + 18] = 0;
        writeSchematic(dataFile("schematics/base.schem"), 3, 4, 3, new int[3], data, "minecraft:air", "minecraft:bedrock");
        ClashTeam team = plugin.getTeamManager().getTeam("team_2");
        // The team must have its schematic name before the paste, and the paste must report
        // success, or the tests that follow would check an empty world.
        plugin.getTeamManager().setSchematic("team_2", "base.schem");
        team.setCubeCenter(at(200, 150, 200));
        assertTrue(plugin.getCubeManager().pasteAssignedSchematicForTeam(team).success());
    }

    private World world() {
        return server.primaryWorld();
    }

    /**
     * Every location uses the primary world, where all blocks and entities in these tests live.
     */
    private Location at(double x, double y, double z) {
        return new Location(world(), x, y, z);
    }
}
