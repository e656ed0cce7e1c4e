// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.VoxelShape;

public interface Block {

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    void setType(Material type, boolean applyPhysics);

    Block getRelative(BlockFace face);

    Block getRelative(int modX, int modY, int modZ);

    boolean isPassable();

    VoxelShape getCollisionShape();
}
