// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
