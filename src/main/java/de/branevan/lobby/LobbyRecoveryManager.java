/*
 * Lifts a player high above a lobby point, gives them marked leather boots and slow falling, and
 * undoes both once they land. startRecovery saves any real boots and records a start time. tick
 * renews the effect and calls finishRecovery once 1.5 seconds have passed and the player is on the
 * ground. finishRecovery strips every marked boot and returns the saved pair. The two UUID maps
 * are the shared state, and forceReturnToLobby, forceReturnAll and clearAll all end recovery
 * before doing anything else.
 */
package de.branevan.lobby;

import de.branevan.BraneVanPlugin;
import de.branevan.util.TextUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Bringt Spieler sanft zurück in die Lobby.
 */
public final class LobbyRecoveryManager {

    private final BraneVanPlugin plugin;
    private final NamespacedKey recoveryBootsKey;
    /**
     * Boots worn before recovery, keyed by UUID. An entry exists only when the player had real
     * boots, so it can lack keys that recoveringPlayers has.
     */
    private final Map<UUID, ItemStack> oldBoots = new HashMap<>();
    /**
     * Start time in milliseconds for each recovering player. Having the key here is what
     * isRecovering, tick and finishRecovery test.
     */
    private final Map<UUID, Long> recoveringPlayers = new HashMap<>();

