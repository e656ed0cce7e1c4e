/*
 * Mirrors a fixed list of config.yml paths, plus every child key of cubes.team-biomes, into a
 * small TOML file in the world data folder, and reads that file back. loadOrCreate chooses the
 * direction: an existing file is parsed and pushed into the runtime config, and also into
 * teams.yml, otherwise the file is written from the config. saveAll builds the text in SETTINGS
 * order and opens a [section] header whenever the path prefix changes, and parse reverses this by
 * joining header and key into full paths. Each direction sets the synchronizing flag for its whole
 * run, and callers can read it through isSynchronizing.
 */
package de.branevan.storage;

import de.branevan.BraneVanPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps settings.toml in the world-bound storage as the admin-editable mirror of the settings the
 * menus change in config.yml. Every config save writes it again; manual edits are copied back into
 * config.yml on server start and with /cc reload. Runtime and state keys are not mirrored.
 */
public final class SettingsTomlManager {
    /**
     * Mirrored settings: config path, value type (S text, I number, B true/false) and the
     * explanation written above the key.
     */
    private static final String[][] SETTINGS = {
        {"event.schedule.lobby", "S", "Start der Lobby: \"yyyy-MM-dd HH:mm\" oder relativ \"in 30m\", \"in 2h\", \"in 1d\""},
        {"event.schedule.protection", "S", "Start des Startschutzes"},
        {"event.schedule.main", "S", "Start der Hauptphase"},
        {"event.schedule.finale", "S", "Start des Finales"},
        {"setup.schedule-configured.lobby", "B", "Zeit im Einrichtungsassistenten bestaetigt"},
        {"setup.schedule-configured.protection", "B", ""},
        {"setup.schedule-configured.main", "B", ""},
        {"setup.schedule-configured.finale", "B", ""},
        {"setup.features.cubes-enabled", "B", "Team-Cubes aus Schematics verwenden"},
        {"setup.generation.restart-script-offline-delay-seconds", "I", "Pause des Neustart-Skripts in Sekunden (0-600)"},
        {"cubes.radius", "I", "Startradius der Cube-Suche"},
        {"cubes.maximum-search-radius", "I", "Maximaler Suchradius"},
        {"cubes.biome-search-max-radius", "I", "Maximaler Radius der Biom-Suche"},
        {"cubes.underground-depth", "I", "Tiefe der Cubes unter der Oberflaeche"},
        {"cubes.min-distance-between-cubes", "I", "Mindestabstand zwischen zwei Cubes"},
        {"cubes.keep-base-chunks-loaded", "B", "Chunks der Team-Basen geladen halten"},
        {"teams.team-size", "I", "Spieler pro Team (1-4)"},
        {"teams.max-teams", "I", "Anzahl der Teams (2-10)"},
        {"team-guidance.locator-bar-enabled", "B", "Locator-Bar zur Basis und zum Teammitglied"},
        {"event.worldborder-size", "I", "Worldborder im Startschutz (100-20000)"},
        {"event-rules.crystal-pvp-disabled", "B", "Kristall-PvP gesperrt"},
        {"event-rules.end-locked", "B", "End gesperrt"},
        {"main-island.place-near-max-height", "B", "Hauptinsel nahe der Bauhoehe platzieren"},
        {"finale.team-win", "B", "true: letztes Team gewinnt, false: letzter Spieler gewinnt"},
        {"finale.lock-daylight", "B", "Im Finale immer Tag"},
        {"finale.worldborder-size", "I", "Worldborder im Finale"},
        {"combat.tag-seconds", "I", "Dauer des Combat-Tags in Sekunden (5-300)"},
        {"combat.logout-ban-hours", "I", "Bann in Stunden bei Combat-Logout"},
        {"combat.logout-drops-inventory", "B", "Inventar bei Combat-Logout fallen lassen"},
        {"death-ban.player-kill-hours", "I", "Bann in Stunden nach Tod durch einen Spieler (0 = aus)"},
        {"death-ban.environment-death-hours", "I", "Bann in Stunden nach Umwelt- oder eigenem Tod (0 = aus)"},
        {"death-ban.final-death-hours", "I", "Bann in Stunden nach dem Ausscheiden im Finale"},
        {"server-list.dynamic-motd", "B", "Serverliste zeigt Phase und Countdown"},
        {"server-list.manual-motd", "B", "Eigene Serverlisten-Zeilen verwenden"},
        {"server-list.manual-line1", "S", "Eigene Zeile 1 (&-Farbcodes erlaubt)"},
        {"server-list.manual-line2", "S", "Eigene Zeile 2"},
        {"player-pool.profile-lookup-url", "S", "Adresse der Minecraft-Profilabfrage beim Hinzufuegen per Name"}
    };
    /**
     * Children of this section are mirrored as they are found instead of through SETTINGS; each
     * child key is a team id holding a text value.
     */
    private static final String TEAM_BIOMES = "cubes.team-biomes";

