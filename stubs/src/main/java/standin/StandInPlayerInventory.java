// Stand-in server for this project: a player's inventory (0-35 storage, 36-39 boots..helmet, 40 off-hand).
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    public static final int BOOTS = 36;
    public static final int LEGGINGS = 37;
    public static final int CHESTPLATE = 38;
    public static final int HELMET = 39;
    public static final int OFF_HAND = 40;

    private final HumanEntity owner;

    public StandInPlayerInventory(HumanEntity holder) {
        super(holder, 41, "Crafting");
        this.owner = holder;
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    @Override
    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    @Override
    public void setBoots(ItemStack item) {
        setItem(BOOTS, item);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(CHESTPLATE);
    }

    @Override
    public void setChestplate(ItemStack item) {
        setItem(CHESTPLATE, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return getItem(OFF_HAND);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }
}
