// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.inventory;

import java.util.Map;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A stack on the cursor is dragged over several slots (raw slot -> new item). */
public class InventoryDragEvent extends InventoryInteractEvent {

    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> newItems;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, Map<Integer, ItemStack> newItems) {
        super(view);
        this.oldCursor = oldCursor;
        this.newItems = Map.copyOf(newItems);
    }

    public ItemStack getOldCursor() {
        return oldCursor;
    }

    public Map<Integer, ItemStack> getNewItems() {
        return newItems;
    }
}
