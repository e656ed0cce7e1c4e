/*
 * Stops players from dropping admin items. On each drop the stack's persistent data is read under
 * the plugin's admin-item key, and a value of "true" in any letter case cancels the drop and
 * removes the dropped item entity.
 */
package de.branevan.listener;

import de.branevan.BraneVanPlugin;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class AdminItemListener implements Listener {
    private final BraneVanPlugin plugin;

    public AdminItemListener(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        ItemStack item = event.getItemDrop().getItemStack();
        if (isAdminItem(item)) {
            event.setCancelled(true);
            event.getItemDrop().remove();
        }
    }

    private boolean isAdminItem(ItemStack item) {
        // Null stacks, air and stacks without item meta never count as admin items.
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) return false;
        var data = item.getItemMeta().getPersistentDataContainer();
        String value = data.get(plugin.getAdminItemKey(), PersistentDataType.STRING);
        return "true".equalsIgnoreCase(value);
    }
}
