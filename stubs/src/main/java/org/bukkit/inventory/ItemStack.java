// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInItemMeta;

/**
 * Unlike Bukkit's ItemStack, equals and hashCode are not overridden, so stacks compare by
 * identity.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    // Null until meta is set; getItemMeta then hands out a fresh meta for the material.
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public ItemMeta getItemMeta() {
        if (type == null || type.isAir()) {
            return null;
        }
        return meta != null ? meta.copy() : StandInItemMeta.forMaterial(type);
    }

    /**
     * Meta is stored without Bukkit's check that it fits the material; Bukkit returns false for
     * meta that does not fit.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type == null || type.isAir()) {
            return false;
        }
        meta = itemMeta == null ? null : ((StandInItemMeta) itemMeta).copy();
        return true;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