    private final BraneVanPlugin plugin;
    /**
     * True only while loadIntoRuntime or saveAll runs, including during the plugin.saveConfig call
     * in loadIntoRuntime; both reset it in finally, so an exception cannot leave it set.
     */
    private boolean synchronizing;

    public SettingsTomlManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isSynchronizing() {
        return synchronizing;
    }

    /**
     * Loads an existing settings.toml into the runtime config, or writes it from the config.
     */
    public void loadOrCreate() {
        // When the file exists, its values overwrite config.yml. On a first start the file is
        // created from the current config, and config.yml is left as it is.
        if (getFile().exists()) loadIntoRuntime();
        else saveAll();
    }

    /**
     * Copies the values of settings.toml into config.yml. Team size and count also go into
     * teams.yml, whose settings override config.yml when the teams are loaded.
     */
    public void loadIntoRuntime() {
        File file = getFile();
        // With no file there is nothing to copy, and the flag is never raised.
        if (!file.exists()) return;
        synchronizing = true;
        try {
            // The whole file is parsed before any config.set call, so a malformed line aborts the
            // load with config.yml unchanged.
            Map<String, Object> values = parse(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            FileConfiguration config = plugin.getConfig();
            for (String[] setting : SETTINGS) {
                // Only listed paths are copied; unknown keys in the file are ignored, and listed
                // keys missing from the file keep their config value. The parsed type goes in
                // unchecked against setting[1], e.g. "team-size = 3" under [teams] sets
                // teams.team-size to Long 3.
                if (values.containsKey(setting[0])) config.set(setting[0], values.get(setting[0]));
            }
            // Biome keys present in the file are added or overwritten, but a key deleted from the
            // file stays in config.yml because nothing is unset.
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                if (entry.getKey().startsWith(TEAM_BIOMES + ".")) config.set(entry.getKey(), entry.getValue());
            }
            plugin.saveConfig();
            // This runs after config.yml is already saved, so an IOException from teams.yml is
            // logged while the config changes remain.
            writeTeamSettings(values);
        } catch (IOException | IllegalArgumentException exception) {
            // NumberFormatException from parseValue is a subclass of IllegalArgumentException and
            // lands here too.
            plugin.getLogger().log(Level.WARNING, "settings.toml konnte nicht gelesen werden.", exception);
        } finally {
            synchronizing = false;
        }
    }

