/*
 * Shows a tab list header, a name with a ping tag for each player, and a footer with team, ping,
 * TPS and heap usage, refreshed by a repeating scheduler task. start schedules the task and
 * cancels any earlier one, so calling it again picks up changed config values. shutdown cancels
 * the task and restores plain list names and an empty header and footer.
 */
package de.branevan.tab;

import de.branevan.BraneVanPlugin;
import de.branevan.team.ClashTeam;
import de.branevan.util.TextUtil;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class TabListManager {

    private final BraneVanPlugin plugin;
    private BukkitTask activeTask;

    public TabListManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Cancelling first keeps two timers from ever running side by side when start is called
        // again.
        if (activeTask != null) {
            activeTask.cancel();
            activeTask = null;
        }

        // The interval never drops below 60 ticks, so a configured 20 becomes 60 and the default
        // gives 100; the first run comes after 40 ticks.
        long interval = Math.max(60L, plugin.getConfig().getLong("tab-list.update-interval-ticks", 100L));
        activeTask = Bukkit.getScheduler().runTaskTimer(plugin, this::updateAll, 40L, interval);
    }

    public void shutdown() {
        if (activeTask != null) {
            activeTask.cancel();
            activeTask = null;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            player.setPlayerListName(player.getName());
            player.setPlayerListHeaderFooter("", "");
        }
    }

    private void updateAll() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is allocated minus free memory, while max is the JVM ceiling, which can be
        // above the amount allocated so far.
        long usedBytes = runtime.totalMemory() - runtime.freeMemory();
        long maxBytes = runtime.maxMemory();

        double mspt = Bukkit.getAverageTickTime();
        // TPS is derived from the average milliseconds per tick: up to 50 ms shows 20, and 80 ms
        // gives 1000 / 80 = 12.5.
        double tps = mspt <= 50.0D ? 20.0D : Math.max(0.0D, 1000.0D / mspt);

        // The padding is clamped to the range 3 to 8, so 10 becomes 8 and 1 becomes 3; the leading
        // newlines push the title down.
        int paddingLines = Math.max(3, Math.min(8, plugin.getConfig().getInt("tab-list.top-padding-lines", 5)));

        StringBuilder header = new StringBuilder();
        for (int index = 0; index < paddingLines; index++) {
            header.append('\n');
        }
        header.append(TextUtil.color("&6&lCraft CUBE Clash\n&8------------------------"));

        for (Player player : Bukkit.getOnlinePlayers()) {
            ClashTeam team = plugin.getTeamManager().getTeamOf(player.getUniqueId());

            // Players without a team show gray text both in the footer and in their list name.
            String teamText = team == null ? "&7Kein Team" : team.getColor() + team.getDisplayName();
            int ping = player.getPing();

            player.setPlayerListName(TextUtil.color((team == null ? "&7" : team.getColor().toString())
                    + player.getName() + " &8[" + pingColor(ping) + ping + " ms&8]"));

            String footer = TextUtil.color(
                    "&8------------------------\n"
                            + "&bDu &8| &7Team: " + teamText + " &8| &7Ping: " + pingColor(ping) + ping + " ms\n"
                            + "&dServer &8| &7TPS: " + tpsColor(tps) + formatOne(tps)
                            + " &8| &7RAM: &f" + formatGiB(usedBytes) + "/" + formatGiB(maxBytes) + " GB"
            );

            player.setPlayerListHeaderFooter(header.toString(), footer);
        }
    }

    private String pingColor(int ping) {
        // Up to 60 ms gets the first color and up to 120 ms the second; anything above gets the
        // third.
        if (ping <= 60) return "&a";
        if (ping <= 120) return "&e";
        return "&c";
    }

    private String tpsColor(double tps) {
        // 19 TPS or more and 16 TPS or more are the two upper bands; lower values get the third
        // color.
        if (tps >= 19.0D) return "&a";
        if (tps >= 16.0D) return "&e";
        return "&c";
    }

    private String formatOne(double value) {
        // Locale.US keeps a decimal point whatever the server's default locale is.
        return String.format(Locale.US, "%.1f", value);
    }

    private String formatGiB(long bytes) {
        // Bytes are divided by 2^30, so 1,610,612,736 bytes prints as "1.5".
        return String.format(Locale.US, "%.1f", bytes / 1_073_741_824D);
    }
}
