// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.inventory;

public interface Inventory {
    InventoryHolder getHolder();

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);
}
