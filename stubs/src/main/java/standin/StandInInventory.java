// Stand-in server for this project: a chest-like inventory (menus from Bukkit.createInventory) holding live stacks.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public String title() {
        return title;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    // Slots addItem and firstEmpty may use; the player inventory limits this to its 36 storage slots.
    protected int storageSize() {
        return items.length;
    }

    // The stored stack itself, so changing it changes the inventory; empty slots give null.
    @Override
    public ItemStack getItem(int index) {
        ItemStack item = items[index];
        if (item != null && (item.getType() == null || item.getType().isAir() || item.getAmount() <= 0)) {
            items[index] = null;
            return null;
        }
        return item;
    }

    // Stores a copy, as the server does; null or air clears the slot.
    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i];
            if (item == null) {
                throw new IllegalArgumentException("Gegenstand darf nicht null sein");
            }
            int remaining = item.getAmount();
            int max = maxStack(item.getType());
            // First top up matching stacks, then fill empty slots.
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack present = getItem(slot);
                if (present != null && isSimilar(present, item) && present.getAmount() < max) {
                    int moved = Math.min(remaining, max - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, max));
                    items[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    public int firstEmpty() {
        for (int slot = 0; slot < storageSize(); slot++) {
            if (getItem(slot) == null) {
                return slot;
            }
        }
        return -1;
    }

    public ItemStack[] getContents() {
        for (int slot = 0; slot < items.length; slot++) {
            getItem(slot);
        }
        return Arrays.copyOf(items, items.length);
    }

    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), storageSize());
    }

    public void clear() {
        Arrays.fill(items, null);
    }

    private static boolean isSimilar(ItemStack a, ItemStack b) {
        return a.getType() == b.getType() && Objects.equals(a.getItemMeta(), b.getItemMeta());
    }

    private static int maxStack(Material type) {
        String name = type.name();
        // Only the types and name endings checked here get a smaller stack limit; any other, such
        // as a pickaxe, a shovel or a potion, stacks to 64 here, though the server allows one.
        if (type == Material.ENDER_PEARL || type == Material.SNOWBALL || name.endsWith("_BANNER")) {
            return 16;
        }
        if (name.endsWith("_SWORD") || name.endsWith("_AXE") || name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE")
                || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS") || name.endsWith("_BED") || type == Material.BOW
                || type == Material.ELYTRA || type == Material.SHIELD || type == Material.SPYGLASS
                || type == Material.WRITABLE_BOOK) {
            return 1;
        }
        return 64;
    }
}