    /**
     * Writes the current settings to settings.toml.
     */
    public void saveAll() {
        synchronizing = true;
        try {
            FileConfiguration config = plugin.getConfig();
            StringBuilder out = new StringBuilder("# Craft CUBE Clash: Einstellungen aus den Menues.\n"
                + "# Manuelle Aenderungen werden beim Serverstart oder mit /cc reload uebernommen.\n");
            // Holds the last header written, so consecutive paths with the same prefix share one
            // table. Every prefix in SETTINGS forms one contiguous run; a prefix that came back
            // later would get a second header, which parse still reads.
            String section = null;
            for (String[] setting : SETTINGS) {
                // Paths the config lacks are left out of the file entirely, so a later load leaves
                // them untouched.
                if (!config.contains(setting[0])) continue;
                // The last dot splits table from key, e.g. "event.schedule.lobby" gives
                // [event.schedule] and "lobby". Every SETTINGS path contains a dot, so dot is
                // never -1.
                int dot = setting[0].lastIndexOf('.');
                section = writeSection(out, section, setting[0].substring(0, dot));
                // Empty explanations write no comment line, as with the last three
                // setup.schedule-configured keys.
                if (!setting[2].isEmpty()) out.append("# ").append(setting[2]).append('\n');
                out.append(setting[0].substring(dot + 1)).append(" = ").append(format(config, setting[0], setting[1])).append('\n');
            }
            ConfigurationSection biomes = config.getConfigurationSection(TEAM_BIOMES);
            if (biomes != null && !biomes.getKeys(false).isEmpty()) {
                // The returned section is dropped because the biome table is always written last.
                writeSection(out, section, TEAM_BIOMES);
                out.append("# Biom der Team-Basis je Team-ID\n");
                for (String teamId : biomes.getKeys(false)) {
                    // Each biome is written as quoted text, with "ANY" when the path has no value.
                    out.append(teamId).append(" = ").append(quote(config.getString(TEAM_BIOMES + "." + teamId, "ANY"))).append('\n');
                }
            }
            File file = getFile();
            // The result of mkdirs is not checked; a folder that cannot be created shows up as an
            // IOException from writeString.
            file.getParentFile().mkdirs();
            // The file is replaced as a whole, so hand-written comments or extra keys disappear on
            // the next save.
            Files.writeString(file.toPath(), out.toString(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "settings.toml konnte nicht gespeichert werden.", exception);
        } finally {
            synchronizing = false;
        }
    }

    private File getFile() {
        return new File(plugin.getWorldDataFolder(), "settings.toml");
    }

    private void writeTeamSettings(Map<String, Object> values) throws IOException {
        File teamsFile = new File(plugin.getWorldDataFolder(), "teams.yml");
        if (!teamsFile.exists()) return;
        YamlConfiguration teams = YamlConfiguration.loadConfiguration(teamsFile);
        if (values.containsKey("teams.team-size")) teams.set("settings.team-size", values.get("teams.team-size"));
        if (values.containsKey("teams.max-teams")) teams.set("settings.max-teams", values.get("teams.max-teams"));
        teams.save(teamsFile);
    }

    /**
     * Returns the new current table and writes a header, preceded by a blank line, only when the
     * table changes.
     */
    private static String writeSection(StringBuilder out, String current, String section) {
        if (!section.equals(current)) out.append('\n').append('[').append(section).append("]\n");
        return section;
    }

    private static String format(FileConfiguration config, String path, String type) {
        switch (type) {
            case "I":
                // getLong falls back to 0 and getBoolean to false, although saveAll only calls
                // this for paths the config contains.
                return String.valueOf(config.getLong(path, 0L));
            case "B":
                return String.valueOf(config.getBoolean(path, false));
            default:
                return quote(config.getString(path, ""));
        }
    }

    private static String quote(String text) {
        // Backslashes are doubled before quotes are escaped; in the other order, the backslashes
        // added for quotes would be doubled again. For example, a"b becomes "a\"b".
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Reads the TOML subset this class writes: [section] headers, key = value lines with quoted
     * text, whole numbers, decimals or true/false, and # comments. Keys come back as full paths.
     */
    private static Map<String, Object> parse(List<String> lines) {
        // LinkedHashMap keeps file order. A key that appears twice keeps the later value.
        Map<String, Object> values = new LinkedHashMap<>();
        // Keys before the first header keep their bare name.
        String section = "";
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                continue;
            }
            int equals = line.indexOf('=');
            // This rejects lines with no '=' (index -1) and lines with an empty key (index 0), and
            // it aborts the whole parse.
            if (equals <= 0) throw new IllegalArgumentException("Ungueltige Zeile: " + raw);
            String key = line.substring(0, equals).trim();
            // For example, "radius = 64" under [cubes] is stored as "cubes.radius" with Long 64.
            values.put(section.isEmpty() ? key : section + "." + key, parseValue(line.substring(equals + 1).trim()));
        }
        return values;
    }

    private static Object parseValue(String text) {
        // Quoted text ends at the first unescaped quote, so anything after it, such as a trailing
        // # comment, is ignored. A backslash takes the next character literally: \" gives " and \\
        // gives \, but \n gives n. A backslash at the very end is kept.
        if (text.startsWith("\"")) {
            StringBuilder value = new StringBuilder();
            for (int i = 1; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '"') return value.toString();
                if (c == '\\' && i + 1 < text.length()) c = text.charAt(++i);
                value.append(c);
            }
            // Reached only when no closing quote follows the opening one.
            throw new IllegalArgumentException("Text ohne Ende: " + text);
        }
        // Comments are stripped only from unquoted values, starting at the first '#'.
        int comment = text.indexOf('#');
        String plain = (comment >= 0 ? text.substring(0, comment) : text).trim();
        // Only lowercase true and false are read as booleans; "True" falls through to the number
        // parsing and fails there.
        if (plain.equals("true") || plain.equals("false")) return Boolean.parseBoolean(plain);
        // Any dot means a decimal, e.g. "1.5" gives Double 1.5.
        if (plain.contains(".")) return Double.parseDouble(plain);
        // Underscores are dropped, so "10_000" gives 10000. An empty value, as in "radius =",
        // throws NumberFormatException.
        return Long.parseLong(plain.replace("_", ""));
    }
}
