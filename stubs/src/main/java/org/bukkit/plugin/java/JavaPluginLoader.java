// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.Out;
import standin.StandInPluginManager;
import standin.StandInServer;

/** Loads a plug-in from a jar or a classes folder, and enables/disables it. */
public final class JavaPluginLoader {

    private record Pending(PluginDescriptionFile description, File file, File dataFolder) {
    }

    private static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();

    private JavaPluginLoader() {
    }

    /** Reads plugin.yml, creates the main class and the commands; the plug-in is not enabled yet. */
    public static JavaPlugin load(File jarOrClassesDir, File dataFolder) {
        // Bukkit's loader reports a missing plugin.yml or a bad main class as
        // InvalidPluginException. It also checks dependencies and derives the data folder from the
        // plug-in name. Here the same failures surface as IllegalArgumentException,
        // UncheckedIOException, IllegalStateException or ClassCastException, and the data folder
        // is used as passed.
        PluginDescriptionFile description;
        try (InputStream stream = open(jarOrClassesDir, "plugin.yml")) {
            if (stream == null) throw new IllegalArgumentException("No plugin.yml in " + jarOrClassesDir);
            description = new PluginDescriptionFile(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        JavaPlugin plugin;
        PENDING.set(new Pending(description, jarOrClassesDir, dataFolder));
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jarOrClassesDir.toURI().toURL()},
                    JavaPluginLoader.class.getClassLoader());
            plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
        } catch (MalformedURLException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot create main class " + description.getMain(), exception);
        } finally {
            PENDING.remove();
        }
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            Map<String, Object> values = entry.getValue();
            List<String> aliases = new ArrayList<>();
            Object declared = values.get("aliases");
            if (declared instanceof List<?> list) list.forEach(alias -> aliases.add(String.valueOf(alias).toLowerCase()));
            else if (declared != null) aliases.add(String.valueOf(declared).toLowerCase());
            String usage = values.get("usage") == null ? "" : String.valueOf(values.get("usage"));
            String permission = values.get("permission") == null ? null : String.valueOf(values.get("permission"));
            String name = entry.getKey().toLowerCase();
            plugin.commands.put(name, new PluginCommand(name, usage, permission, aliases));
        }
        StandInServer server = StandInServer.get();
        if (server != null) server.getPluginManager().addPlugin(plugin);
        return plugin;
    }

    /** The commands of the plug-in's plugin.yml. */
    public static List<PluginCommand> commands(Plugin plugin) {
        return plugin instanceof JavaPlugin javaPlugin ? List.copyOf(javaPlugin.commands.values()) : List.of();
    }

    /** Marks the plug-in enabled and runs onEnable; a failing onEnable disables it again. */
    public static void enable(JavaPlugin plugin) {
        // Unlike Bukkit, no PluginEnableEvent is fired.
        if (plugin.enabled) return;
        Out.line("[LOG] INFO Enabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
        plugin.enabled = true;
        try {
            plugin.onEnable();
        } catch (Throwable throwable) {
            Out.line("[LOG] SEVERE Error while enabling " + plugin.getDescription().getName());
            StandInPluginManager.logStack("SEVERE", throwable);
            disable(plugin);
        }
    }

    /** Runs onDisable, then cancels the plug-in's tasks and removes its event handlers. */
    public static void disable(JavaPlugin plugin) {
        // Unlike Bukkit, no PluginDisableEvent is fired, and only scheduled tasks and event
        // handlers are cleared afterwards.
        if (!plugin.enabled) return;
        Out.line("[LOG] INFO Disabling " + plugin.getDescription().getName());
        plugin.enabled = false;
        try {
            plugin.onDisable();
        } catch (Throwable throwable) {
            Out.line("[LOG] SEVERE Error while disabling " + plugin.getDescription().getName());
            StandInPluginManager.logStack("SEVERE", throwable);
        }
        StandInServer server = StandInServer.get();
        if (server != null) {
            server.getScheduler().cancelAll(plugin);
            server.getPluginManager().unregisterAll(plugin);
        }
    }

    /** Sets description, jar and data folder of a plug-in being constructed (defaults outside load). */
    static void prepare(JavaPlugin plugin) {
        Pending pending = PENDING.get();
        if (pending != null) {
            plugin.init(pending.description(), pending.file(), pending.dataFolder());
        } else {
            String name = plugin.getClass().getSimpleName();
            plugin.init(new PluginDescriptionFile(name, "", plugin.getClass().getName()), null, new File("plugins", name));
        }
    }

    /** A file of a jar or classes folder, read fully; null if missing. */
    static InputStream open(File source, String name) {
        if (source == null) return null;
        try {
            if (source.isDirectory()) {
                File file = new File(source, name);
                return file.isFile() ? new FileInputStream(file) : null;
            }
            try (JarFile jar = new JarFile(source)) {
                JarEntry entry = jar.getJarEntry(name);
                if (entry == null) return null;
                try (InputStream stream = jar.getInputStream(entry)) {
                    return new ByteArrayInputStream(stream.readAllBytes());
                }
            }
        } catch (IOException exception) {
            return null;
        }
    }

    /** A logger named after the plug-in that prints through Out as "[LOG] LEVEL message". */
    static Logger createLogger(String name) {
        // Bukkit's plugin logger prefixes each message with the plug-in name in brackets and
        // forwards it to the server logger. This logger omits the name, has no parent handlers,
        // and drops records below INFO.
        Logger logger = new Logger(name, null) {
        };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                Out.line("[LOG] " + record.getLevel().getName() + " " + formatter.formatMessage(record));
                if (record.getThrown() != null) StandInPluginManager.logStack(record.getLevel().getName(), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}
