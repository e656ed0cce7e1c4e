// Stand-in server for this project: a block position of a stand-in world (the type lives in the world).
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import org.bukkit.util.VoxelShape;

public final class StandInBlock implements Block {

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    public StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return world.typeAt(x, y, z);
    }

    public void setType(Material type) {
        world.setTypeAt(x, y, z, type);
    }

    // The stand-in has no block physics, so applyPhysics changes nothing.
    @Override
    public void setType(Material type, boolean applyPhysics) {
        world.setTypeAt(x, y, z, type);
    }

    public StandInBlockState getState() {
        return new StandInBlockState(this, getType());
    }

    @Override
    public Block getRelative(BlockFace face) {
        Vector direction = face.getDirection();
        return getRelative((int) direction.getX(), (int) direction.getY(), (int) direction.getZ());
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return new StandInBlock(world, x + modX, y + modY, z + modZ);
    }

    @Override
    public boolean isPassable() {
        return isPassable(getType());
    }

    /** Air, liquids and non-solid blocks can be walked through; carpets cannot. */
    public static boolean isPassable(Material type) {
        if (isCarpet(type)) {
            return false;
        }
        return type.isAir() || isLiquid(type) || !type.isSolid();
    }

    /** Liquids and the water plants that always stand in water. */
    public static boolean isLiquid(Material type) {
        return type == Material.WATER || type == Material.LAVA || type == Material.BUBBLE_COLUMN
                || type == Material.KELP || type == Material.KELP_PLANT
                || type == Material.SEAGRASS || type == Material.TALL_SEAGRASS;
    }

    private static boolean isCarpet(Material type) {
        return type.name().endsWith("_CARPET");
    }

    // Boxes are relative to the block, as on the server: a full cube for solid blocks, 1/16 high for carpets.
    @Override
    public VoxelShape getCollisionShape() {
        Material type = getType();
        if (isCarpet(type)) {
            return new StandInVoxelShape(new BoundingBox(0, 0, 0, 1, 1.0D / 16.0D, 1));
        }
        if (isPassable(type)) {
            return new StandInVoxelShape();
        }
        return new StandInVoxelShape(new BoundingBox(0, 0, 0, 1, 1, 1));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return ((world.hashCode() * 31 + x) * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "StandInBlock{" + world.getName() + " " + x + "," + y + "," + z + "}";
    }
}
