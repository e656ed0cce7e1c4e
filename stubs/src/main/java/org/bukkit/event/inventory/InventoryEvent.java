// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import standin.StandInInventoryView;

/** Base of events about an open inventory view. */
public abstract class InventoryEvent extends Event {

    protected InventoryView transaction;

    public InventoryEvent(InventoryView transaction) {
        this.transaction = transaction;
    }

    public Inventory getInventory() {
        return transaction.getTopInventory();
    }

    public InventoryView getView() {
        return transaction;
    }

    // The player looking at the view (the stand-in's views know it).
    static HumanEntity viewer(InventoryView view) {
        return view instanceof StandInInventoryView v ? v.getPlayer() : null;
    }
}
