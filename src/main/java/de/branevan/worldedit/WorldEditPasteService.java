/*
 * Pastes WorldEdit schematic files into a Bukkit world and computes where a pasted schematic lies
 * without pasting it. paste reads the file into a clipboard, logs its size and target, and runs a
 * paste operation in a history-free edit session, logging the duration on success or failure.
 * getPastedBounds needs only the region offsets relative to the clipboard origin, which are cached
 * per canonical file path and reused until the file's modification time or length changes.
 */
package de.branevan.worldedit;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardReader;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.function.operation.Operations;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.session.ClipboardHolder;
import com.sk89q.worldedit.util.SideEffectSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public final class WorldEditPasteService {

    /**
     * Keyed by canonical path; two concurrent misses may both read the file and store equal
     * entries.
     */
    private static final Map<String, CachedOffsets> OFFSETS_CACHE = new ConcurrentHashMap<>();

    private WorldEditPasteService() {
    }

    /**
     * Copies entities by default.
     */
    public static void paste(File file, Location location, boolean ignoreAir) throws Exception {
        paste(file, location, ignoreAir, true);
    }

    public static void paste(File file, Location location, boolean ignoreAir, boolean copyEntities) throws Exception {
        // Throws IllegalArgumentException before any reading when the file is missing or not a
        // regular file, or the location has no world.
        validate(file, location);

        long startedAt = System.nanoTime();
        Clipboard clipboard = readClipboard(file);

        BlockVector3 minimum = clipboard.getRegion().getMinimumPoint();
        BlockVector3 maximum = clipboard.getRegion().getMaximumPoint();

        // The long cast keeps the size math from overflowing int; a region from x=-2 to x=3 gives
        // width 3 - (-2) + 1 = 6.
        long width = (long) maximum.x() - minimum.x() + 1L;
        long height = (long) maximum.y() - minimum.y() + 1L;
        long length = (long) maximum.z() - minimum.z() + 1L;
        // The volume is only logged; on overflow it shows Long.MAX_VALUE.
        long volume = safeVolume(width, height, length);

        Bukkit.getLogger().info("[BraneVan/Paste] Start: " + file.getName()
                + " | " + width + "x" + height + "x" + length
                + " | Volumen " + volume
                + " | Ziel " + location.getWorld().getName()
                + " " + location.getBlockX()
                + " " + location.getBlockY()
                + " " + location.getBlockZ()
                + " | Luft ignorieren: " + ignoreAir
                + " | Entities: " + copyEntities);

        // Try-with-resources closes the EditSession, which flushes its changes; failures while
        // closing land in the catch as well.
        try (EditSession editSession = WorldEdit.getInstance().newEditSession(BukkitAdapter.adapt(location.getWorld()))) {
            // No side effects and no undo history keep large pastes lighter, and the ticking
            // watchdog lets WorldEdit tick the server watchdog while the paste runs.
            editSession.setSideEffectApplier(SideEffectSet.none());
            editSession.setTrackingHistory(false);
            editSession.setTickingWatchdog(true);

            // The clipboard origin lands on the target block, so the region ends up shifted by its
            // offsets from that origin, which is what getPastedBounds reproduces.
            Operation operation = new ClipboardHolder(clipboard)
                    .createPaste(editSession)
                    .to(BlockVector3.at(location.getBlockX(), location.getBlockY(), location.getBlockZ()))
                    .ignoreAirBlocks(ignoreAir)
                    .copyEntities(copyEntities)
                    .build();

            // Runs the whole operation to completion on the calling thread.
            Operations.complete(operation);
        } catch (Throwable throwable) {
            long durationMs = (System.nanoTime() - startedAt) / 1_000_000L;
            Bukkit.getLogger().log(Level.SEVERE, "[BraneVan/Paste] Fehlgeschlagen nach "
                    + durationMs + " ms: " + file.getName(), throwable);
            // Exceptions are rethrown unchanged after logging; other Throwables, such as Errors,
            // are wrapped in a RuntimeException.
            if (throwable instanceof Exception exception) {
                throw exception;
            }
            throw new RuntimeException("WorldEdit-Paste ist fehlgeschlagen.", throwable);
        }

        long durationMs = (System.nanoTime() - startedAt) / 1_000_000L;
        Bukkit.getLogger().info("[BraneVan/Paste] Fertig: " + file.getName() + " nach " + durationMs + " ms");
    }

    /**
     * Validates like paste, then adds the cached offsets to the block coordinates. With x offsets
     * -5..4 and a paste at x=100, minX is 95, maxX is 104 and centerX is (95 + 104 + 1) / 2.0 =
     * 100.0, the middle between the outer faces of blocks 95 and 104; Y gets no center.
     */
    public static PastedBounds getPastedBounds(File file, Location pasteOrigin) throws Exception {
        validate(file, pasteOrigin);

        CachedOffsets offsets = getCachedOffsets(file);
        int pasteX = pasteOrigin.getBlockX();
        int pasteY = pasteOrigin.getBlockY();
        int pasteZ = pasteOrigin.getBlockZ();

        int minX = pasteX + offsets.minXOffset();
        int maxX = pasteX + offsets.maxXOffset();
        int minY = pasteY + offsets.minYOffset();
        int maxY = pasteY + offsets.maxYOffset();
        int minZ = pasteZ + offsets.minZOffset();
        int maxZ = pasteZ + offsets.maxZOffset();

        double centerX = (minX + maxX + 1) / 2.0D;
        double centerZ = (minZ + maxZ + 1) / 2.0D;

        return new PastedBounds(minX, maxX, minY, maxY, minZ, maxZ, centerX, centerZ);
    }

    private static CachedOffsets getCachedOffsets(File file) throws Exception {
        // Canonical paths let different spellings of one file share an entry.
        String key = canonicalPath(file);
        long modified = file.lastModified();
        long length = file.length();
        CachedOffsets cached = OFFSETS_CACHE.get(key);

        // A cached entry counts only while modification time and length both match; any change
        // rereads the file and replaces the entry.
        if (cached != null
                && cached.lastModified() == modified
                && cached.fileLength() == length) {
            return cached;
        }

        Clipboard clipboard = readClipboard(file);
        BlockVector3 origin = clipboard.getOrigin();
        BlockVector3 minimum = clipboard.getRegion().getMinimumPoint();
        BlockVector3 maximum = clipboard.getRegion().getMaximumPoint();
        CachedOffsets loaded = new CachedOffsets(
                minimum.x() - origin.x(),
                maximum.x() - origin.x(),
                minimum.y() - origin.y(),
                maximum.y() - origin.y(),
                minimum.z() - origin.z(),
                maximum.z() - origin.z(),
                modified,
                length
        );
        OFFSETS_CACHE.put(key, loaded);
        return loaded;
    }

    private static Clipboard readClipboard(File file) throws Exception {
        // findByFile picks a reader for the file; null means WorldEdit knows no format for it,
        // which is raised as IllegalArgumentException.
        ClipboardFormat format = ClipboardFormats.findByFile(file);

        if (format == null) {
            throw new IllegalArgumentException("Unbekanntes Schematic-Format: " + file.getName());
        }

        // Both the stream and the reader are closed after reading, even when reading fails.
        try (FileInputStream input = new FileInputStream(file); ClipboardReader reader = format.getReader(input)) {
            return reader.read();
        }
    }

    private static void validate(File file, Location location) {
        if (file == null || !file.exists() || !file.isFile()) {
            throw new IllegalArgumentException("Schematic-Datei fehlt.");
        }

        if (location == null || location.getWorld() == null) {
            throw new IllegalArgumentException("Zielposition oder Welt fehlt.");
        }
    }

    /**
     * Returns Long.MAX_VALUE instead of a wrapped value when the product overflows.
     */
    private static long safeVolume(long width, long height, long length) {
        try {
            return Math.multiplyExact(Math.multiplyExact(width, height), length);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Falls back to the absolute path when resolving fails, so the file still gets a cache key.
     */
    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException exception) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Offsets of the region corners from the clipboard origin, plus the file's modification time
     * and length used to detect a stale entry.
     */
    private record CachedOffsets(
            int minXOffset,
            int maxXOffset,
            int minYOffset,
            int maxYOffset,
            int minZOffset,
            int maxZOffset,
            long lastModified,
            long fileLength
    ) {
    }

    /**
     * World block bounds, inclusive at both ends, with horizontal centers measured on block edges.
     */
    public record PastedBounds(
            int minX,
            int maxX,
            int minY,
            int maxY,
            int minZ,
            int maxZ,
            double centerX,
            double centerZ
    ) {
    }
}
