// Stand-in server for this project: a dropped item stack lying in the world.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandInItem extends StandInEntity implements Item {

    private ItemStack stack;

    public StandInItem(StandInWorld world, Location loc, ItemStack stack) {
        super(world, loc);
        this.stack = stack;
        width = 0.25D;
        height = 0.25D;
    }

    @Override
    public ItemStack getItemStack() {
        return stack;
    }

    public void setItemStack(ItemStack stack) {
        this.stack = stack;
    }
}
