// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import standin.StandInInventory;
import standin.StandInInventoryView;

/**
 * A click into an open inventory view. Raw slots below the top inventory's size belong to it,
 * the rest to the clicker's own inventory (27 storage slots, then the hotbar).
 */
public class InventoryClickEvent extends InventoryInteractEvent {

    private final int rawSlot;
    private final boolean rightClick;
    private final int hotbarButton;
    private final ItemStack cursor;

    public InventoryClickEvent(InventoryView view, int rawSlot, boolean rightClick, int hotbarButton, ItemStack cursor) {
        super(view);
        this.rawSlot = rawSlot;
        this.rightClick = rightClick;
        this.hotbarButton = hotbarButton;
        this.cursor = cursor;
    }

    /** The live stack in the clicked slot, null for a click outside the window. */
    public ItemStack getCurrentItem() {
        if (rawSlot < 0) return null;
        Inventory top = getView().getTopInventory();
        if (rawSlot < top.getSize()) return itemAt(top, rawSlot);
        int slot = rawSlot - top.getSize();
        if (slot >= 36 || !(getView() instanceof StandInInventoryView view)) return null;
        return itemAt(view.getBottomInventory(), slot < 27 ? slot + 9 : slot - 27);
    }

    private static ItemStack itemAt(Inventory inventory, int slot) {
        if (inventory instanceof PlayerInventory playerInventory) return playerInventory.getItem(slot);
        return inventory instanceof StandInInventory standIn ? standIn.getItem(slot) : null;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    /** The number key pressed (0-8), or -1 if none. */
    public int getHotbarButton() {
        return hotbarButton;
    }

    public boolean isRightClick() {
        return rightClick;
    }
}
