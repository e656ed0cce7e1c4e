// Stand-in of the Paper/WorldEdit API, written for this project.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.InputStream;

/** The only format the stand-in reads: Sponge schematics (versions 1 to 3, gzip-compressed NBT). */
public enum BuiltInClipboardFormat implements ClipboardFormat {
    SPONGE_SCHEMATIC;

    @Override
    public ClipboardReader getReader(InputStream inputStream) {
        return new SpongeSchematicReader(inputStream);
    }
}
