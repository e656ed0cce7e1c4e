package de.branevan.phase;

import de.branevan.BraneVanPlugin;
import de.branevan.cube.CubeManager;
import de.branevan.finale.FinaleManager;
import de.branevan.island.MainIslandManager;
import de.branevan.listener.ServerListPingListener;
import de.branevan.team.ClashTeam;
import de.branevan.util.LocationUtil;
import de.branevan.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.WorldBorder;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Owns the event phase and everything that follows it: the automatic schedule clock, the world
 * border and the boss bar. The phase, the stopped and manual flags, the relative-schedule anchor
 * and the world-border grace are kept in state.yml outside the finale section that FinaleManager
 * writes; the schedule itself stays in config.yml, where the MOTD and the menus read it.
 */
public final class PhaseManager {

    /**
     * The same pattern as ChatInputManager and ServerListPingListener, so all three read and write
     * the same absolute times.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /**
     * Index i holds the time at which EventPhase.values()[i + 1] starts. Because EventPhase lists
     * SETUP, LOBBY, PROTECTION and MAIN first, the ordinal of those four is also the index of the
     * time that ends them.
     */
    private static final String[] SCHEDULE_KEYS = {"lobby", "protection", "main", "finale"};

    private final BraneVanPlugin plugin;
    private final File stateFile;
    private final BossBar bossBar;
    private final Set<UUID> bossBarViewers = new HashSet<>();
    /**
     * The relative values ("in 30m") that the release rewrote to absolute times, by schedule key.
     * A new generation puts them back.
     */
    private final Map<String, String> relativeOriginals = new LinkedHashMap<>();

    private EventPhase phase;
    private boolean eventStopped;
    private boolean manualMode;
    private long relativeAnchorMillis;
    private long graceUntilMillis;
    private Location lobbyCenter;
    private BukkitTask task;

