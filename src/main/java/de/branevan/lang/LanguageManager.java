package de.branevan.lang;

import de.branevan.BraneVanPlugin;
import de.branevan.util.TextUtil;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Menu titles and button texts from messages.yml in the world-bound storage. The file is copied
 * there only after this manager is created, so it is read on first use; until it exists the copy
 * in the jar is used.
 */
public final class LanguageManager {
    private final BraneVanPlugin plugin;
    private YamlConfiguration messages;

    public LanguageManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the coloured text for the key, or the coloured fallback when the key is missing or
     * blank.
     */
    public String text(String key, String fallback) {
        String value = messages().getString(key);
        return TextUtil.color(value == null || value.isBlank() ? fallback : value);
    }

    private YamlConfiguration messages() {
        if (messages != null) return messages;
        File file = plugin.getWorldStorageFile("messages.yml");
        if (file.exists()) {
            messages = YamlConfiguration.loadConfiguration(file);
            return messages;
        }
        InputStream resource = plugin.getResource("messages.yml");
        if (resource == null) return new YamlConfiguration();
        return YamlConfiguration.loadConfiguration(new InputStreamReader(resource, StandardCharsets.UTF_8));
    }
}
