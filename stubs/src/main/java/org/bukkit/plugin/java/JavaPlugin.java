// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Base of a plug-in's main class; JavaPluginLoader creates it and sets its description, folder and jar. */
public abstract class JavaPlugin implements Plugin {

    private PluginDescriptionFile description;
    private File file;
    private File dataFolder;
    private File configFile;
    private Logger logger;
    private FileConfiguration newConfig;
    boolean enabled;
    final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    /**
     * Bukkit throws here unless the class was loaded by its plugin class loader. In this stub,
     * construction outside JavaPluginLoader.load succeeds: the plug-in gets a description named
     * after its simple class name, no jar, and the data folder plugins/<simple name>.
     */
    public JavaPlugin() {
        JavaPluginLoader.prepare(this);
    }

    void init(PluginDescriptionFile description, File file, File dataFolder) {
        this.description = description;
        this.file = file;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = JavaPluginLoader.createLogger(description.getName());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    /** A command of plugin.yml by name or alias; null if not declared. */
    public PluginCommand getCommand(String name) {
        // Bukkit also tries the name prefixed with the plug-in name and a colon; this stub looks
        // only at plain names and aliases.
        PluginCommand command = commands.get(name.toLowerCase());
        if (command != null) return command;
        for (PluginCommand candidate : commands.values()) {
            if (candidate.getAliases().contains(name.toLowerCase())) return candidate;
        }
        return null;
    }

    /** A file of the plug-in jar (or classes folder); null if it is not there. */
    public InputStream getResource(String filename) {
        return JavaPluginLoader.open(file, filename);
    }

    public FileConfiguration getConfig() {
        if (newConfig == null) reloadConfig();
        return newConfig;
    }

    /** Loads config.yml from the data folder with the jar's config.yml as defaults. */
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        try (InputStream stream = getResource("config.yml")) {
            if (stream != null)
                newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8)));
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Default config.yml could not be read", exception);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, exception);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    /** Copies a jar resource into the data folder; an existing file is kept unless replace is set. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("Resource path cannot be null or empty");
        String path = resourcePath.replace('\\', '/');
        File outFile = new File(dataFolder, path);
        try (InputStream stream = getResource(path)) {
            if (stream == null) throw new IllegalArgumentException("The resource '" + path + "' is not in " + file);
            if (outFile.exists() && !replace) {
                logger.warning("Resource " + path + " not saved: " + outFile + " exists already.");
                return;
            }
            Files.createDirectories(outFile.getAbsoluteFile().getParentFile().toPath());
            Files.copy(stream, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save " + path + " to " + outFile, exception);
        }
    }
}
