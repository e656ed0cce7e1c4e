/*
 * Runs an automatic world-generation job on a Paper server. It pastes a main island and then one
 * cube per team that has a schematic, one paste at a time, from a repeating scheduler task that
 * waits for steady tick timing and a cooldown between pastes. Progress, the rollback chunk journal
 * and restart bookkeeping are written to a YAML file after most state changes, so the constructor
 * and resumeIfNeeded can continue an interrupted run after a server stop. While maintenance mode
 * is on, the login and join listeners keep players off and the MOTD shows progress. A job that
 * keeps failing leads to regenerating every journaled chunk in reverse order; success leads to a
 * post-processing phase that watches heap and RSS and then releases the server or schedules a
 * controlled process restart through a generated shell helper.
 */
package de.branevan.setup;

import com.destroystokyo.paper.profile.PlayerProfile;

import de.branevan.BraneVanPlugin;
import de.branevan.cube.CubeManager;
import de.branevan.island.MainIslandManager;
import de.branevan.team.ClashTeam;
import de.branevan.util.TextUtil;
import de.branevan.worldedit.WorldEditPasteService;

import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.connection.PlayerLoginConnection;
import io.papermc.paper.event.connection.PlayerConnectionValidateLoginEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Registered as a Bukkit listener; every callback it schedules runs through the Bukkit scheduler's
 * synchronous methods, and registerRollbackBounds and writeDiagnostic are synchronized on this
 * instance.
 */
public final class SetupGenerationManager implements Listener {

    /**
     * The controller task runs every 20 ticks, which is about one second of wall time at full tick
     * rate; a measured gap above this many milliseconds counts as lag and resets the stable count.
     */
    private static final int MAX_HEALTHY_HEARTBEAT_MS = 1650;
    /**
     * Consecutive healthy heartbeats controllerTick needs before it starts the next paste; with a
     * 20-tick period that is roughly four seconds of steady ticking.
     */
    private static final int REQUIRED_STABLE_HEARTBEATS = 4;
    /**
     * Fallback defaults in milliseconds; the getters divide by 1000 to read the config in seconds
     * and multiply back, then apply a floor of 5 s for cooldown and retry and 3 s for the unstable
     * delay.
     */
    private static final long DEFAULT_PASTE_COOLDOWN_MS = 15_000L;
    private static final long DEFAULT_RETRY_DELAY_MS = 20_000L;
    private static final long DEFAULT_UNSTABLE_DELAY_MS = 8_000L;
    /**
     * Default retry limit; getMaximumRetriesPerJob clamps the configured value to 1..5, so
     * anything above 5 has no effect.
     */
    private static final int DEFAULT_MAX_RETRIES_PER_JOB = 5;
    /**
     * Post-processing defaults: recovery lasts at least the minimum seconds, ends by the maximum
     * seconds, and needs this many consecutive healthy checks before it can end early.
     */
    private static final int DEFAULT_POST_RECOVERY_MIN_SECONDS = 60;
    private static final int DEFAULT_POST_RECOVERY_MAX_SECONDS = 180;
    private static final int DEFAULT_POST_RECOVERY_STABLE_CHECKS = 8;

    private final BraneVanPlugin plugin;
    /**
     * Persisted state file in the world data folder; load reads it once in the constructor and
     * save rewrites it completely each time.
     */
    private final File file;
    /**
     * Append-only text log that writeDiagnostic extends with a block of state fields for every
     * event.
     */
    private final File diagnosticsFile;
    /**
     * IDs of teams whose cube paste succeeded; findNextIncompleteTeam skips them and completedJobs
     * is derived as one plus its size.
     */
    private final Set<String> completedTeamIds = new HashSet<>();
    /**
     * Rollback journal in insertion order; rollback walks it backwards by index, so the newest
     * pasted chunks are regenerated first.
     */
    private final ArrayList<String> rollbackChunks = new ArrayList<>();
    /**
     * Mirror of the journal used only to reject duplicate chunk keys; every method that fills or
     * clears the list does the same to this set.
     */
    private final Set<String> rollbackChunkSet = new LinkedHashSet<>();
    /**
     * Keys that used up their retries in the current rollback pass; finishRollbackPass turns them
     * into the new journal.
     */
    private final ArrayList<String> failedRollbackChunks = new ArrayList<>();

    /**
     * True while a run, rollback, post-processing or restart wait is in progress; joins are kicked
     * while it holds.
     */
    private boolean active;
    /**
     * Can stay true after active drops, for a failed run or partial rollback, so logins stay
     * filtered and the status MOTD stays in place.
     */
    private boolean maintenanceMode;
    private boolean mainIslandDone;
    /**
     * Ensures the optional performance off and on commands are each dispatched once per run.
     */
    private boolean performanceGuardActive;
    /**
     * Set while the asynchronous placement search for a team is pending; controllerTick only
     * refreshes the display while it holds, so no second paste or search starts.
     */
    private boolean teamPositionSearchRunning;
    /**
     * Central state name, compared case-insensitively; values set here are idle, waiting,
     * resuming, main-island, team-position, team-cube, cooldown, waiting-for-server, retrying,
     * interrupted, post-processing, restart-pending, restart-required, rolling-back,
     * rollback-partial, failed and completed.
     */
    private String status = "idle";
    private String lastMessage = "";
    private String currentTeamId = "";
    /**
     * Server MOTD captured before the status MOTD replaces it, written back on success or right
     * before a restart.
     */
    private String originalMotd = "";
    /**
     * startedAt, finishedAt, nextActionAt and restartRequestedAt hold epoch milliseconds;
     * lastHeartbeatAt holds a System.nanoTime reading and is only compared with later nanoTime
     * values.
     */
    private long startedAt;
    private long finishedAt;
    /**
     * Earliest wall-clock time for the next paste; controllerTick waits while the current time is
     * below it.
     */
    private long nextActionAt;
    private long lastHeartbeatAt;
    /**
     * PID of the process that requested the restart; a different PID at a later start shows that a
     * new Java process is running.
     */
    private long restartSourcePid;
    private long restartRequestedAt;

    private int completedJobs;
    /**
     * Job count shown as progress: one for the main island plus one per team with a schematic.
     */
    private int totalJobs;
    /**
     * Failures of the current job; reset after each successful job and when a run starts or
     * resumes.
     */
    private int retryCount;
    /**
     * Consecutive healthy controller ticks, capped at the required count and reset after each
     * paste or lagging tick.
     */
    private int stableHeartbeats;
    /**
     * Journal position of the next chunk to regenerate, counted down from the last entry; -1 means
     * nothing remains.
     */
    private int rollbackIndex = -1;
    private int rollbackTotal;
    /**
     * Attempts on the current chunk only; reset whenever the index moves on.
     */
    private int rollbackRetryCount;
    /**
     * Chunks given up during the current pass.
     */
    private int rollbackFailures;
    private String failureReason = "";
    /**
     * Post-processing bookkeeping; these counters and the memory baseline are not written by save,
     * so resumeIfNeeded measures a fresh baseline after a restart.
     */
    private int postRecoveryStableChecks;
    private int postRecoveryCleanupRuns;
    private int postRecoveryMemoryWarnings;
    private long postRecoveryLastCleanupAt;
    private long postRecoveryLastGcAt;
    /**
     * Heap and RSS measured at the start of a run; isPostRecoveryMemoryHealthy allows heap growth
     * above this baseline only up to the configured headroom.
     */
    private long postRecoveryBaselineHeapBytes;
    private long postRecoveryBaselineRssBytes;

    /**
     * Single repeating task shared by generation and rollback; startController and
     * startRollbackController cancel the previous one before scheduling a new one.
     */
    private BukkitTask controllerTask;
    private BukkitTask countdownTask;
    /**
     * Chunk at the shared center, force-loaded during generation; keepAliveChunkWasForced records
     * whether it was already forced so releasing it does not clear a force-load set elsewhere.
     */
    private Chunk keepAliveChunk;
    private boolean keepAliveChunkWasForced;
    /**
     * One-time token embedded in the generated restart script; only
     * activatePreparedRestartHandover writes it to its file, right before shutdown, which arms the
     * script's handover branch.
     */
    private String preparedRestartToken = "";
    private File preparedRestartTokenFile;

