// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A dropped item stack lying in the world. */
public interface Item extends Entity {

    ItemStack getItemStack();
}
