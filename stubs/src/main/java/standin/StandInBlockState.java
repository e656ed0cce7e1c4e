// Stand-in server for this project: a snapshot of a block's type.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/**
 * Keeps only the material, not the block data a Bukkit BlockState snapshots.
 */
public final class StandInBlockState implements BlockState {

    private final Block block;
    private final Material type;

    public StandInBlockState(Block block, Material type) {
        this.block = block;
        this.type = type;
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public Location getLocation() {
        return block.getLocation();
    }

    public Material getType() {
        return type;
    }

    @Override
    public String toString() {
        return "StandInBlockState{" + type + " at " + block + "}";
    }
}
