// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A creative-mode player sets a slot of their inventory. */
public class InventoryCreativeEvent extends InventoryClickEvent {

    public InventoryCreativeEvent(InventoryView view, int rawSlot, ItemStack newItem) {
        super(view, rawSlot, false, -1, newItem);
    }
}
