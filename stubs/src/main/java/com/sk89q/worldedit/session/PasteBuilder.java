// Stand-in of the Paper/WorldEdit API, written for this project.
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.bukkit.BukkitWorld;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.function.operation.PasteOperation;
import com.sk89q.worldedit.math.BlockVector3;

public class PasteBuilder {

    private final Clipboard clipboard;
    private final Extent targetExtent;
    private BlockVector3 to = BlockVector3.at(0, 0, 0);
    private boolean ignoreAirBlocks;

    PasteBuilder(Clipboard clipboard, Extent targetExtent) {
        this.clipboard = clipboard;
        this.targetExtent = targetExtent;
    }

    public PasteBuilder to(BlockVector3 to) {
        this.to = to;
        return this;
    }

    public PasteBuilder ignoreAirBlocks(boolean ignoreAirBlocks) {
        this.ignoreAirBlocks = ignoreAirBlocks;
        return this;
    }

    // Accepted and ignored: the reader loads no entities.
    public PasteBuilder copyEntities(boolean copyEntities) {
        return this;
    }

    // The stand-in only pastes its own clipboards into edit sessions of Bukkit worlds.
    public Operation build() {
        BukkitWorld world = (BukkitWorld) ((EditSession) targetExtent).getWorld();
        return new PasteOperation((BlockArrayClipboard) clipboard, world.getWorld(), to, ignoreAirBlocks);
    }
}
