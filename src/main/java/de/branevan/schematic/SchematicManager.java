/*
 * Indexes .schem and .schematic files in the world's schematics folder and resolves requested
 * names to files for WorldEdit pasting. forceRefresh rebuilds an immutable snapshot of entries
 * plus a sorted name list and sets an expiry time. Readers call refreshIfNeeded first, and a
 * lookup that misses, or whose file is gone, forces a rebuild. Names are matched by lowercase file
 * name only, so folder parts of a request are ignored. A set of main-island names is kept out of
 * the team list.
 */
package de.branevan.schematic;

import de.branevan.BraneVanPlugin;
import de.branevan.worldedit.WorldEditHook;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.Location;

/**
 * Verwaltet Schematics mit einem zeitgesteuerten Datei-Cache.
 *
 * <p>Die Dateinamen der Hauptinsel sind intern reserviert und werden nicht als normale Teambasis angezeigt.</p>
 */
public final class SchematicManager {

    private static final String DEFAULT_MAIN_ISLAND_SCHEMATIC = "ccc-bedwars-main-island.schem";

    private final BraneVanPlugin plugin;
    private final WorldEditHook worldEditHook;
    /**
     * The snapshot is replaced whole and is volatile, so readers see a complete index without
     * locking. Only the synchronized forceRefresh writes it.
     */
    private volatile CacheSnapshot cache = new CacheSnapshot(Map.of(), List.of());
    private volatile long nextRefreshAtMillis;

    public SchematicManager(BraneVanPlugin plugin, WorldEditHook worldEditHook) {
        this.plugin = plugin;
        this.worldEditHook = worldEditHook;
        forceRefresh();
    }

    public File getSchematicsFolder() {
        File folder = new File(plugin.getWorldDataFolder(), "schematics");
        if (!folder.exists()) {
            // Creating the folder here means the first cache build already finds a schematics
            // folder, even if it is empty.
            folder.mkdirs();
        }
        return folder;
    }

    public List<File> getSearchFolders() {
        return List.of(getSchematicsFolder());
    }

    public List<String> listSchematics() {
        refreshIfNeeded();
        return new ArrayList<>(cache.displayNames());
    }

    /**
     * Liefert nur Schematics, die als Teambasis im Setup ausgewählt werden dürfen.
     * Die feste Hauptinsel bleibt bewusst außen vor.
     */
    public List<String> listTeamSchematics() {
        refreshIfNeeded();
        List<String> result = new ArrayList<>();
        for (String name : cache.displayNames()) {
            if (!isReservedMainIsland(name)) {
                result.add(name);
            }
        }
        return result;
    }

    public synchronized void forceRefresh() {
        LinkedHashMap<String, CacheEntry> index = new LinkedHashMap<>();
        for (File folder : getSearchFolders()) {
            scanFolder(folder, index);
        }
        List<String> names = new ArrayList<>();
        for (CacheEntry entry : index.values()) {
            names.add(entry.displayName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        // The comparison with the old list only decides whether to log; the snapshot is replaced
        // either way.
        boolean cacheChanged = !names.equals(cache.displayNames());
        cache = new CacheSnapshot(Map.copyOf(index), List.copyOf(names));
        // Cache lifetime comes from config (default 120 seconds) and is clamped to at least 10, so
        // a configured 3 becomes 10 and the expiry is set 10000 ms ahead.
        long cacheSeconds = Math.max(10L, plugin.getConfig().getLong("performance.schematic-cache-seconds", 120L));
        nextRefreshAtMillis = System.currentTimeMillis() + cacheSeconds * 1000L;
        if (cacheChanged) {
            plugin.getLogger().info("Schematic-Cache aktualisiert: " + names.size() + " Datei(en) aus " + getSearchFolders().size() + " Ordnern.");
        }
    }

    public int getCachedSchematicCount() {
        refreshIfNeeded();
        return cache.displayNames().size();
    }

    public boolean isReservedMainIsland(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }
        String normalized = normalizeFileName(name);
        // Comparison happens after normalizing, so case and leading folders don't matter:
        // "sub/CubeClashMainInsel.SCHEM" counts as reserved.
        return normalized.equals("badwarsmain_insel.schem")
                || normalized.equals("badwarsmain_insel.schematic")
                || normalized.equals("cubeclashmaininsel.schem")
                || normalized.equals("cubeclashmaininsel.schematic")
                || normalized.equals(DEFAULT_MAIN_ISLAND_SCHEMATIC)
                || normalized.equals("cc_badwarsmaininsel.schematic");
    }

    public String findExactName(String requestedName) {
        CacheEntry entry = findEntry(requestedName);
        return entry == null ? null : entry.displayName();
    }

    public boolean exists(String requestedName) {
        return findEntry(requestedName) != null;
    }

    public File getSchematicFile(String requestedName) {
        CacheEntry entry = findEntry(requestedName);
        return entry == null ? null : entry.file();
    }

    public boolean pasteSchematic(String name, Location location) {
        File schematicFile = getSchematicFile(name);
        if (schematicFile == null) {
            return false;
        }
        // A name that doesn't resolve gives false. Otherwise the result is the success flag from
        // the WorldEdit hook.
        return worldEditHook.pasteSchematic(schematicFile, location).success();
    }

    private CacheEntry findEntry(String requestedName) {
        if (requestedName == null || requestedName.isBlank()) {
            return null;
        }
        refreshIfNeeded();
        String key = normalizeFileName(requestedName);
        CacheEntry entry = cache.entriesByFileName().get(key);
        // A cached hit is used only while its file still exists. A miss or a deleted file triggers
        // a full rescan, so a newly added file is found without waiting for expiry.
        if (entry != null && entry.file().isFile()) {
            return entry;
        }
        forceRefresh();
        return cache.entriesByFileName().get(key);
    }

    private void refreshIfNeeded() {
        if (System.currentTimeMillis() >= nextRefreshAtMillis) {
            forceRefresh();
        }
    }

    private void scanFolder(File folder, LinkedHashMap<String, CacheEntry> index) {
        if (folder == null || !folder.isDirectory()) {
            return;
        }
        // The walk goes at most three levels deep. After the name sort, putIfAbsent keeps the
        // first file for each lowercase name, and later files with the same name in other
        // subfolders are ignored.
        try (Stream<Path> stream = Files.walk(folder.toPath(), 3)) {
            stream.filter(Files::isRegularFile)
                .map(Path::toFile)
                .filter(this::isSchematicFile)
                .sorted(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER))
                .forEach(file -> {
                    String key = normalizeFileName(file.getName());
                    index.putIfAbsent(key, new CacheEntry(file.getName(), file));
                });
        } catch (IOException exception) {
            plugin.getLogger().warning("Schematic-Ordner konnte nicht gelesen werden: " + folder.getPath() + " / " + exception.getMessage());
        }
    }

    private boolean isSchematicFile(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return false;
        }
        String lower = file.getName().toLowerCase(Locale.ROOT);
        return lower.endsWith(".schem") || lower.endsWith(".schematic");
    }

    private String normalizeFileName(String name) {
        if (name == null) {
            return "";
        }
        // The name is trimmed, reduced to its last path segment and lowercased with the root
        // locale, so " maps/Base.SCHEM " becomes "base.schem".
        return new File(name.trim()).getName().toLowerCase(Locale.ROOT);
    }

    private record CacheEntry(String displayName, File file) {
    }

    /**
     * Maps each normalized file name to its entry and holds display names in case-insensitive
     * order. forceRefresh stores unmodifiable copies of both.
     */
    private record CacheSnapshot(Map<String, CacheEntry> entriesByFileName, List<String> displayNames) {
    }
}
