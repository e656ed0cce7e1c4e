/*
 * Builds Bukkit inventories owned by a fresh instance of this class. create assigns the field
 * after construction because the holder must already exist to be passed into createInventory.
 */
package de.branevan.gui;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class BraneVanMenuHolder implements InventoryHolder {
    private Inventory inventory;

    private BraneVanMenuHolder() {
    }

    public static Inventory create(int size, String title) {
        BraneVanMenuHolder holder = new BraneVanMenuHolder();
        holder.inventory = Bukkit.createInventory(holder, size, title);
        return holder.inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
