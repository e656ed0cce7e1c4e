/*
 * Sets the server-list MOTD on each ping. Maintenance mode of the setup generation manager wins
 * over everything; otherwise the dynamic MOTD can be switched off, replaced by two configured
 * lines, or built from the current phase, a countdown to the next scheduled phase, and player and
 * team counts. Schedule times come from event.schedule entries parsed with the yyyy-MM-dd HH:mm
 * pattern, and formatDuration is public static so other code can format durations the same way.
 */
package de.branevan.listener;

import de.branevan.BraneVanPlugin;
import de.branevan.phase.EventPhase;
import de.branevan.util.TextUtil;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;

public final class ServerListPingListener implements Listener {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final BraneVanPlugin plugin;

    public ServerListPingListener(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerListPing(ServerListPingEvent event) {
        // The manager is checked for null before maintenance mode is read.
        if (plugin.getSetupGenerationManager() != null && plugin.getSetupGenerationManager().isMaintenanceMode()) {
            event.setMotd(plugin.getSetupGenerationManager().getMotdLineOne()
                    + "\n"
                    + plugin.getSetupGenerationManager().getMotdLineTwo());
            return;
        }

        // With dynamic-motd set to false the handler leaves whatever MOTD the event already holds.
        if (!plugin.getConfig().getBoolean("server-list.dynamic-motd", true)) {
            return;
        }

        if (plugin.getConfig().getBoolean("server-list.manual-motd", false)) {
            event.setMotd(TextUtil.color(plugin.getConfig().getString("server-list.manual-line1", "&6&lCraft CUBE Clash &8| &fPvP Event"))
                    + "\n"
                    + TextUtil.color(plugin.getConfig().getString("server-list.manual-line2", "&7Teams, Finale und nur ein Gewinner")));
            return;
        }

        event.setMotd(buildMotd());
    }

    private String buildMotd() {
        // A stopped event overrides the phase text.
        if (plugin.getPhaseManager().isEventStopped()) {
            return TextUtil.color("&6&lCraft CUBE Clash &8| &cEvent gestoppt")
                    + "\n"
                    + TextUtil.color("&7Automatik aus &8| &fStart nur durch Admin");
        }

        EventPhase phase = plugin.getPhaseManager().getCurrentPhase();
        boolean manualMode = plugin.getPhaseManager().isManualMode();
        LocalDateTime target = getNextTarget(phase);
        LocalDateTime now = LocalDateTime.now();
        // The countdown is only shown in automatic mode with a valid target. Example: target
        // 20:00, now 19:58:30 gives remaining 1m 30s; now 20:01 sets automaticCountdown and leaves
        // remaining null.
        boolean automaticCountdown = !manualMode && target != null && !now.isBefore(target);
        String remaining = !manualMode && target != null && !automaticCountdown
                ? formatDuration(Duration.between(now, target))
                : null;

        int online = Bukkit.getOnlinePlayers().size();
        int maxPlayers = Bukkit.getMaxPlayers();
        int teams = plugin.getTeamManager().getTeamCount();
        int aliveTeams = plugin.getFinaleManager().getAliveTeamCount();

        String line1;
        String line2;

        switch (phase) {
            case SETUP -> {
                line1 = "&6&lCraft CUBE Clash &8| &eSetup-Phase";
                // Setup has no manual-mode branch; manual mode leaves remaining null, so the
                // setup-in-progress text is shown.
                if (remaining == null) {
                    line2 = "&7Grundeinrichtung laeuft &8| &fTeams: &b" + teams;
                } else {
                    line2 = "&7Event startet in &a" + remaining + " &8| &fTeams: &b" + teams;
                }
            }
            case LOBBY -> {
                line1 = "&6&lCraft CUBE Clash &8| &aLobby offen";
                if (manualMode) {
                    line2 = "&7Lobby offen &8| &cZeitplanfehler: Automatik pausiert";
                } else if (remaining == null) {
                    line2 = "&7Lobby offen &8| &fOnline: &a" + online + "/" + maxPlayers;
                } else {
                    line2 = "&7Startschutz in &a" + remaining + " &8| &fOnline: &a" + online + "/" + maxPlayers;
                }
            }
            case PROTECTION -> {
                line1 = "&6&lCraft CUBE Clash &8| &eStartschutz";
                if (manualMode) {
                    line2 = "&7Startschutz aktiv &8| &cZeitplanfehler: Automatik pausiert";
                } else if (remaining == null) {
                    line2 = "&7Startschutz aktiv &8| &fTeams: &b" + teams;
                } else {
                    line2 = "&7PvP startet in &c" + remaining + " &8| &fTeams: &b" + teams;
                }
            }
            case MAIN -> {
                line1 = "&6&lCraft CUBE Clash &8| &cPvP aktiv";
                if (manualMode) {
                    line2 = "&7PvP laeuft &8| &cZeitplanfehler: Automatik pausiert";
                } else if (automaticCountdown) {
                    line2 = "&7Finale wird gestartet... &8| &fTeams: &b" + teams;
                } else if (remaining == null) {
                    line2 = "&7PvP laeuft &8| &fTeams: &b" + teams + " &8| &fOnline: &a" + online;
                } else {
                    line2 = "&7Finale startet in &5" + remaining + " &8| &fTeams: &b" + teams;
                }
            }
            case FINALE -> {
                line1 = "&6&lCraft CUBE Clash &8| &5Finale";
                if (plugin.getFinaleManager().isWaitingForParticipants()) {
                    line2 = "&7Finale wartet &8| &eMindestens ein Teilnehmer muss online sein";
                } else {
                    line2 = "&7Finale laeuft &8| &fTeams leben: &c" + aliveTeams + " &8| &7Ende durch Gewinner";
                }
            }
            case FINISHED -> {
                line1 = "&6&lCraft CUBE Clash &8| &7Event beendet";
                line2 = "&7Das Event ist beendet &8| &fDanke fuers Mitspielen";
            }
            default -> throw new IllegalStateException("Unexpected phase: " + phase);
        }

        return TextUtil.color(line1) + "\n" + TextUtil.color(line2);
    }

    private LocalDateTime getNextTarget(EventPhase phase) {
        return switch (phase) {
            case SETUP -> readDateTime("event.schedule.lobby");
            case LOBBY -> readDateTime("event.schedule.protection");
            case PROTECTION -> readDateTime("event.schedule.main");
            case MAIN -> readDateTime("event.schedule.finale");
            // The switch expression has no default, so it compiles only because these six cases
            // cover every phase constant.
            case FINALE, FINISHED -> null;
        };
    }

    private LocalDateTime readDateTime(String path) {
        String value = plugin.getConfig().getString(path);
        // A missing or blank entry, and also a value that fails to parse, yields null, which hides
        // the countdown rather than failing the ping.
        if (value == null || value.isBlank()) {
            return null;
        }

        try {
            return LocalDateTime.parse(value.trim(), FORMATTER);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String formatDuration(Duration duration) {
        // Negative durations are clamped to zero. Examples: 93784 s gives 1d 2h 3m, 3725 s gives
        // 1h 2m, 90 s gives 1m 30s; seconds appear only below one hour.
        long seconds = Math.max(0L, duration.toSeconds());
        long days = seconds / 86400L;
        seconds %= 86400L;
        long hours = seconds / 3600L;
        seconds %= 3600L;
        long minutes = seconds / 60L;
        seconds %= 60L;

        if (days > 0L) {
            return days + "d " + hours + "h " + minutes + "m";
        }
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        return minutes + "m " + seconds + "s";
    }
}
