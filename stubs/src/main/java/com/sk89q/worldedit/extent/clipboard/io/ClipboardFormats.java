// Stand-in of the Paper/WorldEdit API, written for this project.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

public final class ClipboardFormats {

    private ClipboardFormats() {
    }

    /** Recognises Sponge schematics by their ending or, failing that, by their gzip-compressed NBT content. */
    public static ClipboardFormat findByFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".schem") || name.endsWith(".schematic")) {
            return BuiltInClipboardFormat.SPONGE_SCHEMATIC;
        }
        try (InputStream input = new FileInputStream(file)) {
            Map.Entry<String, CompoundBinaryTag> root = BinaryTagIO.unlimitedReader().readNamed(input, BinaryTagIO.Compression.GZIP);
            if (root.getKey().equals("Schematic") || root.getValue().get("Schematic") instanceof CompoundBinaryTag) {
                return BuiltInClipboardFormat.SPONGE_SCHEMATIC;
            }
        } catch (IOException | RuntimeException ignored) {
            // Not gzip-compressed NBT.
        }
        return null;
    }
}
