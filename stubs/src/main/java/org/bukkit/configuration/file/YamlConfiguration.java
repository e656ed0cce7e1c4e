// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import standin.Out;

/** A configuration stored as YAML (block style, indent 2). */
public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration() {
    }

    /** Loads a file; a missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException exception) {
            Out.line("[LOG] SEVERE Cannot load " + file + ": " + exception);
        }
        return config;
    }

    /** Loads from a reader; unreadable input gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringWriter text = new StringWriter();
            reader.transferTo(text);
            config.loadFromString(text.toString());
        } catch (IOException | RuntimeException exception) {
            Out.line("[LOG] SEVERE Cannot load configuration from reader: " + exception);
        }
        return config;
    }

    @Override
    String saveToString() {
        Map<String, Object> map = toPlainMap();
        if (map.isEmpty()) return "";
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options).dump(map);
    }

    private void loadFromString(String text) {
        // Comments in the text are dropped here, while Bukkit keeps them and writes them back on
        // save.
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        if (loaded == null) fromPlainMap(Map.of());
        else if (loaded instanceof Map<?, ?> map) fromPlainMap(map);
        else throw new IllegalArgumentException("Top level is not a map");
    }
}
