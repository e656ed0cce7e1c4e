/*
 * Mirrors the TeamManager teams onto the server's main scoreboard so that online members show a
 * coloured "[Team] " prefix above their heads. start runs refreshAll once and then on a repeating
 * task; refreshAll creates or updates one scoreboard team per team, syncs its entries to online
 * members, and unregisters prefixed teams that no longer match a team. shutdown cancels the task
 * and unregisters every prefixed scoreboard team.
 */
package de.branevan.team;

import de.branevan.BraneVanPlugin;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * Bukkit-Scoreboard-Manager fuer die "[TeamName] Name"-Prefixes ueber den Koepfen.
 */
public final class TeamNameTagManager {

    /**
     * Marks scoreboard teams handled here; cleanup unregisters any team whose name starts with it,
     * whoever registered it.
     */
    private static final String SCOREBOARD_PREFIX = "ccc_";

    private final BraneVanPlugin plugin;
    /**
     * Tracks the scoreboard names touched by refreshAll; the cleanup loops decide by prefix, not
     * by this set.
     */
    private final Set<String> managedTeams = new HashSet<>();
    private BukkitTask task;

    public TeamNameTagManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Cancels any running task first so that repeated start calls never leave two timers running.
     */
    public void start() {
        shutdownTaskOnly();
        refreshAll();
        // Clamps the configured interval to 20..1200 ticks, so 5 becomes 20; the default is 40.
        long interval = Math.max(20L, Math.min(20L * 60L, plugin.getConfig().getLong("team-nametags.refresh-ticks", 40L)));
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::refreshAll, interval, interval);
    }

    public void shutdown() {
        shutdownTaskOnly();
        Scoreboard scoreboard = getMainScoreboard();
        if (scoreboard == null) {
            managedTeams.clear();
            return;
        }
        // Iterates over a copy because unregistering changes the scoreboard's team set during the
        // loop.
        for (Team team : new HashSet<>(scoreboard.getTeams())) {
            if (team.getName().startsWith(SCOREBOARD_PREFIX)) {
                try {
                    team.unregister();
                } catch (IllegalStateException ignored) {
                    // Team war bereits entfernt.
                }
            }
        }
        managedTeams.clear();
    }

    public void refreshAll() {
        Scoreboard scoreboard = getMainScoreboard();
        if (scoreboard == null) {
            return;
        }

        // Turning the feature off removes all prefixed teams on the next refresh instead of
        // leaving stale prefixes.
        if (!plugin.getConfig().getBoolean("team-nametags.enabled", true)) {
            removeManagedTeams(scoreboard);
            return;
        }

        Set<String> expected = new HashSet<>();
        for (ClashTeam clashTeam : plugin.getTeamManager().getTeams()) {
            String scoreboardName = scoreboardName(clashTeam.getId());
            expected.add(scoreboardName);

            // Reuses an existing team so that entries and settings survive between refreshes.
            Team team = scoreboard.getTeam(scoreboardName);
            if (team == null) {
                team = scoreboard.registerNewTeam(scoreboardName);
            }
            managedTeams.add(scoreboardName);

            ChatColor color = clashTeam.getColor() == null ? ChatColor.WHITE : clashTeam.getColor();
            team.setColor(color);
            // RESET after the bracket stops the team colour from running into the rest of the name
            // tag.
            team.setPrefix(color + "[" + clashTeam.getDisplayName() + "] " + ChatColor.RESET);
            team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.ALWAYS);

            Set<String> expectedEntries = new HashSet<>();
            for (UUID uuid : clashTeam.getMembers()) {
                Player online = Bukkit.getPlayer(uuid);
                // Offline members are left out, so the entry cleanup below drops them until they
                // return.
                if (online == null || !online.isOnline()) {
                    continue;
                }
                String name = online.getName();
                expectedEntries.add(name);
                if (!team.hasEntry(name)) {
                    team.addEntry(name);
                }
            }

            // Removes any entry that is not a current online member, including players who
            // switched teams or were removed.
            for (String entry : new HashSet<>(team.getEntries())) {
                if (!expectedEntries.contains(entry)) {
                    team.removeEntry(entry);
                }
            }
        }

        // Unregisters prefixed teams whose team no longer exists, for example after the team count
        // was lowered.
        for (Team team : new HashSet<>(scoreboard.getTeams())) {
            // The name is read first, because an unregistered team cannot be read any more.
            String name = team.getName();
            if (name.startsWith(SCOREBOARD_PREFIX) && !expected.contains(name)) {
                try {
                    team.unregister();
                } catch (IllegalStateException ignored) {
                    // Team war bereits entfernt.
                }
                managedTeams.remove(name);
            }
        }
    }

    private void removeManagedTeams(Scoreboard scoreboard) {
        for (Team team : new HashSet<>(scoreboard.getTeams())) {
            if (team.getName().startsWith(SCOREBOARD_PREFIX)) {
                try {
                    team.unregister();
                } catch (IllegalStateException ignored) {
                    // Team war bereits entfernt.
                }
            }
        }
        managedTeams.clear();
    }

    private void shutdownTaskOnly() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private Scoreboard getMainScoreboard() {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        return manager == null ? null : manager.getMainScoreboard();
    }

    /**
     * Builds "ccc_" plus the hex hashCode of the normalized id, which keeps names at most 12
     * characters long.
     */
    private String scoreboardName(String teamId) {
        String normalized = teamId == null ? "team" : teamId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        String hash = Integer.toHexString(normalized.hashCode());
        return SCOREBOARD_PREFIX + hash;
    }
}
