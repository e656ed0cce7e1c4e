// Stand-in of the Paper/WorldEdit API, written for this project.
package com.sk89q.worldedit.extent.clipboard.io;

import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;

/**
 * Reads the blocks of a Sponge schematic. Version 1 and 2 keep Palette and BlockData in the
 * "Schematic" root; version 3 nests the root in an unnamed compound and the blocks in
 * Schematic.Blocks.{Palette,Data}. Entities and block entities are not read.
 *
 * <p>The region spans Offset .. Offset + size - 1 and the origin is (0, 0, 0), so a paste at p puts
 * schematic block (x, y, z) at p + Offset + (x, y, z). Files written by WorldEdit keep the real
 * paste offset in Metadata.WEOffsetX/Y/Z; when present the origin is Offset - WEOffset.</p>
 */
public final class SpongeSchematicReader implements ClipboardReader {

    private static final String AIR = "minecraft:air";

    private final InputStream inputStream;

    public SpongeSchematicReader(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public Clipboard read() throws IOException {
        CompoundBinaryTag root = BinaryTagIO.unlimitedReader().read(inputStream, BinaryTagIO.Compression.GZIP);
        CompoundBinaryTag schematic = root.get("Schematic") instanceof CompoundBinaryTag nested ? nested : root;
        int version = schematic.getInt("Version", 1);

        int width = schematic.getShort("Width", (short) 0) & 0xFFFF;
        int height = schematic.getShort("Height", (short) 0) & 0xFFFF;
        int length = schematic.getShort("Length", (short) 0) & 0xFFFF;
        if (width == 0 || height == 0 || length == 0) {
            throw new IOException("Schematic ohne Groesse (Width/Height/Length fehlen).");
        }

        int[] offset = schematic.getIntArray("Offset", new int[3]);
        if (offset.length < 3) {
            offset = new int[3];
        }
        BlockVector3 minimum = BlockVector3.at(offset[0], offset[1], offset[2]);
        BlockVector3 origin = BlockVector3.at(0, 0, 0);
        CompoundBinaryTag metadata = schematic.getCompound("Metadata", CompoundBinaryTag.empty());
        if (metadata.get("WEOffsetX") != null) {
            origin = BlockVector3.at(
                    minimum.x() - metadata.getInt("WEOffsetX", 0),
                    minimum.y() - metadata.getInt("WEOffsetY", 0),
                    minimum.z() - metadata.getInt("WEOffsetZ", 0));
        }

        CompoundBinaryTag blockContainer = version >= 3
                ? schematic.getCompound("Blocks", CompoundBinaryTag.empty())
                : schematic;
        CompoundBinaryTag paletteTag = blockContainer.getCompound("Palette", CompoundBinaryTag.empty());
        byte[] data = blockContainer.getByteArray(version >= 3 ? "Data" : "BlockData", new byte[0]);

        int paletteSize = 1;
        for (String id : paletteTag.keySet()) {
            paletteSize = Math.max(paletteSize, paletteTag.getInt(id, 0) + 1);
        }
        String[] palette = new String[paletteSize];
        Arrays.fill(palette, AIR);
        for (String id : paletteTag.keySet()) {
            BinaryTag index = paletteTag.get(id);
            if (index instanceof IntBinaryTag number && number.value() >= 0) {
                palette[number.value()] = id;
            }
        }

        int[] blocks = new int[width * height * length];
        int position = 0;
        int index = 0;
        // Var-int: seven bits per byte, low bits first; the high bit marks a following byte.
        while (position < data.length && index < blocks.length) {
            int value = 0;
            int shift = 0;
            byte current;
            do {
                if (position >= data.length) {
                    throw new IOException("BlockData endet mitten in einem Wert.");
                }
                current = data[position++];
                value |= (current & 0x7F) << shift;
                shift += 7;
            } while ((current & 0x80) != 0);
            if (value < 0 || value >= palette.length) {
                throw new IOException("Unbekannter Palettenindex: " + value);
            }
            blocks[index++] = value;
        }
        if (index < blocks.length && data.length > 0) {
            throw new IOException("BlockData zu kurz: " + index + " von " + blocks.length + " Bloecken.");
        }

        BlockVector3 maximum = BlockVector3.at(minimum.x() + width - 1, minimum.y() + height - 1, minimum.z() + length - 1);
        return new BlockArrayClipboard(new CuboidRegion(minimum, maximum), origin, palette, blocks);
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }
}
