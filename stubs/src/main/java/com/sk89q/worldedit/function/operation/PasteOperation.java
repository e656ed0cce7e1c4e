// Stand-in of the Paper/WorldEdit API, written for this project.
package com.sk89q.worldedit.function.operation;

import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.math.BlockVector3;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.World;

/** Writes the clipboard's blocks into a Bukkit world; region position r lands at to + (r - origin). */
public final class PasteOperation implements Operation {

    private final BlockArrayClipboard clipboard;
    private final World world;
    private final BlockVector3 to;
    private final boolean ignoreAirBlocks;

    public PasteOperation(BlockArrayClipboard clipboard, World world, BlockVector3 to, boolean ignoreAirBlocks) {
        this.clipboard = clipboard;
        this.world = world;
        this.to = to;
        this.ignoreAirBlocks = ignoreAirBlocks;
    }

    void run() {
        String[] palette = clipboard.getPalette();
        Material[] materials = new Material[palette.length];
        for (int i = 0; i < palette.length; i++) {
            materials[i] = toMaterial(palette[i]);
        }

        BlockVector3 minimum = clipboard.getRegion().getMinimumPoint();
        BlockVector3 maximum = clipboard.getRegion().getMaximumPoint();
        BlockVector3 origin = clipboard.getOrigin();
        int width = maximum.x() - minimum.x() + 1;
        int height = maximum.y() - minimum.y() + 1;
        int length = maximum.z() - minimum.z() + 1;
        int baseX = to.x() + minimum.x() - origin.x();
        int baseY = to.y() + minimum.y() - origin.y();
        int baseZ = to.z() + minimum.z() - origin.z();
        int[] blocks = clipboard.getBlocks();

        for (int y = 0; y < height; y++) {
            int worldY = baseY + y;
            // Blocks outside the world's height range are dropped.
            if (worldY < world.getMinHeight() || worldY >= world.getMaxHeight()) {
                continue;
            }
            for (int z = 0; z < length; z++) {
                for (int x = 0; x < width; x++) {
                    Material material = materials[blocks[x + z * width + y * width * length]];
                    if (ignoreAirBlocks && material.isAir()) {
                        continue;
                    }
                    // Only the bare material is set, with physics off, so the block states that
                    // toMaterial cuts off (facing, part and the like) are lost, unlike a WorldEdit
                    // paste, which writes the full block state.
                    world.getBlockAt(baseX + x, worldY, baseZ + z).setType(material, false);
                }
            }
        }
    }

    /** "minecraft:red_bed[facing=north,part=head]" becomes RED_BED. */
    private static Material toMaterial(String id) {
        String name = id;
        int states = name.indexOf('[');
        if (states >= 0) {
            name = name.substring(0, states);
        }
        if (name.startsWith("minecraft:")) {
            name = name.substring("minecraft:".length());
        }
        name = name.toUpperCase(Locale.ROOT);
        if (name.equals("CAVE_AIR") || name.equals("VOID_AIR")) {
            return Material.AIR;
        }
        try {
            return Material.valueOf(name);
        } catch (IllegalArgumentException unknown) {
            // The stand-in Material holds only the blocks the plug-in needs; any other block
            // becomes stone so the shape of the schematic stays intact.
            return Material.STONE;
        }
    }
}
