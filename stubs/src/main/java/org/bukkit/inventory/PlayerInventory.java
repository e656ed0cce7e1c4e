// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * Declares only part of the player inventory API in this stub: Bukkit's PlayerInventory also has
 * helmet, leggings and main-hand methods, which are not declared here.
 */
public interface PlayerInventory extends Inventory {
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    int firstEmpty();

    ItemStack[] getContents();

    ItemStack[] getStorageContents();

    void clear();

    ItemStack getBoots();

    void setBoots(ItemStack item);

    ItemStack getChestplate();

    void setChestplate(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);
}
