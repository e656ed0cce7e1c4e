/*
 * Binds the plugin's data folder to the first loaded world and manages config.yml and bundled
 * resources inside it. initialize must run first: it migrates entries from the world's old
 * branevan folder, then compares the world UID stored in world-binding.yml with the current one.
 * On a change it wipes everything except schematics and rewrites teams.yml with player names only.
 * It then records whether storage counts as fresh, rewrites the binding and loads the config.
 * Every public method except isInitialized and reloadConfig throws until initialize has completed.
 */
package de.branevan.storage;

import de.branevan.BraneVanPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class WorldStorageManager {

    private static final String BINDING_FILE = "world-binding.yml";
    /**
     * Top-level names that clearRuntimeFolder keeps when the primary world changes.
     */
    private static final Set<String> PRESERVED_ON_WORLD_RESET = Set.of("schematics");
    /**
     * Top-level names that hasMeaningfulRuntimeData ignores, so a folder holding only these still
     * counts as fresh.
     */
    private static final Set<String> IGNORED_FOR_FRESH_CHECK = Set.of("world-binding.yml", ".world-storage-enabled", "schematics", "teams.yml");

    private final BraneVanPlugin plugin;
    private File rootFolder;
    private File configFile;
    private FileConfiguration config;
    private boolean initialized;
    /**
     * Set once per initialize: true after a world change, or when the folder held nothing beyond
     * the ignored names.
     */
    private boolean freshStorage;

    public WorldStorageManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    public synchronized void initialize() {
        // Makes repeated calls no-ops, so the migration and the reset run at most once per
        // instance.
        if (this.initialized) {
            return;
        }
        // The primary world is the first entry of Bukkit.getWorlds(), so this must run after
        // worlds are loaded or it throws.
        World primaryWorld = Bukkit.getWorlds().stream().findFirst().orElseThrow(() -> new IllegalStateException("Keine primaere Welt geladen."));
        this.rootFolder = this.plugin.getDataFolder();
        if (!this.rootFolder.exists() && !this.rootFolder.mkdirs()) {
            throw new IllegalStateException("Plugin-Datenordner konnte nicht erstellt werden.");
        }
        // Migration runs before the binding is read, so a world-binding.yml or teams.yml copied
        // from the old folder takes part in the comparison and the fresh check.
        migrateOldWorldFolder(primaryWorld);
        File bindingFile = new File(this.rootFolder, BINDING_FILE);
        YamlConfiguration binding = YamlConfiguration.loadConfiguration(bindingFile);
        String currentWorldUid = primaryWorld.getUID().toString();
        String storedWorldUid = binding.getString("world-uid", "");
        // A blank stored UID, such as on first start with no binding file, is not treated as a
        // change; only a different non-blank UID triggers the reset.
        boolean worldChanged = !storedWorldUid.isBlank() && !storedWorldUid.equals(currentWorldUid);
        if (worldChanged) {
            this.plugin.getLogger().warning("Neue primaere Welt erkannt. BraneVan wird bis auf Spielerpool und Schematic-Dateien vollstaendig zurueckgesetzt.");
            // The pool is read before clearRuntimeFolder deletes teams.yml; only the UUID-to-name
            // pairs survive, and any other keys in that file are lost.
            Map<String, String> preservedPlayers = readPlayerPool();
            clearRuntimeFolder();
            restorePlayerPool(preservedPlayers);
            // A reset always counts as fresh, even though teams.yml is written again just before.
            this.freshStorage = true;
        } else {
            this.freshStorage = !hasMeaningfulRuntimeData();
        }
        // The binding is rewritten on every start, so bound-at is refreshed even when the UID is
        // unchanged.
        binding = new YamlConfiguration();
        binding.set("world-uid", currentWorldUid);
        binding.set("world-name", primaryWorld.getName());
        binding.set("bound-at", System.currentTimeMillis());
        try {
            binding.save(bindingFile);
        } catch (IOException exception) {
            throw new IllegalStateException("world-binding.yml konnte nicht gespeichert werden.", exception);
        }
        // configFile must be set before reloadConfig, which loads it and layers the bundled
        // defaults over it.
        this.configFile = new File(this.rootFolder, "config.yml");
        this.initialized = true;
        reloadConfig();
        this.plugin.getLogger().info("BraneVan-Datenordner: " + this.rootFolder.getAbsolutePath());
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public boolean isFreshStorage() {
        ensureInitialized();
        return this.freshStorage;
    }

    public File getRootFolder() {
        ensureInitialized();
        return this.rootFolder;
    }

    /**
     * Forward slashes become the platform separator, so "data/x.yml" resolves under the root on
     * any OS; null or blank returns the root itself.
     */
    public File getFile(String relativePath) {
        ensureInitialized();
        if (relativePath == null || relativePath.isBlank()) {
            return this.rootFolder;
        }
        return new File(this.rootFolder, relativePath.replace('/', File.separatorChar));
    }

    public synchronized FileConfiguration getConfig() {
        ensureInitialized();
        // Lazily reloads if no configuration is held, although initialize normally loads one.
        if (this.config == null) {
            reloadConfig();
        }
        return this.config;
    }

    /**
     * Works before initialize because ensureRootAvailable resolves the folder and path on demand.
     * A missing config.yml loads as an empty configuration. A failure to read the bundled defaults
     * is only logged, and the loaded config then has no defaults.
     */
    public synchronized void reloadConfig() {
        ensureRootAvailable();
        this.config = YamlConfiguration.loadConfiguration(this.configFile);
        try (InputStream stream = this.plugin.getResource("config.yml")) {
            // A null stream means the jar bundles no config.yml, so lookups get no fallback
            // values.
            if (stream != null) {
                try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                    this.config.setDefaults(YamlConfiguration.loadConfiguration(reader));
                }
            }
        } catch (IOException exception) {
            this.plugin.getLogger().warning("Standard-config.yml konnte nicht gelesen werden: " + exception.getMessage());
        }
    }

    public synchronized void saveConfig() {
        ensureInitialized();
        try {
            // Creates the data folder if it was removed while running; any IOException becomes an
            // unchecked exception.
            ensureParent(this.configFile);
            this.config.save(this.configFile);
        } catch (IOException exception) {
            throw new IllegalStateException("config.yml konnte nicht gespeichert werden.", exception);
        }
    }

    public synchronized void saveDefaultConfig() {
        ensureInitialized();
        // Copies the bundled file only when none exists, then reloads so the in-memory config
        // matches the disk.
        if (!this.configFile.exists()) {
            saveResource("config.yml", false);
        }
        reloadConfig();
    }

    public synchronized void saveResource(String resourcePath, boolean replace) {
        ensureInitialized();
        if (resourcePath == null || resourcePath.isBlank()) {
            throw new IllegalArgumentException("resourcePath darf nicht leer sein.");
        }
        // Backslashes are normalized first so the checks below catch both separator styles, e.g.
        // "data\..\x.yml" becomes "data/../x.yml" and is rejected.
        String normalized = resourcePath.replace('\\', '/');
        if (normalized.startsWith("/") || normalized.contains("../")) {
            throw new IllegalArgumentException("Ungueltiger Ressourcenpfad: " + resourcePath);
        }
        File target = getFile(normalized);
        // Without replace, an existing target is left as it is and the jar resource is never
        // opened.
        if (target.exists() && !replace) {
            return;
        }
        try (InputStream stream = this.plugin.getResource(normalized)) {
            if (stream == null) {
                throw new IllegalArgumentException("Ressource fehlt in der JAR: " + normalized);
            }
            ensureParent(target);
            if (replace) {
                Files.copy(stream, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                // Without REPLACE_EXISTING, a file that appeared in the meantime makes the copy
                // throw, and that surfaces as an IllegalStateException.
                Files.copy(stream, target.toPath());
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Ressource konnte nicht gespeichert werden: " + normalized, exception);
        }
    }

    /**
     * Copies each top-level entry from world/branevan into the data folder. An entry whose
     * name already exists there is skipped whole, not merged. The old folder is deleted afterwards
     * even if entries were skipped.
     */
    private void migrateOldWorldFolder(World primaryWorld) {
        File oldRoot = new File(primaryWorld.getWorldFolder(), "branevan");
        if (!oldRoot.isDirectory()) {
            return;
        }
        File[] oldFiles = oldRoot.listFiles();
        // listFiles returns null on an I/O error; nothing is migrated then and the old folder is
        // kept.
        if (oldFiles == null) {
            return;
        }
        for (File source : oldFiles) {
            File target = new File(this.rootFolder, source.getName());
            if (target.exists()) {
                continue;
            }
            try {
                copyRecursively(source, target);
            } catch (IOException exception) {
                // Aborts before the delete step, so the old folder stays intact when a copy fails.
                // The partial copy is removed, so the next start copies the entry again.
                try {
                    deleteRecursively(target);
                } catch (IOException cleanup) {
                    exception.addSuppressed(cleanup);
                }
                throw new IllegalStateException("Alte Weltdaten konnten nicht migriert werden: " + source.getName(), exception);
            }
        }
        try {
            // A failed delete is only logged; on the next start each copied entry is skipped
            // because its target exists, and deletion is tried again.
            deleteRecursively(oldRoot);
        } catch (IOException exception) {
            this.plugin.getLogger().warning("Alter world/branevan-Ordner konnte nicht geloescht werden: " + exception.getMessage());
        }
    }

    private Map<String, String> readPlayerPool() {
        // LinkedHashMap keeps the file's key order, so teams.yml is rewritten in the same order.
        Map<String, String> result = new LinkedHashMap<>();
        File teamsFile = new File(this.rootFolder, "teams.yml");
        if (!teamsFile.isFile()) {
            return result;
        }
        YamlConfiguration teams = YamlConfiguration.loadConfiguration(teamsFile);
        ConfigurationSection players = teams.getConfigurationSection("players");
        if (players == null) {
            return result;
        }
        for (String uuid : players.getKeys(false)) {
            // A missing name falls back to the key's first 8 characters; a 36-character UUID key
            // yields 8 characters, and a 5-character key is used whole.
            String name = teams.getString("players." + uuid + ".name", uuid.substring(0, Math.min(8, uuid.length())));
            result.put(uuid, name);
        }
        return result;
    }

    private void restorePlayerPool(Map<String, String> players) {
        // With no players, no teams.yml is written, so the reset leaves none.
        if (players == null || players.isEmpty()) {
            return;
        }
        // A new configuration is built rather than the old one being loaded, so only the name of
        // each player is written.
        YamlConfiguration teams = new YamlConfiguration();
        for (Map.Entry<String, String> entry : players.entrySet()) {
            teams.set("players." + entry.getKey() + ".name", entry.getValue());
        }
        try {
            teams.save(new File(this.rootFolder, "teams.yml"));
            this.plugin.getLogger().info("Spielerpool mit " + players.size() + " Eintraegen fuer die neue Welt erhalten.");
        } catch (IOException exception) {
            throw new IllegalStateException("Spielerpool konnte nach dem Weltreset nicht wiederhergestellt werden.", exception);
        }
    }

    private void clearRuntimeFolder() {
        // A null listing deletes nothing and leaves the old data in place.
        File[] files = this.rootFolder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Everything else goes, including world-binding.yml and config.yml; the first failed
            // delete aborts the remaining entries.
            if (PRESERVED_ON_WORLD_RESET.contains(file.getName())) {
                continue;
            }
            try {
                deleteRecursively(file);
            } catch (IOException exception) {
                throw new IllegalStateException("Alte BraneVan-Daten konnten nicht geloescht werden: " + file.getAbsolutePath(), exception);
            }
        }
    }

    private boolean hasMeaningfulRuntimeData() {
        File[] files = this.rootFolder.listFiles();
        if (files == null) {
            return false;
        }
        // config.yml is not in the ignored set, so a folder with only teams.yml and schematics is
        // fresh, but one that also has config.yml is not.
        return Arrays.stream(files).anyMatch(file -> !IGNORED_FOR_FRESH_CHECK.contains(file.getName()));
    }

    private void ensureInitialized() {
        if (!this.initialized) {
            throw new IllegalStateException("WorldStorageManager wurde noch nicht initialisiert.");
        }
    }

    private void ensureRootAvailable() {
        if (this.rootFolder == null) {
            this.rootFolder = this.plugin.getDataFolder();
        }
        if (!this.rootFolder.exists() && !this.rootFolder.mkdirs()) {
            throw new IllegalStateException("Plugin-Datenordner konnte nicht erstellt werden.");
        }
        if (this.configFile == null) {
            this.configFile = new File(this.rootFolder, "config.yml");
        }
    }

    /**
     * A bare relative name has no parent, so nothing is created for it.
     */
    private void ensureParent(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Ordner konnte nicht erstellt werden: " + parent.getAbsolutePath());
        }
    }

    private void copyRecursively(File source, File target) throws IOException {
        // An existing target directory is merged into, and files inside it are overwritten.
        if (source.isDirectory()) {
            if (!target.exists() && !target.mkdirs()) {
                throw new IOException("Zielordner konnte nicht erstellt werden: " + target.getAbsolutePath());
            }
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyRecursively(child, new File(target, child.getName()));
                }
            }
            return;
        }
        ensureParent(target);
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private void deleteRecursively(File source) throws IOException {
        if (source.isDirectory()) {
            // Children are deleted first because a directory can only be deleted once it is empty;
            // deleteIfExists tolerates paths that are already gone.
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        Files.deleteIfExists(source.toPath());
    }
}