    /**
     * Loads persisted state and then, from the status the previous process left, picks the status
     * and message to show until resumeIfNeeded acts on them.
     */
    public SetupGenerationManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getWorldDataFolder(), "setup-generation.yml");
        this.diagnosticsFile = new File(new File(plugin.getWorldDataFolder(), "logs"), "generation.log");
        load();
        writeDiagnostic("manager-created", null);

        // A restart was requested last time: stay in maintenance and only report whether this
        // process is the new one; the release itself happens in resumeIfNeeded.
        if (isRestartWaitingStatus()) {
            this.active = true;
            this.maintenanceMode = true;
            if (isRestartCompletionDetected()) {
                this.lastMessage = "Der neue Java-Prozess wurde erkannt. Die Generierung wird jetzt final freigegeben.";
                writeDiagnostic("restart-completion-detected:" + restartDetectionSummary(), null);
            } else {
                this.lastMessage = "Der erforderliche Prozessneustart wurde noch nicht erkannt. Der automatische Neustart wird weiter ueberwacht.";
            }
            save();
        } else if (this.active) {
            this.maintenanceMode = true;
            // All jobs done and a new process detected: keep post-processing so resumeIfNeeded can
            // finish and release the server.
            if ("post-processing".equalsIgnoreCase(this.status) && isRestartCompletionDetected()
                    && this.completedJobs >= this.totalJobs && this.mainIslandDone) {
                this.active = true;
                this.maintenanceMode = true;
                this.lastMessage = "Der neue Java-Prozess wurde erkannt. Die Generierung wird jetzt final freigegeben.";
            } else if ("post-processing".equalsIgnoreCase(this.status)) {
                this.lastMessage = "Die Nachbereitung nach der Generierung wird nach dem Serverstart fortgesetzt.";
            } else if ("rolling-back".equalsIgnoreCase(this.status)
                    || "rollback-partial".equalsIgnoreCase(this.status)
                    || !this.rollbackChunks.isEmpty()) {
                this.status = "rolling-back";
                if (this.failureReason == null || this.failureReason.isBlank()) {
                    this.failureReason = "Der Server wurde waehrend der automatischen Generierung gestoppt.";
                }
                this.lastMessage = "Ein unterbrochenes Generierungs-Rollback wird automatisch fortgesetzt.";
            } else {
                this.status = "interrupted";
                this.lastMessage = "Die Generierung wurde durch einen Serverstopp unterbrochen und wird automatisch fortgesetzt.";
            }
            save();
        }
    }

    public boolean isActive() {
        return active;
    }

    public boolean isMaintenanceMode() {
        return maintenanceMode;
    }

    public boolean isPerformanceGuardActive() {
        return performanceGuardActive;
    }

    public boolean isRollbackInProgress() {
        return "rolling-back".equalsIgnoreCase(status);
    }

    public String getFailureReason() {
        return failureReason == null ? "" : failureReason;
    }

    public String getStatus() {
        return status;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public int getCompletedJobs() {
        return completedJobs;
    }

    public int getTotalJobs() {
        return totalJobs;
    }

    /**
     * Clamps so the text never shows a negative count or a zero total; before any run, with
     * totalJobs 0, it reads 0/1.
     */
    public String getProgressText() {
        return Math.max(0, completedJobs) + "/" + Math.max(1, totalJobs);
    }

    /**
     * Adds the main island source size to the file size of each assigned team's schematic,
     * counting one paste per team whether or not its file exists. Example: 70 MiB over 3 pastes
     * gives minimum max(2, ceil(70/35) + 2) = 4 and maximum max(4 + 3, ceil(70/10) + 3*3) = 16,
     * shown as 4-16 minutes.
     */
    public Estimate estimate() {
        long bytes = plugin.getMainIslandManager().getEstimatedSourceBytes();
        int pasteCount = 1;
        if (usesCubes()) {
            for (ClashTeam team : getAssignedTeams()) {
                File schematicFile = plugin.getSchematicManager().getSchematicFile(team.getSchematicName());
                if (schematicFile != null && schematicFile.isFile()) {
                    bytes += schematicFile.length();
                }
                pasteCount++;
            }
        }
        double megabytes = bytes / 1048576D;
        int minimum = Math.max(2, (int) Math.ceil(megabytes / 35D) + Math.max(0, pasteCount - 1));
        int maximum = Math.max(minimum + 3, (int) Math.ceil(megabytes / 10D) + pasteCount * 3);
        return new Estimate(minimum, maximum, pasteCount, bytes);
    }

    /**
     * Admin entry point; returns true only when a fresh countdown was scheduled, and false when it
     * refused or resumed a partial rollback instead.
     */
    public boolean start(Player initiator) {
        if (isRollbackInProgress()) {
            initiator.sendMessage(TextUtil.color("&cDas automatische Rollback laeuft noch."));
            return false;
        }
        if (this.active) {
            initiator.sendMessage(TextUtil.color("&cDie automatische Generierung laeuft bereits."));
            return false;
        }
        // A previous rollback that left chunks behind must finish before a new run; the index
        // restarts at the last entry and the initiator is kicked two ticks after the message is
        // sent.
        if ("rollback-partial".equalsIgnoreCase(this.status) && !this.rollbackChunks.isEmpty()) {
            this.active = true;
            this.maintenanceMode = true;
            this.status = "rolling-back";
            this.rollbackIndex = this.rollbackChunks.size() - 1;
            this.rollbackTotal = this.rollbackChunks.size();
            this.rollbackRetryCount = 0;
            this.lastMessage = "Das unvollstaendige Rollback wird erneut versucht.";
            save();
            updateRuntimeMotd();
            initiator.sendMessage(TextUtil.color("&eDas vorherige Rollback wird zuerst vollstaendig wiederholt."));
            Bukkit.getScheduler().runTaskLater(this.plugin, () -> {
                if (initiator.isOnline()) {
                    initiator.kickPlayer(TextUtil.color("&6Craft CUBE Clash\n&eRollback wird fortgesetzt."));
                }
            }, 2L);
            startRollbackController();
            return false;
        }
        // All problems are listed to the initiator at once and nothing in the state changes when
        // any exist.
        Readiness readiness = checkReadiness();
        if (!readiness.ready()) {
            initiator.sendMessage(TextUtil.color("&cDie Generierung kann noch nicht gestartet werden:"));
            for (String problem : readiness.problems()) {
                initiator.sendMessage(TextUtil.color("&8- &7" + problem));
            }
            return false;
        }

        // Clearing the journal here means only chunks registered during this run can be rolled
        // back later.
        clearRollbackJournal();
        this.failureReason = "";
        this.restartSourcePid = 0L;
        this.restartRequestedAt = 0L;
        this.completedTeamIds.clear();
        if (this.plugin.getPhaseManager() != null) {
            this.plugin.getPhaseManager().resetRelativeScheduleForGeneration();
        }
        this.plugin.getCubeManager().resetFairTravelAnchor();
        this.mainIslandDone = false;
        this.currentTeamId = "";
        this.completedJobs = 0;
        // Example: four teams with schematics give 5 jobs; with cubes disabled only the main
        // island counts.
        this.totalJobs = 1 + (usesCubes() ? getAssignedTeams().size() : 0);
        this.retryCount = 0;
        this.stableHeartbeats = 0;
        this.postRecoveryStableChecks = 0;
        this.postRecoveryCleanupRuns = 0;
        this.postRecoveryMemoryWarnings = 0;
        this.postRecoveryLastCleanupAt = 0L;
        this.postRecoveryLastGcAt = 0L;
        // Baseline for the post-processing heap headroom check, taken before any paste.
        MemorySnapshot baselineMemory = readMemorySnapshot();
        this.postRecoveryBaselineHeapBytes = baselineMemory.usedHeapBytes();
        this.postRecoveryBaselineRssBytes = baselineMemory.processRssBytes();
        this.lastHeartbeatAt = 0L;
        this.nextActionAt = 0L;
        this.startedAt = System.currentTimeMillis();
        this.finishedAt = 0L;
        // The server MOTD is captured only when no status MOTD is in place yet, so a run started
        // while still in maintenance keeps the earlier original.
        if (!this.maintenanceMode || this.originalMotd == null || this.originalMotd.isBlank()) {
            this.originalMotd = Bukkit.getServer().getMotd();
        }
        this.maintenanceMode = true;
        this.active = true;
        this.status = "waiting";
        this.lastMessage = "Spieler werden in 5 Sekunden getrennt.";
        // Saved before the countdown, so a stop during these five seconds is found as active on
        // the next start.
        save();
        updateRuntimeMotd();

        Estimate estimate = estimate();
        Bukkit.broadcastMessage(TextUtil.color("&6Craft CUBE Clash: &eDie automatische Generierung startet in 5 Sekunden."));
        Bukkit.broadcastMessage(TextUtil.color("&7Geschaetzte Dauer: &f" + estimate.displayText()));
        writeDiagnostic("countdown-scheduled", null);
        startKickCountdown();
        return true;
    }

    /**
     * Does nothing unless maintenance mode was left on; otherwise continues whichever phase the
     * persisted status names, in the order post-processing, restart wait, rollback, failed, then
     * any other state.
     */
    public void resumeIfNeeded() {
        if (!this.maintenanceMode) {
            return;
        }
        updateRuntimeMotd();

        if ("post-processing".equalsIgnoreCase(this.status)) {
            // Post-processing that ended in a detected restart with every job done is released
            // right away.
            if (isRestartCompletionDetected() && this.completedJobs >= this.totalJobs && this.mainIslandDone) {
                completeSuccessfulGeneration("Generierung und Speicherneustart wurden abgeschlossen.");
                return;
            }
            // Otherwise post-processing starts over with a fresh memory baseline, because its
            // counters were not persisted.
            this.active = true;
            this.maintenanceMode = true;
            this.postRecoveryStableChecks = 0;
            this.postRecoveryLastCleanupAt = 0L;
            this.postRecoveryLastGcAt = 0L;
            MemorySnapshot resumeMemory = readMemorySnapshot();
            this.postRecoveryBaselineHeapBytes = resumeMemory.usedHeapBytes();
            this.postRecoveryBaselineRssBytes = resumeMemory.processRssBytes();
            this.lastMessage = "Nachbereitung nach der Generierung wird fortgesetzt.";
            save();
            startController();
            return;
        }

        if (isRestartWaitingStatus()) {
            // Without a detected new process the controller stays off and the server remains in
            // maintenance until a later start detects the restart.
            if (isRestartCompletionDetected()) {
                completeSuccessfulGeneration("Generierung und Neustart wurden abgeschlossen.");
            } else {
                this.active = true;
                this.maintenanceMode = true;
                cancelController();
                this.lastMessage = "Der Neustart ist noch nicht abgeschlossen. Der automatische Restart-Fallback wird beim naechsten Serverstart erneut geprueft.";
                save();
                updateRuntimeMotd();
            }
            return;
        }

        if ("rolling-back".equalsIgnoreCase(this.status) || "rollback-partial".equalsIgnoreCase(this.status)) {
            // An empty journal has nothing to regenerate, so the rollback goes straight to its
            // final state.
            if (this.rollbackChunks.isEmpty()) {
                completeRollback();
            } else {
                this.active = true;
                this.maintenanceMode = true;
                this.status = "rolling-back";
                // Clamps the saved index into the journal; a negative index restarts from the last
                // entry. Example: with 8 entries, a saved index of 12 becomes 7 and -1 also
                // becomes 7.
                this.rollbackIndex = Math.min(this.rollbackChunks.size() - 1,
                        this.rollbackIndex < 0 ? this.rollbackChunks.size() - 1 : this.rollbackIndex);
                this.rollbackTotal = Math.max(this.rollbackTotal, this.rollbackChunks.size());
                this.lastMessage = "Das Generierungs-Rollback wird fortgesetzt.";
                save();
                updateRuntimeMotd();
                startRollbackController();
            }
            return;
        }

        // A failed run stays in maintenance with active off; the login listener then admits only
        // operators.
        if ("failed".equalsIgnoreCase(this.status)) {
            this.active = false;
            save();
            this.plugin.getLogger().warning("Die Setup-Generierung ist fehlgeschlagen. Alle automatisch eingefuegten Bereiche wurden zurueckgesetzt. Ein Admin kann die Grundeinrichtung erneut starten.");
            return;
        }

        // Any other status, such as interrupted, skips the kick countdown and goes straight to
        // startAfterCountdown, which pastes the next incomplete job.
        this.active = true;
        this.status = "resuming";
        this.lastMessage = "Die unterbrochene Generierung wird fortgesetzt.";
        this.retryCount = 0;
        this.stableHeartbeats = 0;
        this.nextActionAt = System.currentTimeMillis() + 10_000L;
        save();
        startAfterCountdown();
    }

    /**
     * Stops both tasks, reverts the performance command and keep-alive chunk, then persists a
     * status that tells the next start how to continue.
     */
    public void shutdown() {
        writeDiagnostic("shutdown", null);
        cancelCountdown();
        cancelController();
        restoreWorldEditPerformance();
        releaseKeepAliveChunk();
        if (this.active) {
            this.active = true;
            this.maintenanceMode = true;
            if (isRestartWaitingStatus()) {
                this.lastMessage = "Serverneustart nach der Generierung wurde angefordert.";
            } else if ("post-processing".equalsIgnoreCase(this.status)) {
                this.lastMessage = "Server wurde waehrend der Nachbereitung gestoppt.";
            } else if ("rolling-back".equalsIgnoreCase(this.status)
                    || !this.rollbackChunks.isEmpty()) {
                this.status = "rolling-back";
                if (this.failureReason == null || this.failureReason.isBlank()) {
                    this.failureReason = "Der Server wurde waehrend der automatischen Generierung gestoppt.";
                }
                this.lastMessage = "Server wurde waehrend des Rollbacks gestoppt.";
            } else {
                this.status = "interrupted";
                this.lastMessage = "Server wurde waehrend der Generierung gestoppt.";
            }
            save();
        } else if (this.maintenanceMode) {
            save();
        }
    }

    /**
     * Runs at HIGHEST priority on login validation: during an active run everyone is refused with
     * the status and progress, while after a failure or partial rollback only operators may
     * connect.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLoginValidation(PlayerConnectionValidateLoginEvent event) {
        if (!this.maintenanceMode) {
            return;
        }
        if (this.active) {
            event.kickMessage(legacyComponent("&6Craft CUBE Clash\n&eEinrichtung/Wartung laeuft.\n&7"
                    + getDetailedStatus() + "\n&7Fortschritt: &f" + getProgressText()));
            return;
        }
        if ("failed".equalsIgnoreCase(this.status) || "rollback-partial".equalsIgnoreCase(this.status)) {
            if (!isOperatorConnection(event)) {
                event.kickMessage(legacyComponent("&6Craft CUBE Clash\n&cDie automatische Generierung benoetigt einen Admin.\n&7Bitte versuche es spaeter erneut."));
            }
        }
    }

    /**
     * Parses ampersand colour codes into a component; null becomes an empty message.
     */
    private Component legacyComponent(String message) {
        return LegacyComponentSerializer.legacyAmpersand()
                .deserialize(message == null ? "" : message);
    }

    /**
     * An unresolved UUID counts as non-operator, so that connection is refused in the failure
     * states.
     */
    private boolean isOperatorConnection(PlayerConnectionValidateLoginEvent event) {
        UUID uuid = getConnectionUuid(event);
        return uuid != null && Bukkit.getOfflinePlayer(uuid).isOp();
    }

    /**
     * Configuration connections carry a profile directly; login connections prefer the
     * authenticated profile and fall back to the unauthenticated one when none is present yet.
     */
    private UUID getConnectionUuid(PlayerConnectionValidateLoginEvent event) {
        PlayerProfile profile = null;
        if (event.getConnection() instanceof PlayerConfigurationConnection connection) {
            profile = connection.getProfile();
        } else if (event.getConnection() instanceof PlayerLoginConnection loginConnection) {
            profile = loginConnection.getAuthenticatedProfile();
            if (profile == null) {
                profile = loginConnection.getUnsafeProfile();
            }
        }
        return profile == null ? null : profile.getId();
    }

    /**
     * The kick runs on the next tick and rechecks active then, so a player who joins just as the
     * run ends can stay.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent event) {
        if (!this.active) {
            return;
        }
        Bukkit.getScheduler().runTask(this.plugin, () -> {
            if (this.active && event.getPlayer().isOnline()) {
                event.getPlayer().kickPlayer(TextUtil.color("&6Craft CUBE Clash\n&eEinrichtung/Wartung laeuft.\n&7"
                        + getDetailedStatus()));
            }
        });
    }

    /**
     * Picks the headline by status, checking failure states first; every other status shows the
     * generation headline.
     */
    public String getMotdLineOne() {
        if ("failed".equalsIgnoreCase(this.status) || "rollback-partial".equalsIgnoreCase(this.status)) {
            return TextUtil.color("&6&lCraft CUBE Clash &8| &cGenerierung fehlgeschlagen");
        }
        if ("post-processing".equalsIgnoreCase(this.status)) {
            return TextUtil.color("&6&lCraft CUBE Clash &8| &eServer erholt sich");
        }
        if ("restart-pending".equalsIgnoreCase(this.status)) {
            return TextUtil.color("&6&lCraft CUBE Clash &8| &eServer startet neu");
        }
        if ("restart-required".equalsIgnoreCase(this.status)) {
            return TextUtil.color("&6&lCraft CUBE Clash &8| &eNeustart wird vorbereitet");
        }
        return TextUtil.color("&6&lCraft CUBE Clash &8| &eAutomatische Generierung");
    }

    /**
     * Failure states show the last message cut to 42 characters; otherwise the detailed status and
     * progress, such as the main island step with 0/5.
     */
    public String getMotdLineTwo() {
        if ("failed".equalsIgnoreCase(this.status) || "rollback-partial".equalsIgnoreCase(this.status)) {
            return TextUtil.color("&7Admin erforderlich &8| &f" + shorten(this.lastMessage, 42));
        }
        return TextUtil.color("&7" + getDetailedStatus() + " &8| &f" + getProgressText());
    }

    /**
     * Maps the status to a German label; idle and unknown states fall to the default. The rollback
     * label counts finished chunks as total minus remaining, e.g. total 10 and index 6 give 10 - 7
     * = 3, shown as 3/10.
     */
    public String getDetailedStatus() {
        return switch (this.status.toLowerCase(Locale.ROOT)) {
            case "waiting" -> "Start in wenigen Sekunden";
            case "resuming" -> "Fortsetzung nach Serverstart";
            case "main-island" -> "Schritt 1: Hauptinsel";
            case "team-position" -> this.plugin.getCubeManager().getAsyncPlacementSearchStatus();
            case "team-cube" -> "Cube: " + getCurrentTeamDisplayName();
            case "cooldown" -> "Server erholt sich";
            case "waiting-for-server" -> "Warte auf stabile Tickrate";
            case "post-processing" -> "Nachbereitung und Servererholung";
            case "restart-pending" -> "Kontrollierter Neustart";
            case "restart-required" -> "Sicherer Neustart-Fallback aktiv";
            case "retrying" -> "Wiederholungsversuch " + this.retryCount + "/" + getMaximumRetriesPerJob();
            case "rolling-back" -> "Rollback " + Math.max(0, this.rollbackTotal - Math.max(0, this.rollbackIndex + 1))
                    + "/" + Math.max(1, this.rollbackTotal);
            case "rollback-partial" -> "Rollback unvollstaendig";
            case "failed" -> "Fehler - erneut einrichten";
            case "completed" -> "Generierung abgeschlossen";
            default -> "Generierung wird vorbereitet";
        };
    }

    /**
     * Runs once per second starting immediately: it shows 5 down to 1 to all players, and on the
     * sixth run, with the counter at 0, hands over to startAfterCountdown. Clearing active
     * meanwhile cancels the countdown.
     */
    private void startKickCountdown() {
        cancelCountdown();
        // One-element array so the lambda can decrement a captured counter.
        final int[] seconds = {5};
        this.countdownTask = Bukkit.getScheduler().runTaskTimer(this.plugin, () -> {
            if (!this.active) {
                cancelCountdown();
                return;
            }
            int current = seconds[0];
            if (current <= 0) {
                cancelCountdown();
                startAfterCountdown();
                return;
            }
            this.status = "waiting";
            this.lastMessage = "Spieler werden in " + current + " Sekunden getrennt.";
            save();
            updateRuntimeMotd();
            Bukkit.broadcastMessage(TextUtil.color("&6Craft CUBE Clash: &e" + current));
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                onlinePlayer.sendTitle(TextUtil.color("&6Generierung startet"), TextUtil.color("&e" + current), 0, 25, 5);
            }
            seconds[0]--;
        }, 0L, 20L);
    }

    /**
     * Performs the first job directly instead of waiting for the controller, then starts the
     * controller for the remaining jobs; any exception, including errors, starts the failure
     * rollback.
     */
    private void startAfterCountdown() {
        cancelCountdown();
        if (!this.active) {
            writeDiagnostic("countdown-finished-but-inactive", null);
            return;
        }
        try {
            writeDiagnostic("countdown-finished", null);
            activateKeepAliveChunk();
            enableGlobalPerformanceGuard();
            // This paste runs without heartbeat checks, so the stable count is filled and the
            // action time cleared before it.
            this.stableHeartbeats = REQUIRED_STABLE_HEARTBEATS;
            this.nextActionAt = 0L;

            if (!this.mainIslandDone) {
                this.status = "main-island";
                this.lastMessage = "Hauptinsel wird jetzt eingefuegt.";
                save();
                updateRuntimeMotd();
                // Players are kicked after the status is saved and shown, and before the paste
                // begins.
                kickAllPlayers();
                pasteMainIsland();
                if (this.active) {
                    startController();
                }
                return;
            }

            this.status = "resuming";
            this.lastMessage = "Team-Cubes werden fortgesetzt.";
            save();
            updateRuntimeMotd();
            kickAllPlayers();

            // With the island done, continue with the first team not yet completed, or finish when
            // none remain.
            ClashTeam nextTeam = findNextIncompleteTeam();
            if (nextTeam != null) {
                pasteTeamCube(nextTeam);
                if (this.active) {
                    startController();
                }
            } else {
                finishSuccess();
            }
        } catch (Throwable throwable) {
            writeDiagnostic("start-after-countdown-error", throwable);
            failGeneration("Start der Generierung fehlgeschlagen: " + safeThrowableMessage(throwable));
        }
    }

    /**
     * Sets up the controller path instead of pasting directly: the status names the next job and
     * the first action waits at least two seconds.
     */
    private void beginGeneration() {
        if (!this.active) {
            return;
        }
        writeDiagnostic("begin-generation", null);
        activateKeepAliveChunk();
        enableGlobalPerformanceGuard();
        this.status = this.mainIslandDone ? "cooldown" : "main-island";
        this.nextActionAt = Math.max(this.nextActionAt, System.currentTimeMillis() + 2000L);
        this.lastMessage = this.mainIslandDone
                ? "Team-Cubes werden vorbereitet."
                : "Hauptinsel wird vorbereitet.";
        save();
        updateRuntimeMotd();
        startController();
    }

    /**
     * Resets the heartbeat reference so the first tick measures from here; the task first fires
     * after 20 ticks and then every 20 ticks.
     */
    private void startController() {
        cancelController();
        this.lastHeartbeatAt = System.nanoTime();
        writeDiagnostic("controller-started", null);
        this.controllerTask = Bukkit.getScheduler().runTaskTimer(this.plugin, this::safeControllerTick, 20L, 20L);
    }

    /**
     * Any exception from a tick fails the run and starts the rollback, so a repeating task never
     * keeps throwing.
     */
    private void safeControllerTick() {
        try {
            controllerTick();
        } catch (Throwable throwable) {
            writeDiagnostic("controller-error", throwable);
            failGeneration("Generator-Steuerung fehlgeschlagen: " + safeThrowableMessage(throwable));
        }
    }

    /**
     * One step of the state machine, checked in strict order: rollback, restart wait, pending
     * position search, post-processing, heartbeat health, cooldown, stable count, then the next
     * paste. At most one paste starts per tick.
     */
    private void controllerTick() {
        if (!this.active) {
            cancelController();
            return;
        }

        if ("rolling-back".equalsIgnoreCase(this.status)) {
            rollbackTick();
            return;
        }

        // Restart states need no ticking; the delayed restart task or the next process start takes
        // over.
        if (isRestartWaitingStatus()) {
            cancelController();
            return;
        }

        // The search result arrives in its completion callback, which pastes the cube itself, so
        // the tick only updates the display.
        if (this.teamPositionSearchRunning) {
            this.status = "team-position";
            this.lastMessage = this.plugin.getCubeManager().getAsyncPlacementSearchStatus();
            updateRuntimeMotd();
            return;
        }

        long nowNanos = System.nanoTime();
        // Heartbeat is the wall time since the previous tick, with a zero reference counted as
        // 1000 ms. Example: a tick delayed by a two-second stall reads about 3000 ms and exceeds
        // the limit.
        long heartbeatMs = this.lastHeartbeatAt <= 0L ? 1000L : (nowNanos - this.lastHeartbeatAt) / 1_000_000L;
        this.lastHeartbeatAt = nowNanos;
        long now = System.currentTimeMillis();

        if ("post-processing".equalsIgnoreCase(this.status)) {
            postGenerationRecoveryTick(heartbeatMs, now);
            return;
        }

        // A lagging tick resets stability and pushes the next action out by at least the unstable
        // delay, 8 s by default.
        if (heartbeatMs > MAX_HEALTHY_HEARTBEAT_MS) {
            this.stableHeartbeats = 0;
            this.status = "waiting-for-server";
            this.lastMessage = "Der Server benoetigt Erholungszeit nach dem letzten Paste.";
            this.nextActionAt = Math.max(this.nextActionAt, now + getUnstableDelayMs());
            save();
            updateRuntimeMotd();
            return;
        }

        // Healthy ticks count even while waiting for the cooldown, so stability can build during
        // it.
        this.stableHeartbeats = Math.min(REQUIRED_STABLE_HEARTBEATS, this.stableHeartbeats + 1);
        if (now < this.nextActionAt) {
            // Job-specific statuses stay visible during the wait; others are shown as cooldown.
            if (!"retrying".equalsIgnoreCase(this.status)
                    && !"main-island".equalsIgnoreCase(this.status)
                    && !"team-cube".equalsIgnoreCase(this.status)
                    && !"resuming".equalsIgnoreCase(this.status)
                    && !"waiting".equalsIgnoreCase(this.status)) {
                this.status = "cooldown";
            }
            updateRuntimeMotd();
            return;
        }

        // After the cooldown a paste only starts once the required run of consecutive healthy
        // ticks has been seen since the last reset.
        if (this.stableHeartbeats < REQUIRED_STABLE_HEARTBEATS) {
            this.status = "waiting-for-server";
            this.lastMessage = "Stabile Tickrate wird geprueft.";
            updateRuntimeMotd();
            return;
        }

        // Jobs run in fixed order: main island first, then teams in getAssignedTeams order, then
        // finishSuccess.
        if (!this.mainIslandDone) {
            pasteMainIsland();
            return;
        }

        ClashTeam nextTeam = findNextIncompleteTeam();
        if (nextTeam != null) {
            pasteTeamCube(nextTeam);
            return;
        }

        finishSuccess();
    }

    /**
     * Saves the in-progress status before pasting so a stop mid-paste is visible on the next
     * start. On success it marks the island done, counts one job, requests chunk unloads and
     * delays the next action by the paste cooldown; a failed result or exception goes to the retry
     * logic.
     */
    private void pasteMainIsland() {
        writeDiagnostic("paste-main-island-start", null);
        this.status = "main-island";
        this.lastMessage = "Hauptinsel wird eingefuegt.";
        updateRuntimeMotd();
        save();
        try {
            this.plugin.getMainIslandManager().synchronizeSharedCenter();
            MainIslandManager.PasteResult result = this.plugin.getMainIslandManager().paste(true);
            if (!result.success()) {
                handleJobFailure("Hauptinsel: " + result.message());
                return;
            }
            this.mainIslandDone = true;
            writeDiagnostic("paste-main-island-success", null);
            // max keeps the count from dropping if teams were already counted.
            this.completedJobs = Math.max(this.completedJobs, 1);
            this.retryCount = 0;
            this.stableHeartbeats = 0;
            this.status = "cooldown";
            this.lastMessage = "Hauptinsel abgeschlossen. Chunks werden freigegeben.";
            requestMaintenanceChunkCleanup();
            this.nextActionAt = System.currentTimeMillis() + getPasteCooldownMs();
            save();
            updateRuntimeMotd();
        } catch (Throwable throwable) {
            this.plugin.getLogger().log(Level.SEVERE, "Hauptinsel-Paste fehlgeschlagen.", throwable);
            handleJobFailure("Hauptinsel-Fehler: " + throwable.getMessage());
        }
    }

    /**
     * A team without a usable cube center first needs an asynchronous position search, whose
     * callback calls this method again once a position is found.
     */
    private void pasteTeamCube(ClashTeam team) {
        if (team.getCubeCenter() == null || team.getCubeCenter().getWorld() == null) {
            startTeamPositionSearch(team);
            return;
        }

        writeDiagnostic("paste-team-start:" + team.getId(), null);
        this.currentTeamId = team.getId();
        this.status = "team-cube";
        this.lastMessage = "Team-Cube wird eingefuegt: " + team.getDisplayName();
        save();
        updateRuntimeMotd();
        try {
            CubeManager.SinglePasteResult result = this.plugin.getCubeManager().pasteAssignedSchematicForTeam(team);
            if (!result.success()) {
                handleJobFailure("Team " + team.getDisplayName() + ": " + result.message());
                return;
            }
            this.completedTeamIds.add(team.getId());
            writeDiagnostic("paste-team-success:" + team.getId(), null);
            // Example: the island plus two finished teams give completedJobs 3.
            this.completedJobs = 1 + this.completedTeamIds.size();
            this.currentTeamId = "";
            this.retryCount = 0;
            this.stableHeartbeats = 0;
            this.status = "cooldown";
            this.lastMessage = "Cube von " + team.getDisplayName() + " abgeschlossen. Chunks werden freigegeben.";
            requestMaintenanceChunkCleanup();
            this.nextActionAt = System.currentTimeMillis() + getPasteCooldownMs();
            save();
            updateRuntimeMotd();
        } catch (Throwable throwable) {
            this.plugin.getLogger().log(Level.SEVERE, "Team-Cube-Paste fehlgeschlagen.", throwable);
            handleJobFailure("Team-Cube-Fehler: " + safeThrowableMessage(throwable));
        }
    }

    /**
     * Only one search may run at a time; calls while one is pending are ignored. The current retry
     * count is passed to the cube manager along with the team.
     */
    private void startTeamPositionSearch(ClashTeam team) {
        if (this.teamPositionSearchRunning) {
            return;
        }
        this.teamPositionSearchRunning = true;
        this.currentTeamId = team.getId();
        this.status = "team-position";
        this.lastMessage = "Sichere Position fuer " + team.getDisplayName() + " wird vorbereitet.";
        writeDiagnostic("team-position-search-start:" + team.getId(), null);
        save();
        updateRuntimeMotd();
        this.plugin.getCubeManager().preparePastePositionForTeamAsync(team, this.retryCount)
                .whenComplete((result, throwable) -> Bukkit.getScheduler().runTask(this.plugin, () -> {
                    this.teamPositionSearchRunning = false;
                    // A run that failed or ended in the meantime ignores the late result.
                    if (!this.active) {
                        return;
                    }
                    if (throwable != null) {
                        writeDiagnostic("team-position-search-error:" + team.getId(), throwable);
                        handleJobFailure("Positionssuche fuer " + team.getDisplayName() + " fehlgeschlagen: " + safeThrowableMessage(throwable));
                        return;
                    }
                    if (result == null || !result.success()) {
                        String message = result == null ? "Kein Ergebnis." : result.message();
                        writeDiagnostic("team-position-search-failed:" + team.getId() + ":" + message, null);
                        handleJobFailure("Positionssuche fuer " + team.getDisplayName() + ": " + message);
                        return;
                    }
                    writeDiagnostic("team-position-search-success:" + team.getId() + ":" + result.checkedCandidates(), null);
                    this.retryCount = 0;
                    this.stableHeartbeats = REQUIRED_STABLE_HEARTBEATS;
                    this.status = "team-cube";
                    this.lastMessage = "Position fuer " + team.getDisplayName() + " gefunden. Cube wird jetzt eingefuegt.";
                    save();
                    updateRuntimeMotd();
                    pasteTeamCube(team);
                }));
    }

    /**
     * Converts a pasted block box into chunk keys and appends the new ones to the journal. Outside
     * an active maintenance run it accepts without recording; a missing world or bounds, or a box
     * of zero or more than 4096 chunks, returns false. Example: x from -20 to 40 and z from 0 to
     * 31 give chunks -2..2 by 0..1, 10 chunks.
     */
    public synchronized boolean registerRollbackBounds(String source, World world, WorldEditPasteService.PastedBounds bounds) {
        if (!this.active || !this.maintenanceMode) {
            return true;
        }
        if (world == null || bounds == null) {
            return false;
        }
        int minimumChunkX = Math.floorDiv(bounds.minX(), 16);
        int maximumChunkX = Math.floorDiv(bounds.maxX(), 16);
        int minimumChunkZ = Math.floorDiv(bounds.minZ(), 16);
        int maximumChunkZ = Math.floorDiv(bounds.maxZ(), 16);
        // Computed as long so a very large box cannot overflow before the 4096 check.
        long chunkCount = (long) (maximumChunkX - minimumChunkX + 1) * (maximumChunkZ - minimumChunkZ + 1);
        if (chunkCount <= 0 || chunkCount > 4096) {
            writeDiagnostic("rollback-bounds-invalid:" + source + ":" + chunkCount, null);
            return false;
        }
        int added = 0;
        for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
            for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                String key = rollbackChunkKey(world.getUID(), chunkX, chunkZ);
                // The set decides whether a key is new, so overlapping pastes add each chunk once.
                if (this.rollbackChunkSet.add(key)) {
                    this.rollbackChunks.add(key);
                    added++;
                }
            }
        }
        this.rollbackTotal = this.rollbackChunks.size();
        // The index points at the newest entry because rollback walks the journal backwards.
        this.rollbackIndex = this.rollbackChunks.size() - 1;
        // Saved at once so the journal survives a crash right after the paste.
        save();
        writeDiagnostic("rollback-bounds-registered:" + source + ":" + added + "/" + chunkCount, null);
        return true;
    }

    /**
     * Turns the run into a rollback. Tasks, the performance command, the keep-alive chunk and cube
     * chunk tickets are released first so nothing pastes or pins chunks during regeneration. A
     * blank message becomes a generic reason; an empty journal completes at once, otherwise the
     * rollback controller walks it.
     */
    private void beginRollback(String message) {
        cancelCountdown();
        cancelController();
        restoreWorldEditPerformance();
        releaseKeepAliveChunk();
        this.plugin.getCubeManager().clearChunkTickets();
        this.active = true;
        this.maintenanceMode = true;
        this.teamPositionSearchRunning = false;
        this.status = "rolling-back";
        this.failureReason = message == null || message.isBlank()
                ? "Unbekannter Generierungsfehler."
                : message;
        this.lastMessage = "Generierung fehlgeschlagen. Alle eingefuegten Bereiche werden zurueckgesetzt.";
        this.finishedAt = 0L;
        this.rollbackIndex = this.rollbackChunks.size() - 1;
        this.rollbackTotal = this.rollbackChunks.size();
        this.rollbackRetryCount = 0;
        this.rollbackFailures = 0;
        this.failedRollbackChunks.clear();
        save();
        updateRuntimeMotd();
        this.plugin.getLogger().severe("Setup-Generierung fehlgeschlagen: " + this.failureReason
                + " Automatisches Rollback startet fuer " + this.rollbackChunks.size() + " Chunk(s).");
        if (this.rollbackChunks.isEmpty()) {
            completeRollback();
        } else {
            startRollbackController();
        }
    }

    /**
     * Uses the same safeControllerTick entry, which routes the rolling-back status to
     * rollbackTick; the period comes from config, default 2 ticks, at least 1.
     */
    private void startRollbackController() {
        cancelController();
        this.lastHeartbeatAt = System.nanoTime();
        writeDiagnostic("rollback-controller-started", null);
        long delay = Math.max(1L, this.plugin.getConfig().getLong("setup.generation.rollback-delay-ticks", 2L));
        this.controllerTask = Bukkit.getScheduler().runTaskTimer(this.plugin, this::safeControllerTick, 20L, delay);
    }

    /**
     * Regenerates up to the configured chunks per tick, clamped to 1..4 and 1 by default, from the
     * last journal entry to the first. A chunk that fails is retried on later ticks and holds back
     * the entries before it; after the retry limit, 1..20 and 5 by default, it is recorded as
     * failed and the walk moves on.
     */
    private void rollbackTick() {
        if (!this.active || !"rolling-back".equalsIgnoreCase(this.status)) {
            cancelController();
            return;
        }
        if (this.rollbackIndex < 0 || this.rollbackChunks.isEmpty()) {
            finishRollbackPass();
            return;
        }

        int chunksPerTick = Math.max(1, Math.min(4, this.plugin.getConfig().getInt(
                "setup.generation.rollback-chunks-per-tick", 1)));
        for (int processed = 0; processed < chunksPerTick && this.rollbackIndex >= 0; processed++) {
            String key = this.rollbackChunks.get(this.rollbackIndex);
            RollbackChunk chunk = parseRollbackChunk(key);
            // Unparseable keys are logged and skipped rather than retried.
            if (chunk == null) {
                writeDiagnostic("rollback-key-invalid:" + key, null);
                this.rollbackIndex--;
                this.rollbackRetryCount = 0;
                continue;
            }

            boolean restored = regenerateRollbackChunk(chunk);
            if (!restored) {
                this.rollbackRetryCount++;
                int maximumRetries = Math.max(1, Math.min(20, this.plugin.getConfig().getInt(
                        "setup.generation.rollback-max-retries-per-chunk", 5)));
                // Returning without moving the index retries the same chunk on the next tick.
                // Example: with limit 5, failures one to five wait and the sixth records the chunk
                // as failed.
                if (this.rollbackRetryCount <= maximumRetries) {
                    this.lastMessage = "Rollback wartet auf Chunk " + chunk.chunkX() + " " + chunk.chunkZ()
                            + " (Versuch " + this.rollbackRetryCount + "/" + maximumRetries + ").";
                    save();
                    updateRuntimeMotd();
                    return;
                }
                this.rollbackFailures++;
                this.failedRollbackChunks.add(key);
                writeDiagnostic("rollback-chunk-permanently-failed:" + key, null);
            } else {
                writeDiagnostic("rollback-chunk-restored:" + key, null);
            }

            this.rollbackRetryCount = 0;
            this.rollbackIndex--;
            this.lastMessage = "Rollback: " + Math.max(0, this.rollbackTotal - Math.max(0, this.rollbackIndex + 1))
                    + "/" + Math.max(1, this.rollbackTotal) + " Chunks wiederhergestellt.";
            save();
            updateRuntimeMotd();
        }
        if (this.rollbackIndex < 0) {
            finishRollbackPass();
        }
    }

    /**
     * Removes non-player entities from a loaded chunk, regenerates it from the world generator and
     * requests an unload. An unloaded world, a false result or any exception counts as not
     * restored, which makes rollbackTick retry.
     */
    private boolean regenerateRollbackChunk(RollbackChunk rollbackChunk) {
        World world = Bukkit.getWorld(rollbackChunk.worldId());
        if (world == null) {
            return false;
        }
        try {
            if (world.isChunkLoaded(rollbackChunk.chunkX(), rollbackChunk.chunkZ())) {
                Chunk loaded = world.getChunkAt(rollbackChunk.chunkX(), rollbackChunk.chunkZ());
                for (Entity entity : loaded.getEntities()) {
                    if (!(entity instanceof Player)) {
                        entity.remove();
                    }
                }
            }
            boolean regenerated = world.regenerateChunk(rollbackChunk.chunkX(), rollbackChunk.chunkZ());
            if (!regenerated) {
                return false;
            }
            world.unloadChunkRequest(rollbackChunk.chunkX(), rollbackChunk.chunkZ());
            return true;
        } catch (Throwable throwable) {
            writeDiagnostic("rollback-chunk-error:" + rollbackChunk.chunkX() + ":" + rollbackChunk.chunkZ(), throwable);
            return false;
        }
    }

    /**
     * Failed keys become the new journal, deduplicated in original order, and the run stops in
     * rollback-partial with active off; start or the next server start retries them. With no
     * failures the rollback completes.
     */
    private void finishRollbackPass() {
        if (!this.failedRollbackChunks.isEmpty()) {
            cancelController();
            this.rollbackChunks.clear();
            this.rollbackChunkSet.clear();
            for (String key : this.failedRollbackChunks) {
                if (this.rollbackChunkSet.add(key)) {
                    this.rollbackChunks.add(key);
                }
            }
            this.failedRollbackChunks.clear();
            this.rollbackIndex = this.rollbackChunks.size() - 1;
            this.rollbackTotal = this.rollbackChunks.size();
            this.rollbackRetryCount = 0;
            this.active = false;
            this.maintenanceMode = true;
            this.status = "rollback-partial";
            this.lastMessage = "Das Rollback ist bei " + this.rollbackChunks.size()
                    + " Chunk(s) noch unvollstaendig. Beim naechsten Serverstart wird es erneut versucht.";
            save();
            updateRuntimeMotd();
            if (this.plugin.getSetupWizardManager() != null) {
                this.plugin.getSetupWizardManager().completeAfterGeneration(false, this.failureReason + " " + this.lastMessage);
            }
            this.plugin.getLogger().severe("Setup-Rollback unvollstaendig. "
                    + this.rollbackChunks.size() + " Chunk(s) werden beim naechsten Start erneut versucht.");
            return;
        }
        completeRollback();
    }

    /**
     * Final rollback step: resets generated state in the cube and island managers, clears progress
     * and the journal, flushes the world with save-all flush and leaves the server in maintenance
     * with status failed, where only operators can log in.
     */
    private void completeRollback() {
        cancelController();
        this.plugin.getCubeManager().resetGeneratedStateAfterSetupRollback();
        this.plugin.getMainIslandManager().resetAfterSetupRollback();
        this.mainIslandDone = false;
        this.completedTeamIds.clear();
        this.currentTeamId = "";
        this.completedJobs = 0;
        this.retryCount = 0;
        this.stableHeartbeats = 0;
        this.nextActionAt = 0L;
        this.finishedAt = System.currentTimeMillis();
        this.active = false;
        this.maintenanceMode = true;
        this.status = "failed";
        String reason = this.failureReason == null || this.failureReason.isBlank()
                ? "Die automatische Generierung ist fehlgeschlagen."
                : this.failureReason;
        this.lastMessage = reason + " Alle automatisch eingefuegten Bereiche wurden vollstaendig zurueckgesetzt.";
        clearRollbackJournal();
        save();
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "save-all flush");
        updateRuntimeMotd();
        if (this.plugin.getSetupWizardManager() != null) {
            this.plugin.getSetupWizardManager().completeAfterGeneration(false, reason);
        }
        writeDiagnostic("generation-rollback-completed:" + reason, null);
        this.plugin.getLogger().severe("Setup-Generierung wurde zurueckgesetzt. Fehler: " + reason);
    }

    private void clearRollbackJournal() {
        this.rollbackChunks.clear();
        this.rollbackChunkSet.clear();
        this.failedRollbackChunks.clear();
        this.rollbackIndex = -1;
        this.rollbackTotal = 0;
        this.rollbackRetryCount = 0;
        this.rollbackFailures = 0;
    }

    /**
     * Key format is world UUID, chunk x and chunk z joined by semicolons, the form
     * parseRollbackChunk reads back.
     */
    private String rollbackChunkKey(UUID worldId, int chunkX, int chunkZ) {
        return worldId + ";" + chunkX + ";" + chunkZ;
    }

    /**
     * Returns null unless there are exactly three parts with a valid UUID and two integers;
     * NumberFormatException extends IllegalArgumentException, so one catch covers both parse
     * failures.
     */
    private RollbackChunk parseRollbackChunk(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String[] parts = value.split(";", -1);
        if (parts.length != 3) {
            return null;
        }
        try {
            return new RollbackChunk(UUID.fromString(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Asks every world to unload each loaded chunk that is neither force-loaded nor the keep-alive
     * chunk, and logs how many requests were accepted. Does nothing outside maintenance mode.
     */
    private void requestMaintenanceChunkCleanup() {
        if (!this.maintenanceMode) {
            return;
        }
        int requested = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                if (chunk.isForceLoaded()) {
                    continue;
                }
                if (this.keepAliveChunk != null
                        && this.keepAliveChunk.getWorld().equals(world)
                        && this.keepAliveChunk.getX() == chunk.getX()
                        && this.keepAliveChunk.getZ() == chunk.getZ()) {
                    continue;
                }
                if (world.unloadChunkRequest(chunk.getX(), chunk.getZ())) {
                    requested++;
                }
            }
        }
        writeDiagnostic("chunk-cleanup-requested:" + requested, null);
    }

    /**
     * Counts the failure against the current job; within the limit it schedules a retry after the
     * retry delay, 20 s by default, and requires fresh stability, beyond it the run fails and
     * rolls back.
     */
    private void handleJobFailure(String message) {
        writeDiagnostic("job-failure:" + message, null);
        this.retryCount++;
        this.lastMessage = message;
        int maximumRetries = getMaximumRetriesPerJob();
        if (this.retryCount <= maximumRetries) {
            this.status = "retrying";
            this.stableHeartbeats = 0;
            this.nextActionAt = System.currentTimeMillis() + getRetryDelayMs();
            save();
            updateRuntimeMotd();
            this.plugin.getLogger().warning("Setup-Generierung: " + message
                    + " - Wiederholung " + this.retryCount + "/" + maximumRetries);
            return;
        }
        failGeneration(message);
    }

    private void failGeneration(String message) {
        writeDiagnostic("generation-failed:" + message, null);
        beginRollback(message);
    }

    /**
     * All jobs pasted: stops generation, flushes the world, releases chunks and enters
     * post-processing, which keeps the server closed until recovery checks pass. The journal is
     * cleared here, so a stop from now on no longer leads to a rollback.
     */
    private void finishSuccess() {
        writeDiagnostic("generation-content-complete", null);
        cancelCountdown();
        cancelController();
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "save-all flush");
        restoreWorldEditPerformance();
        releaseKeepAliveChunk();
        this.plugin.getCubeManager().clearChunkTickets();
        requestMaintenanceChunkCleanup();

        this.active = true;
        this.maintenanceMode = true;
        this.teamPositionSearchRunning = false;
        this.status = "post-processing";
        this.lastMessage = "Alle Bereiche wurden eingefuegt. Der Server speichert, entlaedt Chunks und wartet auf stabile Tickrate.";
        this.finishedAt = System.currentTimeMillis();
        this.completedJobs = this.totalJobs;
        this.currentTeamId = "";
        clearRollbackJournal();
        this.failureReason = "";
        this.postRecoveryStableChecks = 0;
        // The cleanup requested above counts as the first run, and the recovery minimum is
        // measured from finishedAt.
        this.postRecoveryCleanupRuns = 1;
        this.postRecoveryMemoryWarnings = 0;
        this.postRecoveryLastCleanupAt = this.finishedAt;
        this.postRecoveryLastGcAt = 0L;
        // Keeps the baseline from the start of the run unless none was taken.
        if (this.postRecoveryBaselineHeapBytes <= 0L) {
            MemorySnapshot baselineMemory = readMemorySnapshot();
            this.postRecoveryBaselineHeapBytes = baselineMemory.usedHeapBytes();
            this.postRecoveryBaselineRssBytes = baselineMemory.processRssBytes();
        }
        this.nextActionAt = this.finishedAt + getPostRecoveryMinimumMs();
        save();
        updateRuntimeMotd();
        if (this.plugin.getConfig().getBoolean("setup.generation.post-success-request-gc", true)) {
            // A single GC request one second after entering post-processing, skipped if that phase
            // already ended.
            Bukkit.getScheduler().runTaskLater(this.plugin, () -> {
                if (this.active && "post-processing".equalsIgnoreCase(this.status)) {
                    System.gc();
                    writeDiagnostic("post-recovery-gc-requested", null);
                }
            }, 20L);
        }
        writeDiagnostic("post-recovery-started", null);
        startController();
    }

    /**
     * Counts consecutive ticks where heartbeat and memory are both healthy, capped at the required
     * number; any unhealthy tick resets it. It also repeats chunk unload requests on an interval
     * (at least 5 s, default 10 s), flushes the world on every third cleanup, and requests GC
     * while memory is unhealthy at most once per GC interval (at least 15 s, default 20 s).
     */
    private void postGenerationRecoveryTick(long heartbeatMs, long now) {
        boolean heartbeatHealthy = heartbeatMs <= MAX_HEALTHY_HEARTBEAT_MS;
        MemorySnapshot memory = readMemorySnapshot();
        boolean memoryHealthy = isPostRecoveryMemoryHealthy(memory);
        if (heartbeatHealthy && memoryHealthy) {
            this.postRecoveryStableChecks = Math.min(getPostRecoveryStableChecks(),
                    this.postRecoveryStableChecks + 1);
        } else {
            this.postRecoveryStableChecks = 0;
            if (!memoryHealthy) {
                this.postRecoveryMemoryWarnings++;
            }
        }

        long cleanupIntervalMs = Math.max(5_000L, this.plugin.getConfig().getLong(
                "setup.generation.post-success-cleanup-interval-seconds", 10L) * 1000L);
        if (now - this.postRecoveryLastCleanupAt >= cleanupIntervalMs) {
            requestMaintenanceChunkCleanup();
            this.postRecoveryCleanupRuns++;
            this.postRecoveryLastCleanupAt = now;
            if (this.postRecoveryCleanupRuns % 3 == 0) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "save-all flush");
            }
        }

        long gcIntervalMs = Math.max(15_000L, this.plugin.getConfig().getLong(
                "setup.generation.post-success-gc-interval-seconds", 20L) * 1000L);
        if (!memoryHealthy
                && this.plugin.getConfig().getBoolean("setup.generation.post-success-request-gc", true)
                && now - this.postRecoveryLastGcAt >= gcIntervalMs) {
            this.postRecoveryLastGcAt = now;
            System.gc();
            writeDiagnostic("post-recovery-gc-requested:" + memory.summary(), null);
        }

        // Example: 45 s after finishing with a 60 s minimum, the message shows 15s remaining.
        long elapsed = Math.max(0L, now - Math.max(1L, this.finishedAt));
        long minimum = getPostRecoveryMinimumMs();
        long maximum = getPostRecoveryMaximumMs();
        long remainingMinimum = Math.max(0L, minimum - elapsed);
        this.lastMessage = "Servererholung: " + this.postRecoveryStableChecks + "/"
                + getPostRecoveryStableChecks() + " stabil, noch "
                + (long) Math.ceil(remainingMinimum / 1000.0D) + "s | "
                + memory.summary();
        save();
        updateRuntimeMotd();

        // Early release needs both the minimum time and a full run of stable checks; the restart
        // mode then decides between restarting and releasing.
        if (elapsed >= minimum && this.postRecoveryStableChecks >= getPostRecoveryStableChecks()) {
            if (shouldRestartAfterRecovery(memoryHealthy)) {
                scheduleControlledRestart();
            } else {
                completeSuccessfulGeneration("Hauptinsel und alle Team-Cubes wurden erfolgreich eingefuegt. Der Server ist wieder stabil.");
            }
            return;
        }

        // At the maximum time the phase ends regardless of stability; with
        // post-success-restart-if-unstable at its default of true, this path always restarts.
        if (elapsed >= maximum) {
            if (shouldRestartAfterRecovery(memoryHealthy)
                    || this.plugin.getConfig().getBoolean("setup.generation.post-success-restart-if-unstable", true)) {
                scheduleControlledRestart();
            } else {
                this.plugin.getLogger().warning("Die maximale Nachbereitungszeit wurde erreicht. Der Server wird ohne Neustart freigegeben. "
                        + memory.summary());
                completeSuccessfulGeneration("Generierung abgeschlossen. Die maximale Nachbereitungszeit wurde erreicht.");
            }
        }
    }

    /**
     * Heap is healthy when used over max stays within the ratio (clamped 0.50..0.98, default 0.88)
     * and, once a baseline exists, used heap exceeds it by at most the headroom (at least 256 MiB,
     * default 1024 MiB). RSS must stay under the process limit, default 7600 MiB, unless the limit
     * is zero or less or RSS is unknown. Example: 9 GiB used of 10 GiB is 0.9 and fails the
     * default ratio.
     */
    private boolean isPostRecoveryMemoryHealthy(MemorySnapshot memory) {
        double maximumHeapRatio = Math.max(0.50D, Math.min(0.98D,
                this.plugin.getConfig().getDouble("setup.generation.post-success-max-heap-ratio", 0.88D)));
        long heapHeadroom = Math.max(256L * 1024L * 1024L, this.plugin.getConfig().getLong(
                "setup.generation.post-success-baseline-headroom-mib", 1024L) * 1024L * 1024L);
        boolean heapHealthy = memory.heapRatio() <= maximumHeapRatio
                && (this.postRecoveryBaselineHeapBytes <= 0L
                || memory.usedHeapBytes() <= this.postRecoveryBaselineHeapBytes + heapHeadroom);

        long processLimitMiB = this.plugin.getConfig().getLong(
                "setup.generation.post-success-max-process-memory-mib", 7_600L);
        boolean processHealthy = processLimitMiB <= 0L
                || memory.processRssBytes() <= 0L
                || memory.processRssBytes() <= processLimitMiB * 1024L * 1024L;
        return heapHealthy && processHealthy;
    }

    /**
     * NEVER never restarts, IF_MEMORY_HIGH and IF_UNSTABLE restart only when memory is unhealthy,
     * and ALWAYS or any unrecognised value restarts.
     */
    private boolean shouldRestartAfterRecovery(boolean memoryHealthy) {
        String mode = this.plugin.getConfig().getString(
                "setup.generation.post-success-restart-mode", "ALWAYS");
        if (mode == null) {
            mode = "ALWAYS";
        }
        return switch (mode.trim().toUpperCase(Locale.ROOT)) {
            case "NEVER" -> false;
            case "IF_MEMORY_HIGH", "IF_UNSTABLE" -> !memoryHealthy;
            default -> true;
        };
    }

    /**
     * Used heap is committed minus free; max is floored at 1 so heapRatio cannot divide by zero,
     * and RSS is -1 when it cannot be read.
     */
    private MemorySnapshot readMemorySnapshot() {
        Runtime runtime = Runtime.getRuntime();
        long maximumHeap = Math.max(1L, runtime.maxMemory());
        long committedHeap = runtime.totalMemory();
        long usedHeap = committedHeap - runtime.freeMemory();
        long rss = readLinuxProcessRssBytes();
        return new MemorySnapshot(usedHeap, committedHeap, maximumHeap, rss);
    }

    /**
     * Reads the VmRSS line of /proc/self/status, which Linux reports in kB, keeps only its digits
     * and multiplies by 1024; e.g. 2048 kB gives 2097152 bytes. A missing file or line, or a read
     * error, gives -1.
     */
    private long readLinuxProcessRssBytes() {
        Path statusFile = Path.of("/proc/self/status");
        if (!Files.isRegularFile(statusFile)) {
            return -1L;
        }
        try {
            for (String line : Files.readAllLines(statusFile)) {
                if (!line.startsWith("VmRSS:")) {
                    continue;
                }
                String digits = line.replaceAll("[^0-9]", "");
                if (digits.isBlank()) {
                    return -1L;
                }
                return Long.parseLong(digits) * 1024L;
            }
        } catch (Exception exception) {
            return -1L;
        }
        return -1L;
    }

    /**
     * Stops the controller, then either parks in restart-required when no automatic restart is
     * possible, or sets restart-pending, records this PID and time, and schedules the restart
     * after the delay, 5..60 s and 15 by default. Both paths report success to the setup wizard; a
     * call while a restart is already waiting does nothing.
     */
    private void scheduleControlledRestart() {
        if (isRestartWaitingStatus()) {
            return;
        }
        cancelController();
        int delaySeconds = Math.max(5, Math.min(60, this.plugin.getConfig().getInt(
                "setup.generation.post-success-restart-delay-seconds", 15)));
        int offlineDelaySeconds = getRestartOfflineDelaySeconds();
        MemorySnapshot memory = readMemorySnapshot();
        RestartCapability capability = resolveRestartCapability();
        if (!capability.automatic()) {
            this.status = "restart-required";
            this.lastMessage = "Generierung abgeschlossen. Der automatische Prozessneustart konnte noch nicht vorbereitet werden. "
                    + "Der Server bleibt sicher im Wartungsmodus. " + capability.reason() + " | " + memory.summary();
            save();
            updateRuntimeMotd();
            if (this.plugin.getSetupWizardManager() != null) {
                this.plugin.getSetupWizardManager().completeAfterGeneration(true, this.lastMessage);
            }
            writeDiagnostic("restart-fallback-required:" + capability.reason() + ":" + memory.summary(), null);
            this.plugin.getLogger().severe("Automatischer Neustart konnte noch nicht vorbereitet werden. " + this.lastMessage);
            return;
        }

        this.status = "restart-pending";
        // PID and request time are saved before the restart so isRestartCompletionDetected in the
        // next process can tell it is new.
        this.restartSourcePid = ProcessHandle.current().pid();
        this.restartRequestedAt = System.currentTimeMillis();
        this.lastMessage = "Generierung abgeschlossen. Kontrollierter Prozessneustart in "
                + delaySeconds + " Sekunden ueber " + capability.description() + ". "
                + "Der Restart-Helfer wartet auf das vollstaendige Ende der alten Java-PID und haelt den Server "
                + "danach " + offlineDelaySeconds + " Sekunden ausgeschaltet, damit der Arbeitsspeicher sicher "
                + "freigegeben wird. " + memory.summary();
        save();
        updateRuntimeMotd();
        if (this.plugin.getSetupWizardManager() != null) {
            this.plugin.getSetupWizardManager().completeAfterGeneration(true, this.lastMessage);
        }
        writeDiagnostic("controlled-restart-scheduled:" + capability.description() + ":" + memory.summary(), null);
        this.plugin.getLogger().warning("Kontrollierter Serverneustart nach der Generierung in "
                + delaySeconds + " Sekunden ueber " + capability.description()
                + ". Nach dem Ende der alten Java-PID folgen " + offlineDelaySeconds
                + " Sekunden echte Ausschaltzeit. " + memory.summary());
        // The delayed task rechecks the status, flushes the world and arms the handover token; if
        // arming fails it stays online in restart-required instead of stopping.
        Bukkit.getScheduler().runTaskLater(this.plugin, () -> {
            if (!"restart-pending".equalsIgnoreCase(this.status)) {
                return;
            }
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "save-all flush");
            if (!activatePreparedRestartHandover()) {
                this.status = "restart-required";
                this.lastMessage = "Das einmalige Restart-Handover konnte nicht aktiviert werden. Der Server bleibt "
                        + "online; bitte die Restart-Dateirechte pruefen.";
                save();
                updateRuntimeMotd();
                this.plugin.getLogger().severe(this.lastMessage);
                return;
            }
            for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
                player.kickPlayer(TextUtil.color("&6Craft CUBE Clash\n&eDie Generierung ist fertig.\n&7"
                        + "Der Server stoppt vollstaendig und bleibt danach &e"
                        + offlineDelaySeconds + " Sekunden &7ausgeschaltet."));
            }
            // Saved again and the original MOTD restored before the process stops, so the next
            // process starts with restart-pending persisted.
            save();
            restoreRuntimeMotd();
            // Panel shutdown only stops the process and leaves the relaunch to the host; otherwise
            // Bukkit.restart runs the restart script configured in spigot.yml.
            if (capability.panelShutdown()) {
                Bukkit.shutdown();
            } else {
                Bukkit.restart();
            }
        }, delaySeconds * 20L);
    }

    /**
     * Offline pause of the generated script in seconds, clamped to 0..600 with 60 by default; 0
     * skips the pause.
     */
    private int getRestartOfflineDelaySeconds() {
        return Math.max(0, Math.min(600, this.plugin.getConfig().getInt(
                "setup.generation.restart-script-offline-delay-seconds", 60)));
    }

    /**
     * A new process is recognised by a PID different from the saved one or, failing that, by a JVM
     * start time more than one second after the later of restart request and finish. Example:
     * finished at T and JVM started at T plus 5 s counts; T plus 0.5 s does not.
     */
    private boolean isRestartCompletionDetected() {
        long currentPid = ProcessHandle.current().pid();
        long processStartedAt = ManagementFactory.getRuntimeMXBean().getStartTime();
        if (this.restartSourcePid > 0L && currentPid != this.restartSourcePid) {
            return true;
        }
        // With both timestamps zero, this test never reports a restart.
        long reference = Math.max(this.restartRequestedAt, this.finishedAt);
        return reference > 0L && processStartedAt > reference + 1_000L;
    }

    private String restartDetectionSummary() {
        return "sourcePid=" + this.restartSourcePid
                + ", currentPid=" + ProcessHandle.current().pid()
                + ", requestedAt=" + this.restartRequestedAt
                + ", finishedAt=" + this.finishedAt
                + ", processStartedAt=" + ManagementFactory.getRuntimeMXBean().getStartTime();
    }

    private boolean isRestartWaitingStatus() {
        return "restart-pending".equalsIgnoreCase(this.status)
                || "restart-required".equalsIgnoreCase(this.status);
    }

    /**
     * Chooses how the restart runs: MANUAL disables it, PANEL_SHUTDOWN stops the process for an
     * outside supervisor, and any other value uses the restart-script setting from spigot.yml,
     * default ./start.sh. An existing foreign script is only syntax-checked; a missing or
     * self-generated one is written anew except on Windows or when auto-creation is off.
     */
    private RestartCapability resolveRestartCapability() {
        String execution = this.plugin.getConfig().getString(
                "setup.generation.post-success-restart-execution", "AUTO");
        if (execution == null || execution.isBlank()) {
            execution = "AUTO";
        }
        execution = execution.trim().toUpperCase(Locale.ROOT);
        if ("MANUAL".equals(execution)) {
            return new RestartCapability(false, false, "manuellen Prozessneustart",
                    "Restart-Ausfuehrung ist auf MANUAL gestellt.");
        }

        if ("PANEL_SHUTDOWN".equals(execution)) {
            return new RestartCapability(true, true, "Panel-Shutdown/Watchdog", "");
        }

        // spigot.yml is looked up in the world container first, then in the working directory.
        File spigotFile = new File(this.plugin.getServer().getWorldContainer(), "spigot.yml");
        if (!spigotFile.isFile()) {
            spigotFile = new File("spigot.yml");
        }
        String configuredScript = "./start.sh";
        if (spigotFile.isFile()) {
            YamlConfiguration spigotConfig = YamlConfiguration.loadConfiguration(spigotFile);
            configuredScript = spigotConfig.getString("settings.restart-script", configuredScript);
        }
        if (configuredScript == null || configuredScript.isBlank()) {
            return new RestartCapability(false, false, "Paper-Restart",
                    "In spigot.yml ist kein Restart-Skript eingetragen.");
        }

        // Relative script and log paths resolve against the folder holding spigot.yml, or the
        // working directory if it was not found.
        File serverRoot = spigotFile.isFile()
                ? spigotFile.getAbsoluteFile().getParentFile()
                : new File(".").getAbsoluteFile();
        File scriptFile = new File(configuredScript);
        if (!scriptFile.isAbsolute()) {
            scriptFile = new File(serverRoot, configuredScript);
        }

        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        // A script carrying the generator marker is not reused; it is rewritten each time so it
        // embeds the current PID and a fresh token.
        if (scriptFile.isFile() && !isCraftCubeGeneratedRestartScript(scriptFile)) {
            try {
                validateLinuxRestartScript(scriptFile);
                return new RestartCapability(true, false,
                        "vorhandenes Paper-Restart-Skript " + configuredScript, "");
            } catch (Exception exception) {
                return new RestartCapability(false, false, "Paper-Restart",
                        "Das vorhandene Restart-Skript '" + configuredScript + "' ist nicht gueltig: "
                                + exception.getMessage());
            }
        }

        if (windows) {
            return new RestartCapability(false, false, "Paper-Restart",
                    "Das automatische Restart-Skript wird auf dem Gameserver unter Linux erzeugt. "
                            + "Fuer einen lokalen Windows-Server muss in spigot.yml eine funktionierende BAT-Datei eingetragen sein.");
        }
        if (!this.plugin.getConfig().getBoolean("setup.generation.auto-create-restart-script", true)) {
            return new RestartCapability(false, false, "Paper-Restart",
                    "Das konfigurierte Restart-Skript '" + configuredScript
                            + "' fehlt und die automatische Erstellung ist deaktiviert.");
        }
        try {
            writeAutomaticLinuxRestartScript(serverRoot, scriptFile);
            validateLinuxRestartScript(scriptFile);
            return new RestartCapability(true, false,
                    "automatisch erzeugtes Paper-Restart-Skript " + configuredScript, "");
        } catch (Exception exception) {
            return new RestartCapability(false, false, "Paper-Restart",
                    "Das Restart-Skript '" + configuredScript + "' konnte nicht automatisch erzeugt werden: "
                            + exception.getMessage());
        }
    }

    /**
     * Recognises scripts written by writeAutomaticLinuxRestartScript by the marker comment in
     * their header; unreadable files count as foreign.
     */
    private boolean isCraftCubeGeneratedRestartScript(File scriptFile) {
        if (!scriptFile.isFile()) {
            return false;
        }
        try {
            String content = Files.readString(scriptFile.toPath(), StandardCharsets.UTF_8);
            return content.contains("BraneVan automatic restart helper");
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * Builds a POSIX shell script that relaunches the exact current Java command line. Only when
     * the token file holds the expected token does it act as a handover: it deletes the token,
     * waits for the old PID to exit, waits the offline pause while watching for a Java process
     * another supervisor started in the same folder, and launches only if none appeared. Without
     * the token it launches at once.
     */
    private void writeAutomaticLinuxRestartScript(File serverRoot, File scriptFile) throws IOException {
        List<String> command = readCurrentProcessCommand();
        if (command.isEmpty()) {
            throw new IOException("Der aktuelle Java-Startbefehl konnte nicht gelesen werden.");
        }

        File parent = scriptFile.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Der Ordner fuer das Restart-Skript konnte nicht erstellt werden.");
        }

        // Longest wait for the old PID, clamped to 60..900 s with 300 by default; after it the
        // script exits without launching.
        int waitTimeout = Math.max(60, Math.min(900, this.plugin.getConfig().getInt(
                "setup.generation.restart-script-wait-timeout-seconds", 300)));
        int offlineDelay = getRestartOfflineDelaySeconds();
        long currentPid = ProcessHandle.current().pid();
        File logFile = resolveRestartLogFile(serverRoot);
        File logParent = logFile.getAbsoluteFile().getParentFile();
        if (logParent != null && !logParent.exists()) {
            logParent.mkdirs();
        }

        StringBuilder commandLine = new StringBuilder();
        for (String argument : command) {
            if (!commandLine.isEmpty()) {
                commandLine.append(' ');
            }
            commandLine.append(shellQuote(argument));
        }

        // Fresh random token per script; only activatePreparedRestartHandover writes it to the
        // token file, so an ordinary launch of the same script skips the handover branch.
        String token = UUID.randomUUID().toString();
        File tokenFile = new File(this.plugin.getDataFolder(), "restart-handover.token").getAbsoluteFile();
        File tokenParent = tokenFile.getParentFile();
        if (tokenParent != null && !tokenParent.exists() && !tokenParent.mkdirs()) {
            throw new IOException("Der Ordner fuer das Restart-Handover konnte nicht erstellt werden.");
        }

        // Each placeholder is replaced with a single-quoted value from shellQuote, so paths reach
        // the shell literally; the joined command is quoted once per argument and once as a whole,
        // because the script runs it through sh -c.
        String script = """
                #!/bin/sh
                # BraneVan automatic restart helper v4
                # Ohne gueltiges Einmal-Token startet diese Datei den Server sofort.
                # Bei einem Panel/Watchdog-Autostart beendet sich der Handover-Helfer,
                # damit niemals ein zweiter Paper-Prozess auf dieselbe Welt zugreift.
                set -u
                OLD_PID=__OLD_PID__
                WAIT_LIMIT=__WAIT_LIMIT__
                OFFLINE_DELAY=__OFFLINE_DELAY__
                WORK_DIR=__WORK_DIR__
                LOG_FILE=__LOG_FILE__
                TOKEN_FILE=__TOKEN_FILE__
                EXPECTED_TOKEN=__EXPECTED_TOKEN__
                JAVA_COMMAND=__JAVA_COMMAND__
                WORK_DIR=$(cd "$WORK_DIR" 2>/dev/null && pwd -P) || exit 73
                if [ ! -f "$TOKEN_FILE" ] || [ "$(cat "$TOKEN_FILE" 2>/dev/null)" != "$EXPECTED_TOKEN" ]; then
                  cd "$WORK_DIR" || exit 73
                  exec sh -c "$JAVA_COMMAND"
                fi
                rm -f "$TOKEN_FILE"
                log_message() {
                  printf '%s %s\\n' "$(date '+%Y-%m-%d %H:%M:%S')" "$1" >> "$LOG_FILE"
                }
                server_process_running() {
                  for PROC_DIR in /proc/[0-9]*; do
                    [ -d "$PROC_DIR" ] || continue
                    PID=${PROC_DIR##*/}
                    [ "$PID" = "$OLD_PID" ] && continue
                    [ "$PID" = "$$" ] && continue
                    COMM=$(cat "$PROC_DIR/comm" 2>/dev/null || true)
                    case "$COMM" in
                      java|java.exe) ;;
                      *) continue ;;
                    esac
                    CWD=$(readlink "$PROC_DIR/cwd" 2>/dev/null || true)
                    [ "$CWD" = "$WORK_DIR" ] || continue
                    return 0
                  done
                  return 1
                }
                stop_if_panel_started_server() {
                  if server_process_running; then
                    log_message "Panel/Watchdog hat bereits einen Java-Serverprozess im Serverordner gestartet; Handover-Helfer beendet sich ohne zweiten Start."
                    exit 0
                  fi
                }
                log_message "Einmaliges Restart-Handover akzeptiert; warte auf Java-PID $OLD_PID."
                WAITED=0
                while [ -d "/proc/$OLD_PID" ] && kill -0 "$OLD_PID" 2>/dev/null; do
                  if [ "$WAITED" -ge "$WAIT_LIMIT" ]; then
                    log_message "Abbruch: Java-PID $OLD_PID lief nach $WAIT_LIMIT Sekunden noch."
                    exit 72
                  fi
                  sleep 1
                  WAITED=$((WAITED + 1))
                done
                log_message "Alte Java-PID $OLD_PID ist nach $WAITED Sekunden vollstaendig beendet."
                sync 2>/dev/null || true
                # Einige Gameserver-Panels starten Paper sofort selbst neu. Gib ihnen
                # kurz Zeit und ueberwache danach auch die gesamte Ausschaltpause.
                PANEL_WAIT=0
                while [ "$PANEL_WAIT" -lt 5 ]; do
                  stop_if_panel_started_server
                  sleep 1
                  PANEL_WAIT=$((PANEL_WAIT + 1))
                done
                if [ "$OFFLINE_DELAY" -gt 0 ]; then
                  log_message "Echte Ausschaltpause von bis zu $OFFLINE_DELAY Sekunden beginnt."
                  WAITED_OFFLINE=0
                  while [ "$WAITED_OFFLINE" -lt "$OFFLINE_DELAY" ]; do
                    sleep 1
                    WAITED_OFFLINE=$((WAITED_OFFLINE + 1))
                    stop_if_panel_started_server
                  done
                  log_message "Ausschaltpause abgeschlossen."
                fi
                stop_if_panel_started_server
                cd "$WORK_DIR" || {
                  log_message "Abbruch: Serverordner $WORK_DIR ist nicht erreichbar."
                  exit 73
                }
                stop_if_panel_started_server
                log_message "Kein Panel-/Watchdog-Prozess erkannt; neuer Serverprozess wird einmalig gestartet."
                exec sh -c "$JAVA_COMMAND"
                """
                .replace("__OLD_PID__", Long.toString(currentPid))
                .replace("__WAIT_LIMIT__", Integer.toString(waitTimeout))
                .replace("__OFFLINE_DELAY__", Integer.toString(offlineDelay))
                .replace("__WORK_DIR__", shellQuote(serverRoot.getAbsolutePath()))
                .replace("__LOG_FILE__", shellQuote(logFile.getAbsolutePath()))
                .replace("__TOKEN_FILE__", shellQuote(tokenFile.getAbsolutePath()))
                .replace("__EXPECTED_TOKEN__", shellQuote(token))
                .replace("__JAVA_COMMAND__", shellQuote(commandLine.toString()));

        // Remembered before the script is written; only activatePreparedRestartHandover uses them
        // later.
        this.preparedRestartToken = token;
        this.preparedRestartTokenFile = tokenFile;
        Files.writeString(scriptFile.toPath(), script, StandardCharsets.UTF_8);
        try {
            // Owner read, write and execute only; filesystems without POSIX permissions keep their
            // defaults.
            Files.setPosixFilePermissions(scriptFile.toPath(), EnumSet.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE));
        } catch (UnsupportedOperationException ignored) {
            // Dateisystem ohne POSIX-Dateirechte.
        }
        this.plugin.getLogger().info("Automatisches Restart-Skript vorbereitet: "
                + scriptFile.getAbsolutePath());
    }

    /**
     * Writes the token to a temporary sibling and moves it over the target instead of writing the
     * target in place. With no prepared token, as with a foreign script or panel shutdown, there
     * is nothing to arm and it reports success.
     */
    private boolean activatePreparedRestartHandover() {
        if (this.preparedRestartToken == null || this.preparedRestartToken.isBlank()
                || this.preparedRestartTokenFile == null) {
            return true;
        }
        try {
            File parent = this.preparedRestartTokenFile.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false;
            }
            Path target = this.preparedRestartTokenFile.toPath();
            Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
            Files.writeString(temporary, this.preparedRestartToken + System.lineSeparator(), StandardCharsets.UTF_8);
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            writeDiagnostic("restart-handover-token-activated", null);
            return true;
        } catch (IOException exception) {
            writeDiagnostic("restart-handover-token-failed", exception);
            return false;
        }
    }

    /**
     * Splits /proc/self/cmdline on NUL bytes; the loop also visits index equal to length so a last
     * argument without a trailing NUL is kept, and empty segments are dropped. Example: java, -jar
     * and server.jar separated by NULs give those three entries. Elsewhere it falls back to
     * ProcessHandle and throws if no executable is reported.
     */
    private List<String> readCurrentProcessCommand() throws IOException {
        Path procCommandLine = Path.of("/proc/self/cmdline");
        if (Files.isRegularFile(procCommandLine)) {
            byte[] bytes = Files.readAllBytes(procCommandLine);
            ArrayList<String> command = new ArrayList<>();
            int start = 0;
            for (int index = 0; index <= bytes.length; index++) {
                if (index < bytes.length && bytes[index] != 0) {
                    continue;
                }
                if (index > start) {
                    command.add(new String(bytes, start, index - start, StandardCharsets.UTF_8));
                }
                start = index + 1;
            }
            if (!command.isEmpty()) {
                return command;
            }
        }

        ProcessHandle.Info info = ProcessHandle.current().info();
        String executable = info.command().orElse("");
        if (executable.isBlank()) {
            throw new IOException("Weder /proc/self/cmdline noch ProcessHandle lieferten den Java-Befehl.");
        }
        ArrayList<String> command = new ArrayList<>();
        command.add(executable);
        for (String argument : info.arguments().orElse(new String[0])) {
            command.add(argument);
        }
        return command;
    }

    /**
     * Configured log path, a default under logs when blank; relative paths resolve against the
     * server root.
     */
    private File resolveRestartLogFile(File serverRoot) {
        String configured = this.plugin.getConfig().getString(
                "setup.generation.restart-script-log-file",
                "logs/branevan-restart.log");
        if (configured == null || configured.isBlank()) {
            configured = "logs/branevan-restart.log";
        }
        File file = new File(configured);
        if (!file.isAbsolute()) {
            file = new File(serverRoot, configured);
        }
        return file;
    }

    /**
     * Wraps the value in single quotes and rewrites each inner quote as close-quote, a
     * double-quoted quote and reopen; e.g. it's becomes 'it'"'"'s'.
     */
    private String shellQuote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Runs sh -n, which parses without executing; a timeout after 5 s or a non-zero exit throws
     * with the shell output.
     */
    private void validateLinuxRestartScript(File scriptFile) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("sh", "-n", scriptFile.getAbsolutePath())
                .redirectErrorStream(true)
                .start();
        boolean finished = process.waitFor(5L, TimeUnit.SECONDS);
        if (!finished) {
            process.destroyForcibly();
            throw new IOException("Die Shell-Syntaxpruefung lief in ein Zeitlimit.");
        }
        if (process.exitValue() != 0) {
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            throw new IOException("Die Shell-Syntaxpruefung ist fehlgeschlagen: " + output);
        }
    }


    /**
     * Final release: flushes and unloads chunks, reverts generation-only settings, clears
     * maintenance so players may join, restores the MOTD, then notifies the phase manager, setup
     * wizard, cube chunk tickets and guidance displays. State is saved before those notifications.
     */
    private void completeSuccessfulGeneration(String message) {
        cancelCountdown();
        cancelController();
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "save-all flush");
        requestMaintenanceChunkCleanup();
        restoreWorldEditPerformance();
        releaseKeepAliveChunk();
        this.plugin.getCubeManager().clearChunkTickets();
        this.active = false;
        this.maintenanceMode = false;
        this.teamPositionSearchRunning = false;
        this.status = "completed";
        this.lastMessage = message;
        this.completedJobs = this.totalJobs;
        this.currentTeamId = "";
        this.failureReason = "";
        this.nextActionAt = 0L;
        this.restartSourcePid = 0L;
        this.restartRequestedAt = 0L;
        save();
        restoreRuntimeMotd();
        if (this.plugin.getPhaseManager() != null) {
            this.plugin.getPhaseManager().activateRelativeScheduleAfterRelease();
        }
        if (this.plugin.getSetupWizardManager() != null) {
            this.plugin.getSetupWizardManager().completeAfterGeneration(true, this.lastMessage);
        }
        this.plugin.getCubeManager().refreshChunkTickets();
        if (this.plugin.getTeamGuidanceManager() != null) {
            this.plugin.getTeamGuidanceManager().refreshBeamDisplays();
        }
        if (this.plugin.getPhaseManager() != null) {
            this.plugin.getPhaseManager().refreshHud();
        }
        this.plugin.getLogger().info("Setup-Generierung erfolgreich abgeschlossen und nachbereitet.");
        writeDiagnostic("generation-success", null);
    }

    /**
     * Seconds from config, 60 by default, converted to milliseconds with a floor of 10 s.
     */
    private long getPostRecoveryMinimumMs() {
        return Math.max(10_000L, this.plugin.getConfig().getLong(
                "setup.generation.post-success-min-recovery-seconds", DEFAULT_POST_RECOVERY_MIN_SECONDS) * 1000L);
    }

    /**
     * Never below the minimum; 180 s by default.
     */
    private long getPostRecoveryMaximumMs() {
        return Math.max(getPostRecoveryMinimumMs(), this.plugin.getConfig().getLong(
                "setup.generation.post-success-max-recovery-seconds", DEFAULT_POST_RECOVERY_MAX_SECONDS) * 1000L);
    }

    /**
     * Clamped to 2..60 with 8 by default.
     */
    private int getPostRecoveryStableChecks() {
        return Math.max(2, Math.min(60, this.plugin.getConfig().getInt(
                "setup.generation.post-success-stable-checks", DEFAULT_POST_RECOVERY_STABLE_CHECKS)));
    }

    /**
     * Walks teams in placement order and returns the first whose ID is not completed; the list is
     * rebuilt on each call, so a team that gains or loses its schematic is picked up or dropped.
     */
    private ClashTeam findNextIncompleteTeam() {
        if (!usesCubes()) {
            return null;
        }
        for (ClashTeam team : getAssignedTeams()) {
            if (!this.completedTeamIds.contains(team.getId())) {
                return team;
            }
        }
        return null;
    }

    /**
     * Keeps teams with a non-blank schematic, sorts them by biome priority descending and then by
     * display name ignoring case, and returns an immutable copy. Example: a MUSHROOM_FIELDS team
     * (100) comes before a PLAINS team (50), and two PLAINS teams follow name order.
     */
    private List<ClashTeam> getAssignedTeams() {
        ArrayList<ClashTeam> teams = new ArrayList<>();
        for (ClashTeam team : this.plugin.getTeamManager().getTeams()) {
            String schematic = team.getSchematicName();
            if (schematic != null && !schematic.isBlank()) {
                teams.add(team);
            }
        }
        teams.sort(Comparator.comparingInt(this::biomePlacementPriority).reversed()
                .thenComparing(ClashTeam::getDisplayName, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(teams);
    }


    /**
     * Unlisted biomes score 40, below every listed group except ANY, which scores 0 and goes last.
     */
    private int biomePlacementPriority(ClashTeam team) {
        String biome = this.plugin.getCubeManager().getTeamBiome(team.getId()).toUpperCase(Locale.ROOT);
        return switch (biome) {
            case "MUSHROOM_FIELDS" -> 100;
            case "CHERRY_GROVE", "MANGROVE_SWAMP", "BADLANDS" -> 90;
            case "SNOWY_PLAINS", "MEADOW", "SWAMP" -> 80;
            case "BIRCH_FOREST", "DARK_FOREST", "JUNGLE", "SAVANNA" -> 70;
            case "TAIGA", "DESERT" -> 60;
            case "FOREST", "PLAINS" -> 50;
            case "ANY" -> 0;
            default -> 40;
        };
    }

    /**
     * Falls back to the raw ID when the team no longer exists.
     */
    private String getCurrentTeamDisplayName() {
        if (this.currentTeamId == null || this.currentTeamId.isBlank()) {
            return "wird vorbereitet";
        }
        ClashTeam team = this.plugin.getTeamManager().getTeam(this.currentTeamId);
        return team == null ? this.currentTeamId : team.getDisplayName();
    }

    /**
     * Only kicks in maintenance mode; each message carries the current detailed status.
     */
    private void kickAllPlayers() {
        if (!this.maintenanceMode) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.kickPlayer(TextUtil.color("&6Craft CUBE Clash\n&eAutomatische Generierung laeuft.\n&7"
                    + getDetailedStatus() + "\n&7Die Serverliste zeigt den Fortschritt."));
        }
    }

    /**
     * Dispatches the configured off command once per run; the flag is set even when the command
     * fails, so the restore path still runs.
     */
    private void enableGlobalPerformanceGuard() {
        if (this.performanceGuardActive) {
            return;
        }
        this.performanceGuardActive = true;
        writeDiagnostic("performance-guard-enabled", null);
        boolean success = dispatchPerformanceCommand(false);
        this.plugin.getLogger().info("[Generator] Performance-Schutz aktiv. Optionaler WorldEdit-Befehl: "
                + (success ? "kein blockierender Fehler" : "nicht ausgefuehrt"));
    }

    /**
     * Dispatches the on command and clears the flag; does nothing if the guard was never enabled.
     */
    private void restoreWorldEditPerformance() {
        if (!this.performanceGuardActive) {
            return;
        }
        boolean success = dispatchPerformanceCommand(true);
        this.performanceGuardActive = false;
        writeDiagnostic("performance-guard-disabled", null);
        this.plugin.getLogger().info("[Generator] Performance-Schutz beendet. Optionaler WorldEdit-Befehl: "
                + (success ? "kein blockierender Fehler" : "nicht ausgefuehrt"));
    }

    /**
     * With the feature disabled it returns success without dispatching; an empty command returns
     * failure. Leading slashes are stripped for console dispatch, e.g. //cmd becomes cmd, and any
     * exception is logged and reported as failure.
     */
    private boolean dispatchPerformanceCommand(boolean enabled) {
        if (!this.plugin.getConfig().getBoolean("worldedit.performance-command.enabled", false)) {
            writeDiagnostic("worldedit-perf-command-skipped", null);
            return true;
        }
        String state = enabled ? "on" : "off";
        String command = this.plugin.getConfig().getString(
                enabled ? "worldedit.performance-command.on" : "worldedit.performance-command.off",
                "");
        if (command == null || command.isBlank()) {
            writeDiagnostic("worldedit-perf-command-empty:" + state, null);
            return false;
        }
        command = command.trim();
        while (command.startsWith("/")) {
            command = command.substring(1);
        }
        try {
            boolean result = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            writeDiagnostic("worldedit-perf-command-" + state + ":" + result, null);
            return result;
        } catch (Throwable throwable) {
            writeDiagnostic("worldedit-perf-command-error:" + state, throwable);
            this.plugin.getLogger().warning("[Generator] Der optionale WorldEdit-Performance-Befehl wurde uebersprungen. Die Generierung laeuft weiter.");
            return false;
        }
    }

    /**
     * Force-loads the chunk at the main island center unless one is already held; failures are
     * only logged, so generation goes on without it.
     */
    private void activateKeepAliveChunk() {
        if (this.keepAliveChunk != null) {
            return;
        }
        try {
            Location center = this.plugin.getMainIslandManager().synchronizeSharedCenter();
            if (center == null || center.getWorld() == null) {
                writeDiagnostic("keepalive-no-center", null);
                return;
            }
            this.keepAliveChunk = center.getChunk();
            this.keepAliveChunkWasForced = this.keepAliveChunk.isForceLoaded();
            this.keepAliveChunk.setForceLoaded(true);
            writeDiagnostic("keepalive-enabled", null);
        } catch (Throwable throwable) {
            writeDiagnostic("keepalive-error", throwable);
        }
    }

    /**
     * The fields are cleared in finally, so a failed release still lets a later run pick a new
     * chunk.
     */
    private void releaseKeepAliveChunk() {
        if (this.keepAliveChunk == null) {
            return;
        }
        try {
            if (!this.keepAliveChunkWasForced) {
                this.keepAliveChunk.setForceLoaded(false);
            }
            writeDiagnostic("keepalive-released", null);
        } catch (Throwable throwable) {
            writeDiagnostic("keepalive-release-error", throwable);
        } finally {
            this.keepAliveChunk = null;
            this.keepAliveChunkWasForced = false;
        }
    }

    /**
     * Logs a one-line summary and appends a detailed block to generation.log; each part catches
     * its own errors. It rereads server.properties on every call.
     */
    private synchronized void writeDiagnostic(String event, Throwable throwable) {
        String summary = "[Generator " + getProgressText() + "] " + event
                + " | status=" + this.status
                + " | mainIslandDone=" + this.mainIslandDone
                + " | team=" + this.currentTeamId
                + " | message=" + this.lastMessage;
        try {
            if (throwable == null) {
                this.plugin.getLogger().info(summary);
            } else {
                this.plugin.getLogger().log(Level.SEVERE, summary, throwable);
            }
        } catch (Throwable ignored) {
            // Logging ist wichtig, darf aber niemals weitere Fehler erzeugen.
        }
        try {
            File parent = this.diagnosticsFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (PrintWriter writer = new PrintWriter(new FileWriter(this.diagnosticsFile, true))) {
                writer.println("--------------------------------------------------");
                writer.println("time=" + Instant.now());
                writer.println("event=" + event);
                writer.println("active=" + this.active);
                writer.println("maintenanceMode=" + this.maintenanceMode);
                writer.println("status=" + this.status);
                writer.println("progress=" + getProgressText());
                writer.println("mainIslandDone=" + this.mainIslandDone);
                writer.println("currentTeamId=" + this.currentTeamId);
                writer.println("completedTeamIds=" + this.completedTeamIds);
                writer.println("onlinePlayers=" + Bukkit.getOnlinePlayers().size());
                writer.println("worldEditInstalled=" + this.plugin.getWorldEditHook().isWorldEditInstalled());
                writer.println("pauseWhenEmptySeconds=" + readServerProperty("pause-when-empty-seconds"));
                writer.println("performanceCommandEnabled=" + this.plugin.getConfig().getBoolean(
                        "worldedit.performance-command.enabled", false));
                writer.println("lastMessage=" + this.lastMessage);
                if (throwable != null) {
                    writer.println("exception=" + throwable);
                    throwable.printStackTrace(writer);
                }
            }
        } catch (Throwable ignored) {
            // Diagnoseausgabe darf keinen Generator-Absturz verursachen.
        }
    }

    /**
     * Example: an IOException with message disk full gives IOException: disk full; without a
     * message only the class name is returned.
     */
    private String safeThrowableMessage(Throwable throwable) {
        if (throwable == null) {
            return "unbekannter Fehler";
        }
        String message = throwable.getMessage();
        if (message == null || message.isBlank()) {
            return throwable.getClass().getSimpleName();
        }
        return throwable.getClass().getSimpleName() + ": " + message;
    }

    /**
     * Reads server.properties from the working directory on each call; returns missing, not-set or
     * a read-error text instead of throwing.
     */
    private String readServerProperty(String key) {
        File propertiesFile = new File("server.properties");
        if (!propertiesFile.isFile()) {
            return "missing";
        }
        Properties properties = new Properties();
        try (FileInputStream input = new FileInputStream(propertiesFile)) {
            properties.load(input);
            return properties.getProperty(key, "not-set");
        } catch (IOException exception) {
            return "read-error:" + exception.getMessage();
        }
    }

    /**
     * Combines both status lines and applies them as the live MOTD.
     */
    private void updateRuntimeMotd() {
        setRuntimeMotd(getMotdLineOne() + "\n" + getMotdLineTwo());
    }

    /**
     * A blank captured MOTD leaves the current one unchanged.
     */
    private void restoreRuntimeMotd() {
        if (this.originalMotd == null || this.originalMotd.isBlank()) {
            return;
        }
        setRuntimeMotd(this.originalMotd);
    }

    /**
     * Looked up by reflection; a server class without setMotd keeps its MOTD and generation
     * continues.
     */
    private void setRuntimeMotd(String motd) {
        try {
            Method method = Bukkit.getServer().getClass().getMethod("setMotd", String.class);
            method.invoke(Bukkit.getServer(), motd);
        } catch (ReflectiveOperationException ignored) {
            // Die Generierung laeuft auch auf Servern weiter, die kein Laufzeit-MOTD anbieten.
        }
    }

    private void cancelCountdown() {
        if (this.countdownTask != null) {
            this.countdownTask.cancel();
            this.countdownTask = null;
        }
    }

    private void cancelController() {
        if (this.controllerTask != null) {
            this.controllerTask.cancel();
            this.controllerTask = null;
        }
    }

    /**
     * Collects every blocking problem instead of stopping at the first: WorldEdit missing, fewer
     * than two teams, and with cubes a duplicate schematic ignoring case, teams without a
     * schematic, a required search radius above the maximum, or a minimum distance above the safe
     * limit.
     */
    private Readiness checkReadiness() {
        ArrayList<String> problems = new ArrayList<>();
        if (!this.plugin.getWorldEditHook().isWorldEditInstalled()) {
            problems.add("WorldEdit fehlt.");
        }
        int teams = this.plugin.getTeamManager().getTeamCount();
        if (teams < 2) {
            problems.add("Mindestens zwei Teams sind erforderlich.");
        }
        if (usesCubes()) {
            int assigned = 0;
            Set<String> usedSchematics = new HashSet<>();
            for (ClashTeam team : this.plugin.getTeamManager().getTeams()) {
                String schematic = team.getSchematicName();
                if (schematic != null && !schematic.isBlank()) {
                    assigned++;
                    String normalized = schematic.toLowerCase(Locale.ROOT);
                    if (!usedSchematics.add(normalized)) {
                        problems.add("Schematic doppelt vergeben: " + schematic);
                    }
                }
            }
            if (assigned < teams) {
                problems.add("Nur " + assigned + "/" + teams + " Teams haben eine Schematic.");
            }
            int requiredRadius = this.plugin.getCubeManager().getRequiredFairTravelRadius();
            int maximumRadius = this.plugin.getCubeManager().getMaximumSearchRadius();
            if (requiredRadius > maximumRadius) {
                problems.add("Mindestabstand und Teamanzahl benoetigen mindestens " + requiredRadius
                        + " Bloecke Suchradius. Eingestellt sind maximal " + maximumRadius + ".");
            }
            if (this.plugin.getCubeManager().getMinimumDistance()
                    > this.plugin.getCubeManager().getMaximumSafeMinimumDistance()) {
                problems.add("Der Cube-Mindestabstand ist fuer die aktuelle Teamanzahl zu gross.");
            }
        }
        return new Readiness(problems.isEmpty(), List.copyOf(problems));
    }

    /**
     * Cube pastes are enabled unless the config turns them off.
     */
    private boolean usesCubes() {
        return this.plugin.getConfig().getBoolean("setup.features.cubes-enabled", true);
    }

    /**
     * Clamped to 1..5 with 5 by default.
     */
    private int getMaximumRetriesPerJob() {
        return Math.max(1, Math.min(5, this.plugin.getConfig().getInt("setup.generation.max-retries-per-job", DEFAULT_MAX_RETRIES_PER_JOB)));
    }

    private long getPasteCooldownMs() {
        return Math.max(5_000L, this.plugin.getConfig().getLong("setup.generation.paste-cooldown-seconds", DEFAULT_PASTE_COOLDOWN_MS / 1000L) * 1000L);
    }

    private long getRetryDelayMs() {
        return Math.max(5_000L, this.plugin.getConfig().getLong("setup.generation.retry-delay-seconds", DEFAULT_RETRY_DELAY_MS / 1000L) * 1000L);
    }

    private long getUnstableDelayMs() {
        return Math.max(3_000L, this.plugin.getConfig().getLong("setup.generation.unstable-delay-seconds", DEFAULT_UNSTABLE_DELAY_MS / 1000L) * 1000L);
    }

    /**
     * Example: maximum 42 keeps 39 characters and adds three dots, so the result is at most 42
     * long.
     */
    private String shorten(String value, int maximum) {
        if (value == null) {
            return "";
        }
        if (value.length() <= maximum) {
            return value;
        }
        return value.substring(0, Math.max(0, maximum - 3)) + "...";
    }

    /**
     * A missing file is written with defaults at once. Otherwise each field is read with a
     * default, maintenance-mode defaulting to the active flag, and journal entries are
     * deduplicated through the set. completedTeamIds is added to, not replaced; load runs only
     * from the constructor, while the set is still empty.
     */
    private void load() {
        if (!this.file.exists()) {
            save();
            return;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(this.file);
        this.active = config.getBoolean("active", false);
        this.maintenanceMode = config.getBoolean("maintenance-mode", this.active);
        this.mainIslandDone = config.getBoolean("main-island-done", false);
        this.status = config.getString("status", "idle");
        this.lastMessage = config.getString("last-message", "");
        this.currentTeamId = config.getString("current-team-id", "");
        this.originalMotd = config.getString("original-motd", "");
        this.startedAt = config.getLong("started-at", 0L);
        this.finishedAt = config.getLong("finished-at", 0L);
        this.nextActionAt = config.getLong("next-action-at", 0L);
        this.restartSourcePid = config.getLong("restart-source-pid", 0L);
        this.restartRequestedAt = config.getLong("restart-requested-at", 0L);
        this.completedJobs = config.getInt("completed-jobs", 0);
        this.totalJobs = config.getInt("total-jobs", 0);
        this.retryCount = config.getInt("retry-count", 0);
        this.rollbackIndex = config.getInt("rollback-index", -1);
        this.rollbackTotal = config.getInt("rollback-total", 0);
        this.rollbackRetryCount = config.getInt("rollback-retry-count", 0);
        this.rollbackFailures = config.getInt("rollback-failures", 0);
        this.failureReason = config.getString("failure-reason", "");
        this.rollbackChunks.clear();
        this.rollbackChunkSet.clear();
        for (String value : config.getStringList("rollback-chunks")) {
            if (value != null && !value.isBlank() && this.rollbackChunkSet.add(value)) {
                this.rollbackChunks.add(value);
            }
        }
        this.completedTeamIds.addAll(config.getStringList("completed-team-ids"));
    }

    /**
     * Writes the full state each time; post-processing counters, the memory baseline and the
     * prepared restart token are not included. A write error is only logged and the in-memory
     * state carries on.
     */
    private void save() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("active", this.active);
        config.set("maintenance-mode", this.maintenanceMode);
        config.set("main-island-done", this.mainIslandDone);
        config.set("status", this.status);
        config.set("last-message", this.lastMessage);
        config.set("current-team-id", this.currentTeamId);
        config.set("original-motd", this.originalMotd);
        config.set("started-at", this.startedAt);
        config.set("finished-at", this.finishedAt);
        config.set("next-action-at", this.nextActionAt);
        config.set("restart-source-pid", this.restartSourcePid);
        config.set("restart-requested-at", this.restartRequestedAt);
        config.set("completed-jobs", this.completedJobs);
        config.set("total-jobs", this.totalJobs);
        config.set("retry-count", this.retryCount);
        config.set("rollback-index", this.rollbackIndex);
        config.set("rollback-total", this.rollbackTotal);
        config.set("rollback-retry-count", this.rollbackRetryCount);
        config.set("rollback-failures", this.rollbackFailures);
        config.set("failure-reason", this.failureReason);
        config.set("rollback-chunks", new ArrayList<>(this.rollbackChunks));
        config.set("completed-team-ids", new ArrayList<>(this.completedTeamIds));
        try {
            File parent = this.file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            config.save(this.file);
        } catch (IOException exception) {
            this.plugin.getLogger().warning("setup-generation.yml konnte nicht gespeichert werden: " + exception.getMessage());
        }
    }

    /**
     * Result of estimate with minutes and sizes; sizeText shows one decimal, e.g. 73400320 bytes
     * give 70.0 MB.
     */
    public record Estimate(int minimumMinutes, int maximumMinutes, int pasteCount, long totalBytes) {
        public String displayText() {
            return minimumMinutes + "-" + maximumMinutes + " Minuten";
        }

        public String sizeText() {
            return String.format(Locale.US, "%.1f MB", totalBytes / 1048576D);
        }
    }

    /**
     * ready is true only when the problem list is empty.
     */
    private record Readiness(boolean ready, List<String> problems) {
    }

    /**
     * automatic tells whether a restart can run without an admin, panelShutdown picks
     * Bukkit.shutdown over Bukkit.restart, description names the method in messages, and reason
     * explains a non-automatic result.
     */
    private record RestartCapability(boolean automatic, boolean panelShutdown, String description, String reason) {}

    /**
     * Parsed form of a journal key.
     */
    private record RollbackChunk(UUID worldId, int chunkX, int chunkZ) {
    }

    /**
     * Point-in-time memory reading; processRssBytes is -1 when unknown.
     */
    private record MemorySnapshot(long usedHeapBytes, long committedHeapBytes,
                                  long maximumHeapBytes, long processRssBytes) {
        /**
         * Example: 4 GiB used of an 8 GiB max gives 0.5.
         */
        private double heapRatio() {
            return this.usedHeapBytes / (double) Math.max(1L, this.maximumHeapBytes);
        }

        private String summary() {
            String rss = this.processRssBytes <= 0L
                    ? "RSS unbekannt"
                    : "RSS " + formatMiB(this.processRssBytes) + " MiB";
            return "Heap " + formatMiB(this.usedHeapBytes) + "/" + formatMiB(this.maximumHeapBytes)
                    + " MiB, committed " + formatMiB(this.committedHeapBytes) + " MiB, " + rss;
        }

        /**
         * Rounds to whole MiB and shows negative values, such as unknown RSS, as 0; e.g. 1572864
         * bytes give 2.
         */
        private static long formatMiB(long bytes) {
            return Math.max(0L, Math.round(bytes / 1_048_576D));
        }
    }
}