    public PhaseManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
        this.stateFile = new File(plugin.getWorldDataFolder(), "state.yml");
        this.bossBar = BossBar.bossBar(Component.text("Craft CUBE Clash"), 1.0F, BossBar.Color.WHITE, BossBar.Overlay.PROGRESS);
        // Most managers do not exist yet, so only the state file and the config are read here.
        YamlConfiguration state = YamlConfiguration.loadConfiguration(stateFile);
        this.phase = parsePhase(state.getString("phase.current", EventPhase.SETUP.name()));
        this.eventStopped = state.getBoolean("phase.event-stopped", false);
        this.manualMode = state.getBoolean("phase.manual-mode", false);
        this.relativeAnchorMillis = state.getLong("schedule.relative-anchor-millis", 0L);
        this.graceUntilMillis = state.getLong("worldborder.grace-until-millis", 0L);
        for (String key : SCHEDULE_KEYS) {
            String original = state.getString("schedule.relative-originals." + key, "");
            if (original != null && !original.isBlank()) relativeOriginals.put(key, original);
        }
        loadLobbyCenter();
    }

    public EventPhase getCurrentPhase() {
        return phase;
    }

    public boolean isLobbyPhase() {
        return phase == EventPhase.LOBBY;
    }

    public boolean isProtectionPhase() {
        return phase == EventPhase.PROTECTION;
    }

    /**
     * The protection phase is the start protection, so PvP begins with the main phase and stays
     * on in the finale.
     */
    public boolean isPvpEnabled() {
        return phase == EventPhase.MAIN || phase == EventPhase.FINALE;
    }

    /**
     * True while the automatic progression is paused because the schedule does not fit the
     * current phase.
     */
    public boolean isManualMode() {
        return manualMode;
    }

    public boolean isEventStopped() {
        return eventStopped;
    }

    /**
     * Returns a copy, so callers may change it freely, or null when no lobby centre is known.
     */
    public Location getLobbyCenter() {
        return lobbyCenter == null ? null : lobbyCenter.clone();
    }

    public void setLobbyCenter(Location location) {
        if (location == null || location.getWorld() == null) return;
        plugin.getConfig().set("lobby.center", LocationUtil.serialize(location));
        plugin.saveConfig();
        lobbyCenter = location.clone();
        plugin.getLogger().info("Lobby-Mitte gesetzt: " + LocationUtil.shortText(location));
        // The start-protection border is centred on the lobby, so it follows the new centre.
        if (phase == EventPhase.PROTECTION) repairWorldBorderNow();
    }

    /**
     * Called often, also in the middle of island pastes, so it only re-reads the cached config
     * and refreshes the HUD. It never changes the phase.
     */
    public void reloadFromConfig() {
        loadLobbyCenter();
        refreshHud();
    }

    public void startLobbyPhase() {
        enterPhase(EventPhase.LOBBY, true);
    }

    public void startProtectionPhase() {
        enterPhase(EventPhase.PROTECTION, true);
    }

    public void startMainPhase() {
        enterPhase(EventPhase.MAIN, true);
    }

    public void startFinalePhase() {
        enterPhase(EventPhase.FINALE, true);
    }

    /**
     * Emergency stop: back to SETUP with the automation off until an admin starts a phase again.
     */
    public void stopEvent() {
        phase = EventPhase.SETUP;
        eventStopped = true;
        manualMode = false;
        saveState();
        // Nobody should be banned for leaving a fight that the stop has ended.
        plugin.getCombatManager().clearAllTags();
        plugin.getLobbyRecoveryManager().clearAll();
        if (plugin.getEventRuleListener() != null) plugin.getEventRuleListener().resetEventStateNow();
        repairWorldBorderNow();
        broadcast("&6Craft CUBE Clash: &cDas Event wurde von einem Admin gestoppt.");
        plugin.getLogger().warning("Event wurde gestoppt. Die Automatik bleibt aus, bis ein Admin eine Phase startet.");
        refreshHud();
    }

    /**
     * Called by FinaleManager once the winners have been banned and kicked.
     */
    public void finishEvent() {
        enterPhase(EventPhase.FINISHED, false);
    }

    /**
     * Used at startup for fresh storage or an unfinished setup. FinaleManager is reset by the
     * caller, not here.
     */
    public void resetForSetup(boolean clearEventSchedule) {
        phase = EventPhase.SETUP;
        eventStopped = false;
        manualMode = false;
        graceUntilMillis = 0L;
        if (clearEventSchedule) {
            // The same keys the setup wizard clears, so the schedule has to be set up again.
            for (String key : SCHEDULE_KEYS) {
                plugin.getConfig().set("event.schedule." + key, "");
                plugin.getConfig().set("setup.schedule-configured." + key, false);
            }
            plugin.getConfig().set("event.schedule.end", null);
            plugin.saveConfig();
            relativeOriginals.clear();
            relativeAnchorMillis = 0L;
            saveState();
        } else {
            restoreRelativeSchedule();
        }
        repairWorldBorderNow();
        if (plugin.getEventRuleListener() != null) plugin.getEventRuleListener().resetEventStateNow();
        refreshHud();
    }

    /**
     * Runs the clock's "advance to what the schedule dictates" at once. A pause is lifted first if
     * the schedule fits the current phase again.
     */
    public void reconcileAutomaticPhaseNow(String reason) {
        plugin.getLogger().info("Automatische Phase wird abgeglichen (" + reason + ").");
        resumeIfScheduleConsistent();
        advanceIfDue();
        refreshHud();
    }

    public void startClockTask() {
        if (task != null) task.cancel();
        long interval = Math.max(1L, plugin.getConfig().getLong("performance.phase-task-interval-ticks", 20L));
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, interval, interval);
        for (Player player : Bukkit.getOnlinePlayers()) addPlayer(player);
        // Times that passed while the server was off are caught up right away.
        reconcileAutomaticPhaseNow("Serverstart");
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        clearBossBar();
        saveState();
    }

    public void setScheduleValue(String configPath, String value) {
        plugin.getConfig().set(configPath, value);
        // A newly typed value replaces whatever the release had rewritten at this key.
        relativeOriginals.remove(configPath.substring(configPath.lastIndexOf('.') + 1));
        plugin.saveConfig();
        resumeIfScheduleConsistent();
        saveState();
        refreshHud();
    }

    /**
     * The text after "Aktuell:" in the wizard's schedule buttons.
     */
    public String getScheduleDisplayValue(String configPath) {
        String raw = plugin.getConfig().getString(configPath, "");
        if (raw == null || raw.isBlank()) return "nicht gesetzt";
        if (parseRelative(raw) == null) {
            return parseAbsolute(raw) == null ? raw.trim() + " (ungueltig)" : raw.trim();
        }
        LocalDateTime resolved = resolve(raw, getAnchorTime());
        return resolved == null ? raw.trim() + " (ab Serverfreigabe)" : resolved.format(FORMATTER) + " (" + raw.trim() + ")";
    }

    /**
     * Resolves the stored value: relative values count from the release anchor, or from anchorNow
     * while no release has happened yet. Missing or invalid values give null.
     */
    public LocalDateTime getProvisionalScheduleTime(String configPath, LocalDateTime anchorNow) {
        LocalDateTime anchor = getAnchorTime();
        return resolve(plugin.getConfig().getString(configPath, ""), anchor == null ? anchorNow : anchor);
    }

    /**
     * Same as getProvisionalScheduleTime for a value that is not stored yet.
     */
    public LocalDateTime parseProvisionalScheduleTime(String rawValue, LocalDateTime fixedNow) {
        return resolve(rawValue, fixedNow);
    }

    /**
     * Called when a generation starts: relative times count again from the next release.
     */
    public void resetRelativeScheduleForGeneration() {
        restoreRelativeSchedule();
        plugin.getLogger().info("Relative Eventzeiten warten wieder auf die naechste Serverfreigabe.");
        refreshHud();
    }

    /**
     * Called at the server release after a successful generation. Relative values are fixed to
     * absolute times from now on, so the MOTD countdown and the menus see real times, and the
     * originals are kept for the next generation.
     */
    public void activateRelativeScheduleAfterRelease() {
        relativeAnchorMillis = System.currentTimeMillis();
        LocalDateTime anchor = getAnchorTime();
        boolean changed = false;
        for (String key : SCHEDULE_KEYS) {
            String path = "event.schedule." + key;
            String raw = plugin.getConfig().getString(path, "");
            LocalDateTime resolved = parseRelative(raw) == null ? null : resolve(raw, anchor);
            if (resolved == null) continue;
            relativeOriginals.put(key, raw.trim());
            plugin.getConfig().set(path, resolved.format(FORMATTER));
            changed = true;
        }
        if (changed) plugin.saveConfig();
        saveState();
        plugin.getLogger().info("Serverfreigabe: Relative Eventzeiten zaehlen ab jetzt.");
        refreshHud();
    }

    /**
     * The start-protection border actually applied: event.worldborder-size, grown so that every
     * team cube plus the safety margin lies inside the square around the border centre.
     */
    public double getEffectiveEventWorldBorderSize() {
        double configured = Math.max(1.0D, plugin.getConfig().getDouble("event.worldborder-size", 1000.0D));
        Location center = getBorderCenter();
        if (!plugin.getConfig().getBoolean("worldborder.auto-expand-to-cubes", true) || center == null || center.getWorld() == null) {
            return configured;
        }
        double margin = Math.max(0.0D, plugin.getConfig().getDouble("worldborder.cube-safety-margin", 128.0D));
        UUID worldId = center.getWorld().getUID();
        double half = configured / 2.0D;
        for (CubeManager.TeamCubeBounds bounds : plugin.getCubeManager().getProtectedCubeBounds()) {
            if (!worldId.equals(bounds.worldId())) continue;
            // Block bounds are inclusive, so the far edges lie one block beyond max.
            half = Math.max(half, reach(center, bounds.minX(), bounds.minZ()) + margin);
            half = Math.max(half, reach(center, bounds.maxX() + 1.0D, bounds.maxZ() + 1.0D) + margin);
        }
        // Cubes that are not pasted yet have no bounds, only their planned centre.
        for (ClashTeam team : plugin.getTeamManager().getTeams()) {
            Location cube = team.getCubeCenter();
            if (cube == null || cube.getWorld() == null || !worldId.equals(cube.getWorld().getUID())) continue;
            half = Math.max(half, reach(center, cube.getX(), cube.getZ()) + margin);
        }
        return Math.min(half * 2.0D, getDefaultBorderSize());
    }

    /**
     * Sets the border for the current phase: the event border around the lobby in the start
     * protection, the finale border once the finale is prepared, and the default otherwise.
     */
    public void repairWorldBorderNow() {
        if (phase == EventPhase.PROTECTION) {
            applyBorder(getBorderCenter(), getEffectiveEventWorldBorderSize());
        } else if (phase == EventPhase.FINALE && plugin.getFinaleManager() != null && plugin.getFinaleManager().isFinalePrepared()) {
            applyFinaleWorldBorderAfterTeleport();
        } else {
            Location center = getBorderCenter();
            if (center == null || center.getWorld() == null) return;
            WorldBorder border = center.getWorld().getWorldBorder();
            border.reset();
            border.setSize(getDefaultBorderSize());
        }
    }

    /**
     * Opens a window of worldborder.transition-grace-seconds in which players take no border
     * damage, so a border that moves does not hurt players who are being brought inside.
     */
    public void beginWorldBorderTransitionGrace() {
        int seconds = Math.max(0, plugin.getConfig().getInt("worldborder.transition-grace-seconds", 15));
        graceUntilMillis = System.currentTimeMillis() + seconds * 1000L;
        saveState();
    }

    public void applyFinaleWorldBorderAfterTeleport() {
        Location center = plugin.getFinaleManager().getFinalCenter();
        applyBorder(center, Math.max(1.0D, plugin.getConfig().getDouble("finale.worldborder-size", 1000.0D)));
    }

    /**
     * Border damage only counts in the start protection and the finale, the two phases with an
     * event border, and not while the transition grace is open.
     */
    public boolean shouldSuppressWorldBorderDamage(Player player) {
        if (player == null) return false;
        return System.currentTimeMillis() < graceUntilMillis
                || (phase != EventPhase.PROTECTION && phase != EventPhase.FINALE);
    }

    public void addPlayer(Player player) {
        if (player == null) return;
        player.showBossBar(bossBar);
        bossBarViewers.add(player.getUniqueId());
    }

    public void removePlayer(Player player) {
        if (player == null) return;
        player.hideBossBar(bossBar);
        bossBarViewers.remove(player.getUniqueId());
    }

    public void clearBossBar() {
        for (UUID uuid : new ArrayList<>(bossBarViewers)) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) player.hideBossBar(bossBar);
        }
        bossBarViewers.clear();
    }

    /**
     * One bar for everyone: the phase and the time to the next one, in the finale the teams still
     * alive and, after the winner, the time to the event end.
     */
    public void refreshHud() {
        String detail;
        double progress = 1.0D;
        BossBar.Color color = switch (phase) {
            case LOBBY -> BossBar.Color.GREEN;
            case PROTECTION -> BossBar.Color.YELLOW;
            case MAIN -> BossBar.Color.RED;
            case FINALE -> BossBar.Color.PURPLE;
            case SETUP, FINISHED -> BossBar.Color.WHITE;
        };
        String nextKey = nextScheduleKey(phase);
        FinaleManager finale = plugin.getFinaleManager();
        LocalDateTime now = LocalDateTime.now();
        if (eventStopped) {
            detail = "&cEvent gestoppt &8| &7Start nur durch Admin";
            color = BossBar.Color.RED;
        } else if (manualMode && phase != EventPhase.SETUP && nextKey != null) {
            detail = "&cZeitplanfehler: Automatik pausiert";
            color = BossBar.Color.RED;
        } else if (nextKey != null) {
            LocalDateTime next = getScheduledTime(nextKey);
            if (next == null) {
                detail = phase == EventPhase.SETUP ? "&7Grundeinrichtung laeuft" : "&7Naechste Phase durch Admin";
            } else if (!now.isBefore(next)) {
                detail = "&7Naechste Phase wird gestartet...";
            } else {
                String label = switch (phase) {
                    case SETUP -> "Event startet in";
                    case LOBBY -> "Startschutz in";
                    case PROTECTION -> "PvP startet in";
                    default -> "Finale startet in";
                };
                detail = "&7" + label + " &f" + ServerListPingListener.formatDuration(Duration.between(now, next));
                LocalDateTime start = phase == EventPhase.SETUP ? null : getScheduledTime(SCHEDULE_KEYS[phase.ordinal() - 1]);
                if (start != null && start.isBefore(next)) {
                    progress = (double) Duration.between(now, next).toMillis() / Duration.between(start, next).toMillis();
                }
            }
        } else if (phase == EventPhase.FINALE && finale != null) {
            if (finale.isWaitingForParticipants()) {
                detail = "&eFinale wartet auf Teilnehmer";
            } else if (finale.hasWinnerAnnounced()) {
                detail = "&aGewinner: &f" + finale.getWinnerName() + " &8| &7Ende in &f"
                        + ServerListPingListener.formatDuration(Duration.ofMillis(finale.getEventEndRemainingMillis()));
                progress = finale.getEventEndProgress();
            } else {
                detail = "&fTeams leben: &c" + finale.getAliveTeamCount() + "&7/&c" + finale.getInitialAliveTeamCount();
                progress = finale.getFinaleProgress();
            }
        } else {
            detail = phase == EventPhase.FINISHED ? "&7Danke fuers Mitspielen" : "&7Finale laeuft";
        }
        bossBar.name(LegacyComponentSerializer.legacySection().deserialize(
                TextUtil.color("&6Craft CUBE Clash &8| &e" + phase.getDisplayName() + " &8| " + detail)));
        bossBar.progress((float) Math.max(0.0D, Math.min(1.0D, progress)));
        bossBar.color(color);
    }

    private void tick() {
        if (graceUntilMillis > 0L && System.currentTimeMillis() >= graceUntilMillis) {
            graceUntilMillis = 0L;
            saveState();
        }
        advanceIfDue();
        refreshHud();
    }

    /**
     * Moves to the latest phase whose time has come. After downtime this jumps straight there and
     * runs only that phase's duties. A missing or invalid next time pauses the automation.
     */
    private void advanceIfDue() {
        boolean allowed = plugin.getSetupWizardManager() != null && plugin.getSetupWizardManager().isCompleted()
                && (plugin.getSetupGenerationManager() == null || !plugin.getSetupGenerationManager().isMaintenanceMode())
                && !eventStopped
                && !manualMode;
        if (!allowed) return;
        EventPhase due = getScheduledPhase(LocalDateTime.now());
        if (due.ordinal() > phase.ordinal()) {
            enterPhase(due, false);
            return;
        }
        if (isNextScheduleMissing()) {
            manualMode = true;
            saveState();
            plugin.getLogger().warning("Zeitplanfehler: Die Zeit fuer die Phase nach " + phase.getDisplayName()
                    + " fehlt oder ist ungueltig. Die Automatik ist pausiert.");
        }
    }

    /**
     * An admin start clears the stop and pauses the automation when the schedule would override
     * the chosen phase at once. The clock passes byAdmin false.
     */
    private void enterPhase(EventPhase next, boolean byAdmin) {
        EventPhase previous = phase;
        phase = next;
        eventStopped = false;
        if (byAdmin) manualMode = !isScheduleConsistent();
        saveState();
        plugin.getLogger().info("Phase gewechselt: " + previous.getDisplayName() + " -> " + next.getDisplayName()
                + (byAdmin ? " (Admin)" : ""));
        if (byAdmin && manualMode) {
            plugin.getLogger().warning("Der Zeitplan passt nicht zur gestarteten Phase. Die Automatik ist pausiert, bis die passende Phase laeuft.");
        }
        if (next == EventPhase.LOBBY) {
            prepareLobby();
        } else if (next == EventPhase.PROTECTION) {
            plugin.getGliderManager().beginProtectionRound();
            plugin.getLobbyRecoveryManager().clearAll();
            beginWorldBorderTransitionGrace();
            launchParticipants();
        }
        repairWorldBorderNow();
        announce(next);
        // prepareFinale needs the phase to be FINALE already; otherwise FinaleManager's own tick
        // prepares it within a second.
        if (next == EventPhase.FINALE && plugin.getConfig().getBoolean("finale.prepare-on-phase-start", true)) {
            plugin.getFinaleManager().prepareFinale();
        }
        refreshHud();
    }

    private void prepareLobby() {
        if (plugin.getMainIslandManager() != null
                && plugin.getConfig().getBoolean("main-island.enabled", true)
                && plugin.getConfig().getBoolean("main-island.auto-paste-on-lobby-start", false)) {
            MainIslandManager.PasteResult result = plugin.getMainIslandManager().ensurePasted();
            if (!result.success()) {
                plugin.getLogger().warning("Hauptinsel konnte zum Lobbystart nicht eingefuegt werden: " + result.message());
            }
        }
        Location center = getLobbyCenter();
        CubeManager.CubeAutoPrepareResult cubes = plugin.getCubeManager().autoPrepareForEvent(center == null ? null : center.getWorld());
        plugin.getLogger().info("Lobbystart: " + cubes.generated() + " Cube-Positionen erzeugt, " + cubes.pasted()
                + " Cubes eingefuegt, " + cubes.previews() + " Vorschauen gebaut.");
        // One block above the centre is where the lobby's own fall limiter puts players back.
        if (center != null) plugin.getLobbyRecoveryManager().forceReturnAll(center.clone().add(0.0D, 1.0D, 0.0D));
        if (plugin.getEventRuleListener() != null) plugin.getEventRuleListener().resetEventStateNow();
    }

    /**
     * Brings every online participant to the launch point one block above the lobby centre and
     * hands out the glider. BuildProtectionListener treats a plugin teleport within 3 blocks of
     * that point as the launch, so the players are spread on a circle of 2 blocks.
     */
    private void launchParticipants() {
        Location center = getLobbyCenter();
        if (center == null || center.getWorld() == null) {
            plugin.getLogger().warning("Startschutz ohne Abflug: Die Lobby-Mitte fehlt.");
            return;
        }
        List<Player> participants = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (plugin.getTeamManager().getTeamOf(player.getUniqueId()) == null) continue;
            if (plugin.getBanManager().isBanned(player.getUniqueId())) continue;
            if (player.getGameMode() == GameMode.SPECTATOR) continue;
            if (plugin.getCubeInspectionManager() != null && plugin.getCubeInspectionManager().isInspecting(player)) continue;
            participants.add(player);
        }
        for (int index = 0; index < participants.size(); index++) {
            Player player = participants.get(index);
            double angle = 2.0D * Math.PI * index / participants.size();
            Location target = center.clone().add(Math.cos(angle) * 2.0D, 1.0D, Math.sin(angle) * 2.0D);
            player.setFallDistance(0.0F);
            if (player.teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN)) {
                plugin.getGliderManager().giveProtectionLaunchGlider(player);
            }
        }
    }

    private void announce(EventPhase next) {
        String title;
        String subtitle;
        switch (next) {
            case LOBBY -> {
                title = "&aLobby offen";
                subtitle = "&7Der Startschutz folgt nach Zeitplan";
            }
            case PROTECTION -> {
                title = "&eStartschutz";
                subtitle = "&7Gleite zu deiner Teambasis, PvP ist noch aus";
            }
            case MAIN -> {
                title = "&cPvP aktiv";
                subtitle = "&7Die Hauptphase hat begonnen";
            }
            case FINALE -> {
                title = "&5Finale";
                subtitle = "&7Das letzte Team gewinnt";
            }
            case FINISHED -> {
                title = "&7Event beendet";
                subtitle = "&fDanke fuers Mitspielen";
            }
            default -> {
                title = "&eSetup";
                subtitle = "&7Das Event ist noch nicht geoeffnet";
            }
        }
        broadcast("&6Craft CUBE Clash: " + title + " &8- " + subtitle);
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(TextUtil.color(title), TextUtil.color(subtitle), 10, 60, 20);
        }
    }

    private void broadcast(String text) {
        Bukkit.broadcast(LegacyComponentSerializer.legacySection().deserialize(TextUtil.color(text)));
    }

    /**
     * Lifts a pause once the schedule fits the current phase again.
     */
    private void resumeIfScheduleConsistent() {
        if (!manualMode || !isScheduleConsistent()) return;
        manualMode = false;
        saveState();
        plugin.getLogger().info("Der Zeitplan passt wieder zur Phase " + phase.getDisplayName() + ". Die Automatik laeuft weiter.");
    }

    /**
     * The schedule fits when it does not already lie past the current phase and the time that
     * ends the current phase is usable.
     */
    private boolean isScheduleConsistent() {
        return !isNextScheduleMissing() && getScheduledPhase(LocalDateTime.now()).ordinal() <= phase.ordinal();
    }

    /**
     * Only the running phases LOBBY, PROTECTION and MAIN need a next time. SETUP waits for the
     * setup, and the finale ends through the winner.
     */
    private boolean isNextScheduleMissing() {
        String nextKey = nextScheduleKey(phase);
        if (nextKey == null || phase == EventPhase.SETUP) return false;
        String raw = plugin.getConfig().getString("event.schedule." + nextKey, "");
        return parseRelative(raw) == null && parseAbsolute(raw) == null;
    }

    private EventPhase getScheduledPhase(LocalDateTime now) {
        EventPhase due = EventPhase.SETUP;
        for (int index = 0; index < SCHEDULE_KEYS.length; index++) {
            LocalDateTime time = getScheduledTime(SCHEDULE_KEYS[index]);
            if (time != null && !now.isBefore(time)) due = EventPhase.values()[index + 1];
        }
        return due;
    }

    private static String nextScheduleKey(EventPhase current) {
        return current.ordinal() < SCHEDULE_KEYS.length ? SCHEDULE_KEYS[current.ordinal()] : null;
    }

    /**
     * Relative entries are not due before the release anchor exists.
     */
    private LocalDateTime getScheduledTime(String key) {
        return resolve(plugin.getConfig().getString("event.schedule." + key, ""), getAnchorTime());
    }

    private LocalDateTime getAnchorTime() {
        if (relativeAnchorMillis <= 0L) return null;
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(relativeAnchorMillis), ZoneId.systemDefault());
    }

    /**
     * Puts back the relative values the release rewrote, as long as the stored value is still the
     * one written then, and drops the anchor.
     */
    private void restoreRelativeSchedule() {
        LocalDateTime anchor = getAnchorTime();
        boolean changed = false;
        for (Map.Entry<String, String> entry : relativeOriginals.entrySet()) {
            String path = "event.schedule." + entry.getKey();
            LocalDateTime resolved = resolve(entry.getValue(), anchor);
            if (resolved != null && resolved.format(FORMATTER).equals(plugin.getConfig().getString(path, ""))) {
                plugin.getConfig().set(path, entry.getValue());
                changed = true;
            }
        }
        if (changed) plugin.saveConfig();
        relativeOriginals.clear();
        relativeAnchorMillis = 0L;
        saveState();
    }

    /**
     * Relative values are measured from base, and give null while base is null.
     */
    private LocalDateTime resolve(String raw, LocalDateTime base) {
        Duration offset = parseRelative(raw);
        if (offset == null) return parseAbsolute(raw);
        if (base == null) return null;
        try {
            return base.plus(offset);
        } catch (DateTimeException | ArithmeticException exception) {
            return null;
        }
    }

    /**
     * Reads "in <n>m|h|d", the form ChatInputManager stores; anything else gives null.
     */
    private static Duration parseRelative(String raw) {
        if (raw == null) return null;
        String text = raw.trim().toLowerCase();
        if (!text.startsWith("in ")) return null;
        String relative = text.substring(3).trim();
        if (relative.length() < 2) return null;
        char unit = relative.charAt(relative.length() - 1);
        try {
            long amount = Long.parseLong(relative.substring(0, relative.length() - 1));
            if (amount < 0) return null;
            return switch (unit) {
                case 'm' -> Duration.ofMinutes(amount);
                case 'h' -> Duration.ofHours(amount);
                case 'd' -> Duration.ofDays(amount);
                default -> null;
            };
        } catch (NumberFormatException | ArithmeticException exception) {
            return null;
        }
    }

    private static LocalDateTime parseAbsolute(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return LocalDateTime.parse(raw.trim(), FORMATTER);
        } catch (DateTimeException exception) {
            return null;
        }
    }

    private static EventPhase parsePhase(String name) {
        try {
            return EventPhase.valueOf(name == null ? "" : name.trim().toUpperCase());
        } catch (IllegalArgumentException exception) {
            return EventPhase.SETUP;
        }
    }

    private static double reach(Location center, double x, double z) {
        return Math.max(Math.abs(x - center.getX()), Math.abs(z - center.getZ()));
    }

    private void loadLobbyCenter() {
        Location center = LocationUtil.deserialize(plugin.getConfig().getString("lobby.center", ""));
        // Without a lobby centre of its own the main island centre serves as the lobby.
        if (center == null && plugin.getConfig().getBoolean("main-island.use-as-lobby-center", true)) {
            center = LocationUtil.deserialize(plugin.getConfig().getString("main-island.center", ""));
        }
        lobbyCenter = center;
    }

    /**
     * The lobby centre, or the primary world's spawn when no lobby is known.
     */
    private Location getBorderCenter() {
        Location center = getLobbyCenter();
        if (center != null && center.getWorld() != null) return center;
        return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0).getSpawnLocation();
    }

    private double getDefaultBorderSize() {
        return Math.max(1.0D, plugin.getConfig().getDouble("worldborder.default-size", 59999968.0D));
    }

    private void applyBorder(Location center, double size) {
        if (center == null || center.getWorld() == null) return;
        WorldBorder border = center.getWorld().getWorldBorder();
        border.setCenter(center.getX(), center.getZ());
        border.setSize(size);
    }

    /**
     * Like FinaleManager.save, the file is loaded first so the finale section is kept.
     */
    private void saveState() {
        YamlConfiguration state = YamlConfiguration.loadConfiguration(stateFile);
        state.set("phase.current", phase.name());
        state.set("phase.event-stopped", eventStopped);
        state.set("phase.manual-mode", manualMode);
        state.set("schedule.relative-anchor-millis", relativeAnchorMillis);
        state.set("schedule.relative-originals", null);
        for (Map.Entry<String, String> entry : relativeOriginals.entrySet()) {
            state.set("schedule.relative-originals." + entry.getKey(), entry.getValue());
        }
        state.set("worldborder.grace-until-millis", graceUntilMillis);
        try {
            state.save(stateFile);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "state.yml konnte nicht gespeichert werden.", exception);
        }
    }
}
