/*
 * Holds the plugin's teams and registered players in memory, persists both to teams.yml in the
 * world data folder, and keeps the team count between 2 and 10. loadTeams rebuilds both maps from
 * the plugin config and the file, then synchronizeTeamCount trims or fills the team map to
 * maxTeams. Nearly every mutator ends with saveTeams, which rewrites the whole file from memory.
 * Each path that puts a player into a team first removes them from every team, so a player belongs
 * to one team at most. Lookups by team go through getTeam, which accepts an id, text that
 * normalizes to an id, or a display name.
 */
package de.branevan.team;

import de.branevan.BraneVanPlugin;
import de.branevan.util.LocationUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class TeamManager {

    /**
     * Supplies the config, the logger, the world data folder and the settings TOML manager used on
     * every save.
     */
    private final BraneVanPlugin plugin;
    private final File teamsFile;

    /**
     * Keyed by team id; the LinkedHashMap insertion order decides which team is removed first when
     * shrinking, which one createTemporaryTeam returns, and the display order of getTeams.
     */
    private final Map<String, ClashTeam> teams = new LinkedHashMap<>();
    /**
     * Players known to the plugin, whether or not they are in a team; their stored names win over
     * Bukkit lookups in getPlayerName.
     */
    private final Map<UUID, RegisteredPlayer> registeredPlayers = new LinkedHashMap<>();
    /**
     * Upper bound on members per team, checked only when adding; it is not clamped on load, and
     * lowering it does not evict existing members.
     */
    private int teamSize = 1;
    /**
     * Always clamped to 2..10 once set through loadTeams or synchronizeTeamCount, and equal to
     * teams.size() after synchronizeTeamCount returns.
     */
    private int maxTeams = 10;

    public TeamManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
        this.teamsFile = new File(plugin.getWorldDataFolder(), "teams.yml");
    }

    /**
     * Both maps are cleared first so that a reload drops players and teams removed from the file
     * instead of merging with stale state.
     */
    public void loadTeams() {
        teams.clear();
        registeredPlayers.clear();
        teamSize = plugin.getConfig().getInt("teams.team-size", 1);
        // Plugin config supplies defaults; values in teams.yml below override them, and both paths
        // clamp max-teams, e.g. 15 becomes 10 and 1 becomes 2.
        maxTeams = plugin.getConfig().getInt("teams.max-teams", 2);
        maxTeams = Math.max(2, Math.min(10, maxTeams));

        if (!teamsFile.exists()) {
            // With no file yet, this creates team_1 to team_N and saves, which also creates
            // teams.yml.
            synchronizeTeamCount(maxTeams);
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(teamsFile);
        teamSize = config.getInt("settings.team-size", teamSize);
        maxTeams = config.getInt("settings.max-teams", maxTeams);
        maxTeams = Math.max(2, Math.min(10, maxTeams));

        // Players are read before teams so that member entries below can reuse their stored names
        // instead of querying Bukkit.
        ConfigurationSection playerSection = config.getConfigurationSection("players");
        if (playerSection != null) {
            for (String uuidText : playerSection.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidText);
                    // Falls back to the first 8 characters of the key, the same short form used
                    // elsewhere for unnamed players.
                    String name = config.getString("players." + uuidText + ".name", uuidText.substring(0, 8));
                    registeredPlayers.put(uuid, new RegisteredPlayer(uuid, name));
                } catch (IllegalArgumentException ignored) {
                    plugin.getLogger().warning("Ungueltige Spieler-UUID in teams.yml: " + uuidText);
                }
            }
        }

        ConfigurationSection section = config.getConfigurationSection("teams");
        if (section != null) {
            for (String id : section.getKeys(false)) {
                String path = "teams." + id + ".";
                ClashTeam team = new ClashTeam(
                    id,
                    config.getString(path + "display-name", id),
                    parseColor(config.getString(path + "color", "WHITE"))
                );
                for (String uuidText : config.getStringList(path + "members")) {
                    try {
                        UUID uuid = parseUuidEntry(uuidText);
                        team.addMember(uuid);
                        // Members missing from the players section are registered here, so every
                        // team member is also a registered player after loading.
                        if (!registeredPlayers.containsKey(uuid)) {
                            registeredPlayers.put(uuid, new RegisteredPlayer(uuid, getPlayerName(uuid)));
                        }
                    } catch (IllegalArgumentException ignored) {
                        plugin.getLogger().warning("Ungueltige UUID in teams.yml: " + uuidText);
                    }
                }
                team.setTeamSpawn(LocationUtil.deserialize(config.getString(path + "team-spawn")));
                team.setFinalSpawn(LocationUtil.deserialize(config.getString(path + "final-spawn")));
                team.setCubeCenter(LocationUtil.deserialize(config.getString(path + "cube-center")));
                team.setSchematicName(config.getString(path + "schematic"));
                teams.put(id, team);
            }
        }

        // Reconciles the file with maxTeams: extra teams are dropped and missing ones created, and
        // the result is saved back.
        synchronizeTeamCount(maxTeams);
    }

    public void saveTeams() {
        // A fresh configuration is built each time, so any key not written below disappears from
        // teams.yml on the next save.
        YamlConfiguration config = new YamlConfiguration();
        config.set("settings.team-size", teamSize);
        config.set("settings.max-teams", maxTeams);

        for (RegisteredPlayer registeredPlayer : registeredPlayers.values()) {
            String path = "players." + registeredPlayer.getUuid() + ".";
            config.set(path + "name", registeredPlayer.getName());
        }

        for (ClashTeam team : teams.values()) {
            String path = "teams." + team.getId() + ".";
            config.set(path + "display-name", team.getDisplayName());
            config.set(path + "color", team.getColor().name());
            List<String> members = new ArrayList<>();
            for (UUID uuid : team.getMembers()) {
                // Written as "uuid | name"; parseUuidEntry reads only the part before the bar, so
                // the name is just a readable hint.
                members.add(formatUuidEntry(uuid));
            }
            config.set(path + "members", members);
            config.set(path + "team-spawn", LocationUtil.serialize(team.getTeamSpawn()));
            config.set(path + "final-spawn", LocationUtil.serialize(team.getFinalSpawn()));
            config.set(path + "cube-center", LocationUtil.serialize(team.getCubeCenter()));
            config.set(path + "schematic", team.getSchematicName());
        }

        try {
            config.save(teamsFile);
            // The TOML settings are saved only when that manager exists and does not report that
            // it is synchronizing.
            if (plugin.getSettingsTomlManager() != null && !plugin.getSettingsTomlManager().isSynchronizing()) {
                plugin.getSettingsTomlManager().saveAll();
            }
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "teams.yml konnte nicht gespeichert werden.", exception);
        }
    }

    /**
     * Only grows the team count: with maxTeams 4, count 2 keeps 4 teams and count 6 gives 6.
     */
    public void ensureDefaultTeams(int count) {
        synchronizeTeamCount(Math.max(maxTeams, count));
    }

    public void cleanupEmptyTeams() {
        // Feste Teamanzahl: leere Teams werden nicht aufgeloest.
    }

    /**
     * Adds one team and returns it, or null when already at the cap of 10. With maxTeams 3 the
     * count becomes 4 and the fourth team in insertion order, the one just added, is returned.
     */
    public ClashTeam createTemporaryTeam() {
        if (maxTeams >= 10) {
            return null;
        }
        int previousCount = maxTeams;
        synchronizeTeamCount(previousCount + 1);
        List<ClashTeam> values = new ArrayList<>(teams.values());
        // Guards against synchronizeTeamCount not having produced a new team.
        if (values.size() <= previousCount) {
            return null;
        }
        return values.get(values.size() - 1);
    }

    /**
     * Clamps the request to 2..10, removes teams from the end of insertion order or creates teams
     * until the map holds exactly that many, then saves config and teams.yml even when nothing
     * changed. Returns the clamped count.
     */
    public int synchronizeTeamCount(int requestedCount) {
        int target = Math.max(2, Math.min(10, requestedCount));
        maxTeams = target;

        while (teams.size() > target) {
            List<String> ids = new ArrayList<>(teams.keySet());
            String removeId = ids.get(ids.size() - 1);
            teams.remove(removeId);
            // Also clears the removed team's biome setting from the plugin config; its members
            // stay registered but lose their team.
            plugin.getConfig().set("cubes.team-biomes." + removeId, null);
        }

        // New ids take the lowest free team_N numbers: with team_1 and team_3 present and target
        // 4, team_2 and then team_4 are added, coloured by the current map size (GREEN, then
        // YELLOW).
        int nextNumber = 1;
        while (teams.size() < target) {
            while (teams.containsKey("team_" + nextNumber)) {
                nextNumber++;
            }
            String id = "team_" + nextNumber;
            ClashTeam team = new ClashTeam(id, "Team " + nextNumber, defaultColorForIndex(teams.size()));
            teams.put(id, team);
            nextNumber++;
        }

        plugin.getConfig().set("teams.max-teams", maxTeams);
        plugin.saveConfig();
        saveTeams();
        return maxTeams;
    }

    /**
     * Picks the default colour by position; floorMod wraps, so index 10 gives RED again.
     */
    private ChatColor defaultColorForIndex(int index) {
        ChatColor[] colors = new ChatColor[] {
            ChatColor.RED,
            ChatColor.BLUE,
            ChatColor.GREEN,
            ChatColor.YELLOW,
            ChatColor.LIGHT_PURPLE,
            ChatColor.AQUA,
            ChatColor.GOLD,
            ChatColor.GRAY,
            ChatColor.DARK_PURPLE,
            ChatColor.WHITE
        };
        return colors[Math.floorMod(index, colors.length)];
    }

    public int getTeamSize() {
        return teamSize;
    }

    /**
     * Steps through sizes 1 to 4 and wraps: 4 becomes 1. A loaded value above 4, such as 6,
     * becomes 7 and then wraps to 1.
     */
    public int cycleTeamSize() {
        teamSize++;
        if (teamSize > 4) {
            teamSize = 1;
        }
        plugin.getConfig().set("teams.team-size", teamSize);
        plugin.saveConfig();
        saveTeams();
        return teamSize;
    }

    public int getMaxTeams() {
        return maxTeams;
    }

    /**
     * Cycles through 2 to 10, wrapping 10 back to 2; going down drops the last teams and their
     * memberships.
     */
    public int cycleMaxTeams() {
        int next = maxTeams + 1;
        if (next > 10) {
            next = 2;
        }
        synchronizeTeamCount(next);
        return maxTeams;
    }

    /**
     * Overwrites any entry for the same UUID, which renames the player, and saves immediately.
     */
    public RegisteredPlayer addRegisteredPlayer(String name, UUID uuid) {
        RegisteredPlayer registeredPlayer = new RegisteredPlayer(uuid, name);
        registeredPlayers.put(uuid, registeredPlayer);
        saveTeams();
        return registeredPlayer;
    }

    public RegisteredPlayer addRegisteredPlayer(OfflinePlayer player) {
        String name = player.getName();
        if (name == null || name.isBlank()) {
            // Bukkit may not know a name for an offline player, so the short UUID form is used
            // instead.
            name = player.getUniqueId().toString().substring(0, 8);
        }
        return addRegisteredPlayer(name, player.getUniqueId());
    }

    /**
     * Adding a player already in a full target team is allowed, because the size check skips
     * existing members. Registration saves once, then the move saves again.
     */
    public TeamAssignResult addRegisteredPlayerToTeam(OfflinePlayer player, String teamId) {
        if (player == null) {
            return TeamAssignResult.PLAYER_NOT_FOUND;
        }

        ClashTeam team = getTeam(teamId);
        if (team == null) {
            return TeamAssignResult.TEAM_NOT_FOUND;
        }

        // Counts current members only; a team of size 2 with 2 members rejects a third player but
        // accepts either existing member again.
        if (team.getMemberCount() >= teamSize && !team.hasMember(player.getUniqueId())) {
            return TeamAssignResult.TEAM_FULL;
        }

        RegisteredPlayer registeredPlayer = addRegisteredPlayer(player);
        // Removing from every team, the target included, before adding enforces single-team
        // membership.
        for (ClashTeam otherTeam : teams.values()) {
            otherTeam.removeMember(registeredPlayer.getUuid());
        }
        team.addMember(registeredPlayer.getUuid());
        saveTeams();
        return TeamAssignResult.ADDED;
    }

    /**
     * Same flow as the OfflinePlayer variant, with the name given by the caller instead of taken
     * from Bukkit.
     */
    public TeamAssignResult addRegisteredPlayerToTeam(String name, UUID uuid, String teamId) {
        if (uuid == null || name == null || name.isBlank()) {
            return TeamAssignResult.PLAYER_NOT_FOUND;
        }

        ClashTeam team = getTeam(teamId);
        if (team == null) {
            return TeamAssignResult.TEAM_NOT_FOUND;
        }

        if (team.getMemberCount() >= teamSize && !team.hasMember(uuid)) {
            return TeamAssignResult.TEAM_FULL;
        }

        RegisteredPlayer registeredPlayer = addRegisteredPlayer(name, uuid);
        for (ClashTeam otherTeam : teams.values()) {
            otherTeam.removeMember(registeredPlayer.getUuid());
        }
        team.addMember(registeredPlayer.getUuid());
        saveTeams();
        return TeamAssignResult.ADDED;
    }

    /**
     * Accepts either a UUID string or a player name. Names match case-insensitively, and the first
     * match in registration order is used.
     */
    public boolean removeRegisteredPlayer(String nameOrUuid) {
        if (nameOrUuid == null || nameOrUuid.isBlank()) {
            return false;
        }

        String input = nameOrUuid.trim();
        UUID uuid = null;
        try {
            // A failed parse is expected for plain names and leaves uuid null so the name search
            // runs.
            uuid = UUID.fromString(input);
        } catch (IllegalArgumentException ignored) {
        }
        if (uuid == null) {
            String lower = input.toLowerCase(Locale.ROOT);
            for (RegisteredPlayer registeredPlayer : registeredPlayers.values()) {
                if (registeredPlayer.getName().toLowerCase(Locale.ROOT).equals(lower)) {
                    uuid = registeredPlayer.getUuid();
                    break;
                }
            }
        }

        // Returns false for unregistered players even if their UUID still appears as a team
        // member.
        if (uuid == null || !registeredPlayers.containsKey(uuid)) {
            return false;
        }

        registeredPlayers.remove(uuid);
        for (ClashTeam team : teams.values()) {
            team.removeMember(uuid);
        }
        saveTeams();
        return true;
    }

    /**
     * Returns true only when something was written. A new player or a changed name (compared
     * case-sensitively) is stored and saved, and an identical name skips the save.
     */
    public boolean addOrUpdateRegisteredPlayer(String name, UUID uuid) {
        if (uuid == null || name == null || name.isBlank()) {
            return false;
        }
        RegisteredPlayer existing = registeredPlayers.get(uuid);
        if (existing != null && existing.getName().equals(name)) {
            return false;
        }
        registeredPlayers.put(uuid, new RegisteredPlayer(uuid, name));
        saveTeams();
        return true;
    }

    public boolean removeRegisteredPlayer(UUID uuid) {
        if (uuid == null || !registeredPlayers.containsKey(uuid)) {
            return false;
        }
        registeredPlayers.remove(uuid);
        for (ClashTeam team : teams.values()) {
            team.removeMember(uuid);
        }
        cleanupEmptyTeams();
        saveTeams();
        return true;
    }

    public Collection<RegisteredPlayer> getRegisteredPlayers() {
        return Collections.unmodifiableCollection(registeredPlayers.values());
    }

    public RegisteredPlayer getRegisteredPlayer(UUID uuid) {
        return registeredPlayers.get(uuid);
    }

    /**
     * Removes the player if the team already holds them; otherwise moves them into it when there
     * is room. Only registered players can be toggled.
     */
    public TeamAssignResult togglePlayerInTeam(String teamId, UUID playerUuid) {
        ClashTeam team = getTeam(teamId);
        if (team == null) {
            return TeamAssignResult.TEAM_NOT_FOUND;
        }
        if (!registeredPlayers.containsKey(playerUuid)) {
            return TeamAssignResult.PLAYER_NOT_FOUND;
        }

        if (team.hasMember(playerUuid)) {
            team.removeMember(playerUuid);
            saveTeams();
            return TeamAssignResult.REMOVED;
        }

        // Checked only on the add path, so removal always works even in an over-full team.
        if (team.getMemberCount() >= teamSize) {
            return TeamAssignResult.TEAM_FULL;
        }

        for (ClashTeam otherTeam : teams.values()) {
            otherTeam.removeMember(playerUuid);
        }
        team.addMember(playerUuid);
        saveTeams();
        return TeamAssignResult.ADDED;
    }

    /**
     * Tries the normalized id first, so "Team 1" finds team_1, then falls back to a
     * case-insensitive display-name match against the raw input.
     */
    public ClashTeam getTeam(String name) {
        if (name == null) {
            return null;
        }
        String id = normalizeTeamId(name);
        ClashTeam direct = teams.get(id);
        if (direct != null) {
            return direct;
        }
        for (ClashTeam team : teams.values()) {
            if (team.getDisplayName().equalsIgnoreCase(name)) {
                return team;
            }
        }
        return null;
    }

    /**
     * Returns the first team in insertion order that lists the player, or null if none does.
     */
    public ClashTeam getTeamOf(UUID uuid) {
        for (ClashTeam team : teams.values()) {
            if (team.hasMember(uuid)) {
                return team;
            }
        }
        return null;
    }

    public boolean setTeamColor(String teamName, String colorName) {
        ClashTeam team = getTeam(teamName);
        if (team == null) {
            return false;
        }
        // An unknown colour name silently becomes WHITE and still returns true.
        team.setColor(parseColor(colorName));
        saveTeams();
        return true;
    }

    public boolean setTeamSpawn(String teamName, Location location) {
        ClashTeam team = getTeam(teamName);
        if (team == null || location == null) {
            return false;
        }
        team.setTeamSpawn(location);
        saveTeams();
        return true;
    }

    public boolean setFinalSpawn(String teamName, Location location) {
        ClashTeam team = getTeam(teamName);
        if (team == null || location == null) {
            return false;
        }
        team.setFinalSpawn(location);
        saveTeams();
        return true;
    }

    public boolean setSchematic(String teamName, String schematicName) {
        ClashTeam team = getTeam(teamName);
        if (team == null) {
            return false;
        }

        // A null or blank name clears the team's schematic without any uniqueness check.
        if (schematicName != null && !schematicName.isBlank()) {
            for (ClashTeam other : teams.values()) {
                // Skips the team being changed so that reassigning its own schematic is not
                // counted as a conflict.
                if (other.getId().equalsIgnoreCase(team.getId())) {
                    continue;
                }
                String assigned = other.getSchematicName();
                // Each schematic may belong to one team only; names are compared
                // case-insensitively, so "Castle" conflicts with "castle".
                if (assigned != null && assigned.equalsIgnoreCase(schematicName)) {
                    return false;
                }
            }
        }

        team.setSchematicName(schematicName);
        saveTeams();
        return true;
    }

    public Collection<ClashTeam> getTeams() {
        return Collections.unmodifiableCollection(teams.values());
    }

    /**
     * Returns a new list of display names rather than ids, in insertion order.
     */
    public List<String> getTeamNames() {
        List<String> names = new ArrayList<>();
        for (ClashTeam team : teams.values()) {
            names.add(team.getDisplayName());
        }
        return names;
    }

    public int getTeamCount() {
        return teams.size();
    }

    public int getTotalMemberCount() {
        int count = 0;
        for (ClashTeam team : teams.values()) {
            count += team.getMembers().size();
        }
        return count;
    }

    /**
     * Reads "uuid | name" or a bare UUID; the text before the first bar is trimmed and parsed.
     * Null or malformed input throws IllegalArgumentException, which loadTeams catches.
     */
    private UUID parseUuidEntry(String raw) {
        if (raw == null) {
            throw new IllegalArgumentException("UUID fehlt");
        }
        // UUID wird vorne gespeichert, der Name ist nur angehaengt als lesbarer Kommentar.
        String value = raw;
        int separator = value.indexOf('|');
        if (separator >= 0) {
            value = value.substring(0, separator);
        }
        return UUID.fromString(value.trim());
    }

    private String formatUuidEntry(UUID uuid) {
        return uuid + " | " + getPlayerName(uuid);
    }

    /**
     * Resolves in three steps: registered name, then the name Bukkit has for the UUID, then the
     * first 8 characters of the UUID.
     */
    public String getPlayerName(UUID uuid) {
        // Zuerst die eigene RegisteredPlayer-Map.
        RegisteredPlayer registeredPlayer = registeredPlayers.get(uuid);
        if (registeredPlayer != null) {
            return registeredPlayer.getName();
        }
        // Fallback: OfflinePlayer-Lookup, zuletzt die UUID-Kurzform.
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
        String name = offlinePlayer.getName();
        if (name != null) {
            return name;
        }
        return uuid.toString().substring(0, 8);
    }

    /**
     * Returns whatever the team's member collection yields first, or null for a null or empty
     * team.
     */
    public UUID getFirstMember(ClashTeam team) {
        if (team == null || team.getMembers().isEmpty()) {
            return null;
        }
        return team.getMembers().iterator().next();
    }

    /**
     * Lowercases, turns each run of non-alphanumeric characters into one underscore and strips
     * leading and trailing underscores: "  Red Team! " becomes "red_team". Null gives an empty
     * string.
     */
    public String normalizeTeamId(String input) {
        if (input == null) {
            return "";
        }
        return input.trim()
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9]+", "_")
            .replaceAll("^_+", "")
            .replaceAll("_+$", "");
    }

    /**
     * Accepts ChatColor names in any case. Blank input, unknown names and formatting codes such as
     * BOLD, which isColor rejects, all fall back to WHITE.
     */
    private ChatColor parseColor(String colorName) {
        if (colorName == null || colorName.isBlank()) {
            return ChatColor.WHITE;
        }
        try {
            ChatColor color = ChatColor.valueOf(colorName.trim().toUpperCase(Locale.ROOT));
            if (color.isColor()) {
                return color;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return ChatColor.WHITE;
    }
}