    public LobbyRecoveryManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
        // createRecoveryBoots writes a byte marker under this key and isRecoveryBoots looks for
        // it, which is how these boots are told apart from any other leather boots.
        this.recoveryBootsKey = new NamespacedKey(plugin, "lobby_recovery_boots");
    }

    public boolean isRecovering(Player player) {
        return player != null && recoveringPlayers.containsKey(player.getUniqueId());
    }

    /**
     * Startet den langsamen Rückflug zur Lobby.
     */
    public void startRecovery(Player player, Location lobbyCenter) {
        if (player == null || lobbyCenter == null || lobbyCenter.getWorld() == null) {
            return;
        }

        UUID uuid = player.getUniqueId();
        // A repeat call while recovering only renews slow falling. There is no second teleport,
        // and the start time is kept, so the 1.5 second wait is not reset.
        if (recoveringPlayers.containsKey(uuid)) {
            refreshEffect(player);
            return;
        }

        ItemStack currentBoots = player.getInventory().getBoots();
        // Marked boots are skipped so a recovery pair is never saved and handed back as the
        // player's own. The clone keeps the saved copy separate from the stack about to be
        // replaced.
        if (currentBoots != null && currentBoots.getType() != Material.AIR && !isRecoveryBoots(currentBoots)) {
            oldBoots.put(uuid, currentBoots.clone());
        }

        player.getInventory().setBoots(createRecoveryBoots());
        recoveringPlayers.put(uuid, System.currentTimeMillis());

        // Height comes from the main island manager when one exists. Otherwise config
        // lobby.recovery-height (default 96) is added to the lobby Y, so a center at Y 64 gives Y
        // 160.
        double recoveryY;
        if (plugin.getMainIslandManager() == null) {
            recoveryY = lobbyCenter.getY() + plugin.getConfig().getInt("lobby.recovery-height", 96);
        } else {
            recoveryY = plugin.getMainIslandManager().getLobbyRecoveryY(lobbyCenter);
        }
        Location recoveryLocation = lobbyCenter.clone();
        recoveryLocation.setY(recoveryY);

        // Fall distance, gliding and velocity are cleared before the teleport so earlier motion
        // does not carry into the descent.
        player.setFallDistance(0.0f);
        player.setGliding(false);
        player.setVelocity(new Vector(0, 0, 0));
        player.teleport(recoveryLocation);

        refreshEffect(player);
        player.sendMessage(TextUtil.color("&bDu wirst sanft zur Lobby zurückgebracht."));
    }

    /**
     * Entfernt Effekt und Boots, sobald der Spieler am Boden ist.
     */
    public void tick(Player player) {
        if (player == null) {
            return;
        }

        UUID uuid = player.getUniqueId();
        if (!recoveringPlayers.containsKey(uuid)) {
            return;
        }

        // Renewed on every tick so the effect cannot run out during a long fall.
        refreshEffect(player);

        long elapsed = System.currentTimeMillis() - recoveringPlayers.get(uuid);
        // The 1.5 second grace stops a player who was standing when recovery started from being
        // finished right after the teleport.
        boolean enoughTime = elapsed > 1500;
        if (enoughTime && player.isOnGround()) {
            finishRecovery(player);
        }
    }

    public void finishRecovery(Player player) {
        if (player == null) {
            return;
        }

        UUID uuid = player.getUniqueId();
        if (!recoveringPlayers.containsKey(uuid)) {
            return;
        }

        // The key is removed first so that repeat calls return early, which means the saved boots
        // are handed back only once.
        recoveringPlayers.remove(uuid);
        player.removePotionEffect(PotionEffectType.SLOW_FALLING);

        ItemStack previousBoots = oldBoots.remove(uuid);
        PlayerInventory inventory = player.getInventory();
        ItemStack currentBoots = inventory.getBoots();

        if (isRecoveryBoots(currentBoots)) {
            inventory.setBoots(null);
        }

        // Marked boots are cleared from the armor slot, every storage slot and the off hand, since
        // the player may have moved them.
        for (int i = 0; i < inventory.getStorageContents().length; i++) {
            ItemStack item = inventory.getItem(i);
            if (isRecoveryBoots(item)) {
                inventory.setItem(i, null);
            }
        }

        if (isRecoveryBoots(inventory.getItemInOffHand())) {
            inventory.setItemInOffHand(null);
        }

        if (previousBoots == null) {
            return;
        }

        // Saved boots go back into an empty armor slot. Otherwise they are added to the inventory,
        // and any overflow is dropped at the player's position.
        if (inventory.getBoots() == null || inventory.getBoots().getType() == Material.AIR) {
            inventory.setBoots(previousBoots);
        } else {
            Map<Integer, ItemStack> overflow = inventory.addItem(previousBoots);
            for (ItemStack item : overflow.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
        }
    }

    /**
     * Teleportiert sofort zurück, ohne Slow-Falling-Animation.
     */
    public void forceReturnToLobby(Player player, Location lobbyCenter) {
        if (player == null || lobbyCenter == null) {
            return;
        }

        // finishRecovery runs first so the boots and effect are gone before the instant teleport.
        // For a player who is not recovering it does nothing.
        finishRecovery(player);
        player.setFallDistance(0.0f);
        player.setGliding(false);
        player.setVelocity(new Vector(0, 0, 0));
        player.teleport(lobbyCenter);
    }

    public void forceReturnAll(Location lobbyCenter) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            forceReturnToLobby(player, lobbyCenter);
        }
    }

    public void clearAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            finishRecovery(player);
        }
        // Clearing after the loop also drops entries for players who are offline, and their saved
        // boots are discarded.
        recoveringPlayers.clear();
        oldBoots.clear();
    }

    private void refreshEffect(Player player) {
        int seconds = plugin.getConfig().getInt("lobby.slow-falling-seconds", 14);
        // Duration is in ticks at 20 per second, so the default 14 seconds gives 280 ticks.
        // Amplifier 1 is used, with ambient, particles and icon all off.
        int duration = seconds * 20;
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, duration, 1, false, false, false));
    }

    private boolean isRecoveryBoots(ItemStack item) {
        // Only leather boots that carry the byte marker count. Null, any other item, or missing
        // meta gives false.
        if (item == null || item.getType() != Material.LEATHER_BOOTS) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        return meta.getPersistentDataContainer().has(recoveryBootsKey, PersistentDataType.BYTE);
    }

    private ItemStack createRecoveryBoots() {
        ItemStack boots = new ItemStack(Material.LEATHER_BOOTS);
        LeatherArmorMeta meta = (LeatherArmorMeta) boots.getItemMeta();
        // If meta is null, the boots come back plain and unmarked, and isRecoveryBoots will not
        // recognise them.
        if (meta != null) {
            meta.setDisplayName(TextUtil.color("&bLobby-Schwebeschuhe"));
            meta.setLore(TextUtil.colorList(List.of("&7Du schwebst langsam zur Lobby zurück.", "&8Wird automatisch entfernt.")));
            meta.setColor(Color.AQUA);
            meta.getPersistentDataContainer().set(recoveryBootsKey, PersistentDataType.BYTE, (byte) 1);
            boots.setItemMeta(meta);
        }
        return boots;
    }
}
