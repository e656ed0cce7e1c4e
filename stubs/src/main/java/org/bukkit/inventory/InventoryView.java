// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();

    String getTitle();
}
