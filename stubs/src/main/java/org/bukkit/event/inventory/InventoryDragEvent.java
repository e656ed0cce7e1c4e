// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A stack on the cursor is dragged over several slots (raw slot -> new item). */
public class InventoryDragEvent extends InventoryInteractEvent {

    private final ItemStack oldCursor;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor) {
        super(view);
        this.oldCursor = oldCursor;
    }

    public ItemStack getOldCursor() {
        return oldCursor;
    }
}
