// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** The contents of a plug-in's plugin.yml. */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    /** Reads plugin.yml (name, version, main, commands). */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) {
        Object loaded = new Yaml().load(reader);
        Map<String, Object> map = loaded instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        this.name = String.valueOf(map.getOrDefault("name", "Plugin"));
        this.version = String.valueOf(map.getOrDefault("version", ""));
        this.main = map.get("main") == null ? null : String.valueOf(map.get("main"));
        if (map.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                Map<String, Object> values = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> details)
                    details.forEach((key, value) -> values.put(String.valueOf(key), value));
                commands.put(String.valueOf(entry.getKey()), values);
            }
        }
    }

    /** Description of a plug-in that has no plugin.yml. */
    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Command name to its plugin.yml entries (usage, permission, aliases, description). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
