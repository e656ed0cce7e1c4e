/*
 * Exercises the glider handed out in the protection phase, the recovery from lobby falls, and the
 * lobby protections. Each test moves players to heights relative to the lobby centre and checks
 * armour, items, visibility, chat, action bar and position. begin() is the common setup: Bob joins
 * in iron armour, sets the lobby where he stands, joins team_1, and a console command starts the
 * phase under test. Each height goes through the server's move handling, so the plugin's movement
 * logic sees the steps of a descent one by one, in order.
 */
package de.branevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandInItem;
import standin.StandInItemMeta;
import standin.StandInPlayer;

class GliderLobbyTest extends PluginHarness {
    /**
     * Both fields are set by begin(); center is Bob's location when the lobby was set, and every
     * height offset is measured from it.
     */
    private StandInPlayer bob;
    private Location center;

    /**
     * The iron chestplate and boots are put on before the lobby and phase commands. They are what
     * the tests expect back once the glider or the lobby boots are taken off.
     */
    private void begin(String command) {
        bob = join("Bob", true);
        bob.getInventory().setChestplate(new ItemStack(Material.IRON_CHESTPLATE));
        bob.getInventory().setBoots(new ItemStack(Material.IRON_BOOTS));
        server.command(bob, "cc setlobby");
        center = bob.getLocation();
        plugin.getTeamManager().addRegisteredPlayerToTeam(bob, "team_1");
        console(command);
    }

    /**
     * Only y changes; x and z stay at the lobby centre, so offsets such as 150 or -5 are heights
     * above or below it.
     */
    private void moveTo(StandInPlayer player, double dy) {
        server.move(player, center.clone().add(0, dy, 0));
    }

    /**
     * Applies the heights in the given order, one move each, so fall(p, 150, 148) is a step from
     * 150 down to 148.
     */
    private void fall(StandInPlayer player, double... heights) {
        for (double dy : heights) moveTo(player, dy);
    }

    /**
     * Casts straight to the harness meta type, so it is only used on items the plugin has named.
     */
    private String name(ItemStack item) {
        return ((StandInItemMeta) item.getItemMeta()).getDisplayName();
    }

    /**
     * An empty chestplate slot reads as AIR, so assertions can compare materials directly.
     */
    private Material chest(StandInPlayer player) {
        ItemStack chest = player.getInventory().getChestplate();
        return chest == null ? Material.AIR : chest.getType();
    }

