/*
 * Tracks combat tags: a per-UUID expiry time and the player last fought. tag() sets both entries
 * for both players, and removeTag keeps the two maps in step. A repeating task about once a second
 * shows each online tagged player a countdown and drops expired tags, while isTagged also expires
 * tags as it reads them. punishCombatLog turns a live tag into an inventory drop and a timed ban
 * through the ban manager.
 */
package de.branevan.combat;

import de.branevan.BraneVanPlugin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public final class CombatManager {
    private final BraneVanPlugin plugin;
    private final Map<UUID, Long> taggedUntil = new HashMap<>();
    private final Map<UUID, UUID> lastOpponent = new HashMap<>();
    private BukkitTask task;

    public CombatManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    public void startTask() {
        if (task != null) {
            task.cancel();
        }
        // Cancelling any earlier task keeps a single timer running; 20 ticks of delay and period
        // is about one second at the normal tick rate.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        taggedUntil.clear();
        lastOpponent.clear();
    }

    public void tag(Player first, Player second) {
        if (first == null || second == null) {
            return;
        }
        // While PvP is off no tag is set, so hits in peaceful phases never cause a combat-log ban.
        if (!plugin.getPhaseManager().isPvpEnabled()) {
            return;
        }
        int seconds = plugin.getConfig().getInt("combat.tag-seconds", 30);
        // The multiply happens in long arithmetic; with the default 30 this gives now + 30000 ms.
        long until = System.currentTimeMillis() + seconds * 1000L;
        taggedUntil.put(first.getUniqueId(), until);
        taggedUntil.put(second.getUniqueId(), until);
        // Each new hit overwrites the previous opponent, so only the latest fight partner is kept.
        lastOpponent.put(first.getUniqueId(), second.getUniqueId());
        lastOpponent.put(second.getUniqueId(), first.getUniqueId());
    }

    public boolean isTagged(Player player) {
        if (player == null) {
            return false;
        }
        Long until = taggedUntil.get(player.getUniqueId());
        if (until == null) {
            return false;
        }
        // Expired tags are removed here instead of waiting for the next tick.
        if (until <= System.currentTimeMillis()) {
            taggedUntil.remove(player.getUniqueId());
            lastOpponent.remove(player.getUniqueId());
            return false;
        }
        return true;
    }

    public long getSecondsLeft(Player player) {
        Long until = taggedUntil.get(player.getUniqueId());
        if (until == null) {
            return 0L;
        }
        // This does not prune expired tags; it truncates, so 29999 ms left reports 29 and a past
        // expiry reports 0.
        return Math.max(0L, (until - System.currentTimeMillis()) / 1000L);
    }

    public UUID getLastOpponent(Player player) {
        if (player == null || !isTagged(player)) {
            return null;
        }
        UUID opponent = lastOpponent.get(player.getUniqueId());
        // A player tagged against themselves points at their own UUID and is reported as having no
        // opponent.
        if (opponent == null || opponent.equals(player.getUniqueId())) {
            return null;
        }
        return opponent;
    }

    public void removeTag(Player player) {
        if (player == null) {
            return;
        }
        removeTag(player.getUniqueId());
    }

    public void removeTag(UUID uuid) {
        if (uuid == null) {
            return;
        }
        taggedUntil.remove(uuid);
        lastOpponent.remove(uuid);
    }

    public int clearTagsFor(String nameOrUuid) {
        if (nameOrUuid == null || nameOrUuid.isBlank()) {
            return 0;
        }
        String input = nameOrUuid.trim();
        try {
            UUID uuid = UUID.fromString(input);
            // Returns 1 only when a tag entry existed, even an expired one not yet pruned.
            boolean existed = taggedUntil.containsKey(uuid);
            removeTag(uuid);
            return existed ? 1 : 0;
        } catch (IllegalArgumentException ignored) {
        }

        List<UUID> matches = new ArrayList<>();
        // The key set is copied so the loop can call removeTag safely; a UUID whose offline player
        // has no name cannot match.
        for (UUID uuid : new ArrayList<>(taggedUntil.keySet())) {
            String name = Bukkit.getOfflinePlayer(uuid).getName();
            if (name != null && name.equalsIgnoreCase(input)) {
                matches.add(uuid);
            }
        }
        for (UUID uuid : matches) {
            removeTag(uuid);
        }
        return matches.size();
    }

    public void clearAllTags() {
        taggedUntil.clear();
        lastOpponent.clear();
    }

    public void punishCombatLog(Player player) {
        if (player == null || !isTagged(player)) {
            return;
        }

        // Removing the tag first means a second call for the same player stops at the isTagged
        // check and is not punished twice.
        removeTag(player);

        boolean dropInventory = plugin.getConfig().getBoolean("combat.logout-drops-inventory", true);
        if (dropInventory && player.getWorld() != null) {
            for (ItemStack item : player.getInventory().getContents()) {
                if (item == null || item.getType() == Material.AIR) {
                    continue;
                }
                // Each stack is cloned before dropping, because the inventory is cleared right
                // afterwards.
                player.getWorld().dropItemNaturally(player.getLocation(), item.clone());
            }
            player.getInventory().clear();
        }

        // An hour count of 0 or less still bans for one second, due to the minimum enforced in
        // addBan.
        int hours = plugin.getConfig().getInt("combat.logout-ban-hours", 24);
        plugin.getBanManager().addBan(player.getUniqueId(), player.getName(), Duration.ofHours(hours), "Combat-Logging");
        Bukkit.broadcast(Component.text("Craft CUBE Clash: " + player.getName() + " hat Combat-Logging begangen."));
    }

    private void tick() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> iterator = taggedUntil.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            // Expiry uses the same rule as isTagged: an end time equal to now counts as expired.
            if (entry.getValue() <= now) {
                Player player = Bukkit.getPlayer(entry.getKey());
                if (player != null) {
                    player.sendActionBar(Component.text("Du bist nicht mehr im Kampf."));
                }
                lastOpponent.remove(entry.getKey());
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the map.
                iterator.remove();
            } else {
                Player player = Bukkit.getPlayer(entry.getKey());
                if (player != null) {
                    // The countdown is floored to whole seconds, so a tag with 1500 ms left shows
                    // 1.
                    long seconds = Math.max(0L, (entry.getValue() - now) / 1000L);
                    player.sendActionBar(Component.text("Du bist im Kampf: noch " + seconds + " Sekunden"));
                }
            }
        }
    }
}
