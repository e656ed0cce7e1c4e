/*
 * Builds Bukkit item stacks for plugin menus, tagging each with a colored name, colored lore,
 * hidden tooltip lines and an action string in the item's persistent data so later code can tell
 * what a click should do. The three public builders each create a base stack and then share
 * applyBaseMeta for name, lore, flags and action. Player heads come from a static per-UUID cache
 * of owner-only templates and are cloned before any menu data is written, so the cached copies
 * never pick up names, lore or actions.
 */
package de.branevan.util;

import de.branevan.BraneVanPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

public final class ItemUtil {

    /**
     * Holds one head per player UUID with only its owner set; entries stay until
     * clearPlayerHeadCache is called, so the map grows with each distinct UUID passed in.
     */
    private static final Map<UUID, ItemStack> PLAYER_HEAD_CACHE = new ConcurrentHashMap<>();

    private ItemUtil() {
    }

    public static ItemStack createMenuItem(
            BraneVanPlugin plugin,
            Material material,
            String name,
            List<String> lore,
            String action
    ) {
        // A null material falls back to stone rather than failing.
        ItemStack item = new ItemStack(material == null ? Material.STONE : material);
        ItemMeta meta = item.getItemMeta();

        // Without meta nothing can be written, so the bare stack is returned with no name, lore or
        // action.
        if (meta == null) {
            return item;
        }

        applyBaseMeta(plugin, meta, name, lore, action);

        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack createAdminItem(
            BraneVanPlugin plugin,
            Material material,
            String name,
            List<String> lore
    ) {
        // A null material falls back to a compass here.
        ItemStack item = new ItemStack(material == null ? Material.COMPASS : material);
        ItemMeta meta = item.getItemMeta();

        if (meta == null) {
            return item;
        }

        // When meta exists the item gets both the fixed action "admin_item" and the admin key set
        // to "true", so it carries two separate tags.
        applyBaseMeta(plugin, meta, name, lore, "admin_item");
        meta.getPersistentDataContainer().set(
                plugin.getAdminItemKey(),
                PersistentDataType.STRING,
                "true"
        );

        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack createPlayerHeadMenuItem(
            BraneVanPlugin plugin,
            UUID uuid,
            String name,
            List<String> lore,
            String action
    ) {
        ItemStack item;

        // A null UUID yields an ownerless head that is never put into the cache.
        if (uuid == null) {
            item = new ItemStack(Material.PLAYER_HEAD);
        } else {
            // computeIfAbsent builds the template once per UUID; the clone keeps the meta changes
            // below off the cached stack.
            item = PLAYER_HEAD_CACHE.computeIfAbsent(uuid, ItemUtil::createCachedPlayerHead).clone();
        }

        // The cast holds because the stack is always a player head, either built just above or
        // taken from the cache.
        SkullMeta meta = (SkullMeta) item.getItemMeta();

        if (meta != null) {
            applyBaseMeta(plugin, meta, name, lore, action);
            item.setItemMeta(meta);
        }

        return item;
    }

    public static int getCachedPlayerHeadCount() {
        return PLAYER_HEAD_CACHE.size();
    }

    public static void clearPlayerHeadCache() {
        PLAYER_HEAD_CACHE.clear();
    }

    /**
     * Runs only inside computeIfAbsent on a cache miss; Bukkit.getOfflinePlayer(uuid) supplies the
     * owner stored in the skull meta.
     */
    private static ItemStack createCachedPlayerHead(UUID uuid) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();

        if (meta != null) {
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(uuid));
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * A null name becomes "&f" before coloring, a null lore leaves any existing lore untouched,
     * and a null or blank action writes no action key, so such items carry no click action.
     */
    private static void applyBaseMeta(
            BraneVanPlugin plugin,
            ItemMeta meta,
            String name,
            List<String> lore,
            String action
    ) {
        meta.setDisplayName(TextUtil.color(name == null ? "&f" : name));

        if (lore != null) {
            List<String> coloredLore = new ArrayList<>();

            for (String line : lore) {
                coloredLore.add(TextUtil.color(line));
            }

            meta.setLore(coloredLore);
        }

        // Attribute, enchantment and extra tooltip lines are hidden on every item that passes
        // through here.
        meta.addItemFlags(
                ItemFlag.HIDE_ATTRIBUTES,
                ItemFlag.HIDE_ENCHANTS,
                ItemFlag.HIDE_ADDITIONAL_TOOLTIP
        );

        if (action != null && !action.isBlank()) {
            meta.getPersistentDataContainer().set(
                    plugin.getMenuActionKey(),
                    PersistentDataType.STRING,
                    action
            );
        }
    }
}