    /**
     * Returns the first storage slot holding rockets, or -1 when there are none; armour slots are
     * not searched.
     */
    private int rocketSlot(StandInPlayer player) {
        ItemStack[] items = player.getInventory().getStorageContents();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null && items[slot].getType() == Material.FIREWORK_ROCKET) return slot;
        }
        return -1;
    }

    // L1
    @Test
    void protectionLaunchGliderHidesTheFlightAndIsRemovedAfterLanding() {
        // Phase 2 gives Bob a named elytra and a full stack of 64 rockets.
        begin("cc phase 2");
        StandInPlayer carl = join("Carl", false);
        assertEquals(Material.ELYTRA, chest(bob));
        assertTrue(name(bob.getInventory().getChestplate()).contains("Gleitschirm"));
        assertEquals(64, bob.getInventory().getItem(rocketSlot(bob)).getAmount());
        // The step from 150 down to 148 counts as leaving the main island. It shows the action bar
        // message and hides Bob from Carl while he flies.
        fall(bob, 150, 148);
        assertTrue(saw("[Bob] actionbar: Hauptinsel verlassen"));
        assertFalse(carl.canSee(bob));
        // Stone at 145 above the centre gives ground under Bob, so two moves at 146 register a
        // landing.
        server.primaryWorld().setTypeAt(center.getBlockX(), center.getBlockY() + 145, center.getBlockZ(), Material.STONE);
        fall(bob, 146, 146);
        assertTrue(saw("[Bob] actionbar: Landung: Gleitschirm wird in 10s entfernt"));
        // 200 ticks is the 10 s promised in the landing message. Afterwards the iron chestplate is
        // back, the rockets are gone and Carl sees Bob again.
        ticks(200);
        assertEquals(Material.IRON_CHESTPLATE, chest(bob));
        assertEquals(-1, rocketSlot(bob));
        assertTrue(carl.canSee(bob));
        // A second descent over the same ground leaves the iron chestplate on.
        fall(bob, 150, 148, 146);
        assertEquals(Material.IRON_CHESTPLATE, chest(bob));
    }

    // L2
    @Test
    void fallingOffTheLobbyStartsASlowFallReturnWithBoots() {
        begin("cc start");
        // Going 5 below the centre triggers recovery. Bob is put 96 above the centre with named
        // boots and slow falling.
        moveTo(bob, -5);
        assertEquals(center.getY() + 96, bob.getLocation().getY());
        assertTrue(name(bob.getInventory().getBoots()).contains("Lobby-Schwebeschuhe"));
        assertTrue(bob.hasPotionEffect(PotionEffectType.SLOW_FALLING));
        // A move to -6 during the recovery is left alone. Quitting restores the iron boots and
        // removes the effect, so nothing from the recovery outlasts a disconnect.
        moveTo(bob, -6);
        assertEquals(center.getY() - 6, bob.getLocation().getY());
        server.quit(bob);
        assertEquals(Material.IRON_BOOTS, bob.getInventory().getBoots().getType());
        assertFalse(bob.hasPotionEffect(PotionEffectType.SLOW_FALLING));
    }

    // L3
    @Test
    void thirdCountedLobbyFallTeleportsToTheStartIsland() {
        begin("cc start");
        // Two falls inside the cooldown count only once, so the 2/3 message must not appear yet.
        fall(bob, -5, -5);
        assertFalse(saw("Lobby-Fall erkannt: 2/3"));
        // With the cooldown at 0, each further fall counts. The third counted fall teleports Bob
        // to the block centre one above the lobby centre and gives back his iron boots.
        plugin.getConfig().set("lobby-fall-limit.cooldown-seconds", 0);
        moveTo(bob, -5);
        assertTrue(saw("[Bob] chat: Lobby-Fall erkannt: 2/3"));
        moveTo(bob, -5);
        assertTrue(saw("zu oft aus der Lobby gefallen"));
        assertEquals(center.clone().add(0.5, 1, 0.5), bob.getLocation());
        assertEquals(Material.IRON_BOOTS, bob.getInventory().getBoots().getType());
    }

    // L4
    @Test
    void lobbyPreventsDamageHungerAndBuilding() {
        begin("cc start");
        StandInPlayer carl = join("Carl", false);
        // Neither fall damage nor Carl's hit lowers Bob's health from 20, and food set to 5 is
        // back to 20 within 20 ticks.
        server.damage(bob, new EntityDamageEvent(bob, EntityDamageEvent.DamageCause.FALL, 5));
        server.hit(carl, bob, 5);
        assertEquals(20.0, bob.getHealth());
        bob.setFoodLevel(5);
        ticks(20);
        assertEquals(20, bob.getFoodLevel());
        int x = center.getBlockX(), y = center.getBlockY() + 3, z = center.getBlockZ();
        // The stone is placed by the world, not by Bob. His break leaves it standing and his
        // placement above it is refused.
        server.primaryWorld().setTypeAt(x, y, z, Material.STONE);
        server.breakBlock(bob, x, y, z);
        server.placeBlock(bob, x, y + 1, z, Material.STONE);
        assertEquals(Material.STONE, server.primaryWorld().typeAt(x, y, z));
        assertEquals(Material.AIR, server.primaryWorld().typeAt(x, y + 1, z));
    }

    @Test
    void fallWithoutGroundGivesAGliderOnlyPastTheTriggerDistance() {
        begin("cc phase 2");
        StandInPlayer carl = join("Carl", false);
        // A drop from 150 to 148.5 is not enough for a player without ground below, and reaching
        // 148 is. The 2 ticks afterwards let gliding begin.
        fall(carl, 150, 149, 148.5);
        assertEquals(Material.AIR, chest(carl));
        moveTo(carl, 148);
        assertEquals(Material.ELYTRA, chest(carl));
        assertTrue(saw("[Carl] chat: Du hast den Gleitschirm"));
        ticks(2);
        assertTrue(carl.isGliding());
    }

    @Test
    void gliderItemsAreRefilledLockedAndNeverDropped() {
        begin("cc phase 2");
        int slot = rocketSlot(bob);
        // A rocket stack cut down to 15 is back to 64 after the next move. Dropping that slot
        // leaves the stack in place.
        bob.getInventory().getItem(slot).setAmount(15);
        moveTo(bob, 150);
        assertEquals(64, bob.getInventory().getItem(slot).getAmount());
        server.drop(bob, slot);
        assertEquals(64, bob.getInventory().getItem(slot).getAmount());
        // On death only the saved iron chestplate drops; neither the elytra nor the rockets appear
        // as dropped items.
        server.die(bob, null);
        List<Material> drops = server.primaryWorld().entities().stream().filter(e -> e instanceof StandInItem)
                .map(e -> ((StandInItem) e).getItemStack().getType()).toList();
        assertTrue(drops.contains(Material.IRON_CHESTPLATE));
        assertFalse(drops.contains(Material.ELYTRA) || drops.contains(Material.FIREWORK_ROCKET));
    }

    @Test
    void deathWithKeepInventoryEndsTheFlightSoANewGliderFollows() {
        begin("cc phase 2");
        // Landing grace 0 removes the glider as soon as Bob lands, environment death hours are 0,
        // and keepInventory keeps the inventory through death. The death still ends the finished
        // flight, so a fall from 150 past 147 equips the elytra again.
        plugin.getConfig().set("glider.landing-grace-seconds", 0);
        plugin.getConfig().set("death-ban.environment-death-hours", 0);
        server.primaryWorld().setGameRule(GameRules.KEEP_INVENTORY, true);
        server.primaryWorld().setTypeAt(center.getBlockX(), center.getBlockY() + 145, center.getBlockZ(), Material.STONE);
        fall(bob, 150, 148, 146, 146);
        assertTrue(saw("[Bob] actionbar: Flug abgeschlossen"));
        server.die(bob, null);
        fall(bob, 150, 148, 147);
        assertEquals(Material.ELYTRA, chest(bob));
    }

    @Test
    void reconnectMidFlightGivesTheGliderBack() {
        begin("cc phase 2");
        // Quitting mid-flight puts the iron chestplate back, and rejoining returns the elytra
        // within 2 ticks.
        server.quit(bob);
        assertEquals(Material.IRON_CHESTPLATE, chest(bob));
        bob = join("Bob", true);
        ticks(2);
        assertEquals(Material.ELYTRA, chest(bob));
    }

    @Test
    void gliderIsKeptInMainButRemovedOutsideTheEvent() {
        begin("cc phase 2");
        StandInPlayer carl = join("Carl", false);
        // After the switch to phase 3, Carl's fresh fall gives him no glider, while Bob, already
        // flying, keeps his. After stop, Bob's next move takes the glider and the rockets away.
        console("cc phase 3");
        fall(carl, 150, 148, 146);
        fall(bob, 150, 148);
        assertEquals(Material.AIR, chest(carl));
        assertEquals(Material.ELYTRA, chest(bob));
        console("cc stop");
        moveTo(bob, 146);
        assertEquals(Material.IRON_CHESTPLATE, chest(bob));
        assertEquals(-1, rocketSlot(bob));
    }

    @Test
    void gliderSwappedForAnotherChestplateIsTakenOutAndTheSavedOneReturns() {
        begin("cc phase 2");
        // Bob stores the glider in his inventory and wears a diamond chestplate. After stop, the
        // stored glider and the rockets are removed, the diamond one stays worn, and the saved
        // iron chestplate goes into storage instead.
        bob.getInventory().setItem(bob.getInventory().firstEmpty(), bob.getInventory().getChestplate());
        bob.getInventory().setChestplate(new ItemStack(Material.DIAMOND_CHESTPLATE));
        console("cc stop");
        moveTo(bob, 146);
        assertEquals(Material.DIAMOND_CHESTPLATE, chest(bob));
        assertEquals(List.of(Material.IRON_CHESTPLATE), Arrays.stream(bob.getInventory().getStorageContents())
                .filter(Objects::nonNull).map(ItemStack::getType).toList());
    }

    @Test
    void protectionStartWithoutLobbyCentreLaunchesNobody() {
        // No setlobby is run, so there is no lobby centre; phase 2 only warns and equips nobody.
        bob = join("Bob", true);
        plugin.getTeamManager().addRegisteredPlayerToTeam(bob, "team_1");
        console("cc phase 2");
        assertTrue(saw("Startschutz ohne Abflug: Die Lobby-Mitte fehlt."));
        assertEquals(Material.AIR, chest(bob));
    }

    @Test
    void lobbyRecoveryOnlyRunsInTheLobbyPhase() {
        // In phase 3 a fall below the lobby changes no boots and counts no lobby fall.
        begin("cc phase 3");
        moveTo(bob, -5);
        assertEquals(Material.IRON_BOOTS, bob.getInventory().getBoots().getType());
        assertFalse(saw("Lobby-Fall erkannt"));
    }
}
