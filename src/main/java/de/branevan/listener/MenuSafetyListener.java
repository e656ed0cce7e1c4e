package de.branevan.listener;

import de.branevan.gui.BraneVanMenuHolder;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Safety net beside GuiListener: while a plugin menu is open, no click or drag may move items,
 * including shift-clicks from the player's own inventory into the menu. It runs first, so every
 * later handler already sees the event cancelled; GuiListener still handles the menu actions.
 */
public final class MenuSafetyListener implements Listener {

    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof BraneVanMenuHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof BraneVanMenuHolder) {
            event.setCancelled(true);
        }
    }
}
