/*
 * Runs the finale phase of the event: who is eliminated, which beds give each team respawns, which
 * blocks players placed, when a single team or player has won, and the timed end that bans and
 * kicks the winners. All of it is persisted in state.yml in the world data folder. startTask
 * starts a one-second timer whose tick prepares the finale once the phase is FINALE and an
 * eligible player is online, then checks for a winner; eliminations, disconnects and revives also
 * schedule a delayed winner check. prepareFinale clears the previous state, marks offline members
 * eliminated, binds the beds nearest each team's final spawn, teleports players and stores the
 * alive team count as the base for progress. announceWinner stores a snapshot of the winners and a
 * wall-clock deadline, so resumePersistedFinaleState, called from startTask, can reschedule the
 * end after a restart using the fields load restored.
 */
package de.branevan.finale;

import de.branevan.BraneVanPlugin;
import de.branevan.phase.EventPhase;
import de.branevan.team.ClashTeam;
import de.branevan.util.LocationUtil;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.scheduler.BukkitTask;

public final class FinaleManager {

    private final BraneVanPlugin plugin;
    private final File stateFile;
    /**
     * UUIDs that are out of the current finale. They are skipped when alive participants are
     * counted and when respawns are granted, and they are persisted as "uuid | name" lines.
     */
    private final Set<UUID> eliminated = new HashSet<>();
    /**
     * Snapshot of the exact players who are banned and kicked when the event ends. The
     * insertion-ordered set keeps the order in which announceWinner received them.
     */
    private final Set<UUID> winnerPlayers = new LinkedHashSet<>();

    private BukkitTask task;
    /**
     * At most one pending end-of-event task. Every reschedule cancels the previous one, so the
     * winners are never banned twice by overlapping tasks.
     */
    private BukkitTask eventEndTask;
    private boolean finalePrepared = false;
    private boolean winnerAnnounced = false;
    private String winnerName = "";
    /**
     * Number of alive teams right after preparation. getFinaleProgress divides the current alive
     * count by this value.
     */
    private int initialAliveTeams = 0;
    /**
     * Wall-clock deadline in epoch milliseconds for the event end, 0 when unset. It is stored as a
     * time rather than as ticks so a restart can compute the time that is left.
     */
    private long eventEndAtMillis = 0L;
    /**
     * Pending animation tasks. Each task removes itself when it runs, and
     * cancelWinnerAnimationTasks drops the rest together.
     */
    private final Set<BukkitTask> winnerAnimationTasks = new HashSet<>();
    private final Map<UUID, Long> voidRescueCooldownUntil = new HashMap<>();
    /**
     * Makes sure the "waiting for participants" log line is written only once per waiting period,
     * even though tick retries preparation every second.
     */
    private boolean waitingForParticipantsNoticeSent = false;

    /**
     * Two-way index of the bed bindings: team id to bed blocks here, and block to team id in the
     * next map. discoverFinaleBeds and loadFinaleBedBindings fill both maps together, so they stay
     * consistent.
     */
    private final Map<String, Set<BlockKey>> finaleBedBlocksByTeam = new HashMap<>();
    private final Map<BlockKey, String> finaleBedOwnerByBlock = new HashMap<>();
    /**
     * Blocks placed during the finale. Changes are written to disk through the debounced
     * schedulePlacedBlockSave rather than on every placement.
     */
    private final Set<BlockKey> finalePlacedBlocks = new HashSet<>();

    /**
     * Non-null while a debounced save is pending. This lets shutdown flush it, and lets
     * schedulePlacedBlockSave skip scheduling a second one.
     */
    private BukkitTask placedBlockSaveTask;

    /**
     * Becomes true as soon as discovery has run, even if some teams got no bed. This keeps load
     * and resume from re-running discovery and silently rebinding beds later.
     */
    private boolean finaleBedBindingsInitialized = false;

    /**
     * Result of a bed-break check. NOT_FINALE_BED is also returned outside the FINALE phase or
     * when the player or block is null.
     */
    public enum BedBreakResult {
        NOT_FINALE_BED,
        OWN_BED,
        ALLOW
    }

    public enum ReviveResult {
        REVIVED,
        NOT_IN_FINALE,
        NO_TEAM,
        NOT_ELIMINATED
    }

    /**
     * Only resolves the state file path; nothing is read until load is called.
     */
    public FinaleManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
        this.stateFile = new File(plugin.getWorldDataFolder(), "state.yml");
    }

    /**
     * Resets every in-memory field before reading, so a reload never mixes old and new state.
     */
    public void load() {
        eliminated.clear();
        winnerPlayers.clear();
        voidRescueCooldownUntil.clear();
        finaleBedBlocksByTeam.clear();
        finaleBedOwnerByBlock.clear();
        finalePlacedBlocks.clear();
        finalePrepared = false;
        winnerAnnounced = false;
        winnerName = "";
        initialAliveTeams = 0;
        eventEndAtMillis = 0L;
        waitingForParticipantsNoticeSent = false;
        finaleBedBindingsInitialized = false;

        // With no file yet, save writes the default values just reset above, which creates the
        // file.
        if (!stateFile.exists()) {
            save();
            return;
        }

        // Stored entries may carry a readable name after a '|'. parseAnnotatedUuid keeps only the
        // UUID part, and unparsable entries are logged and dropped.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(stateFile);
        for (String uuidText : config.getStringList("finale.eliminated")) {
            UUID uuid = parseAnnotatedUuid(uuidText);
            if (uuid != null) {
                eliminated.add(uuid);
            } else {
                plugin.getLogger().warning("Ungueltige UUID in state.yml: " + uuidText);
            }
        }
        for (String uuidText : config.getStringList("finale.winner-players")) {
            UUID uuid = parseAnnotatedUuid(uuidText);
            if (uuid != null) {
                winnerPlayers.add(uuid);
            } else {
                plugin.getLogger().warning("Ungueltige Gewinner-UUID in state.yml: " + uuidText);
            }
        }
        // Malformed block keys are dropped without a log entry, unlike the UUID lists above.
        for (String encoded : config.getStringList("finale.player-placed-blocks")) {
            BlockKey key = BlockKey.parse(encoded);
            if (key != null) {
                finalePlacedBlocks.add(key);
            }
        }
        finaleBedBindingsInitialized = config.getBoolean("finale.bed-bindings-initialized", false);
        loadFinaleBedBindings(config.getStringList("finale.bed-bindings"));
        finalePrepared = config.getBoolean("finale.prepared", false);
        winnerAnnounced = config.getBoolean("finale.winner-announced", false);
        winnerName = config.getString("finale.winner-name", "");
        initialAliveTeams = config.getInt("finale.initial-alive-teams", 0);
        eventEndAtMillis = config.getLong("finale.event-end-at-millis", 0L);

        // A prepared finale state without fixed bed bindings gets them discovered
        // once from the current final spawns and persisted.
        if (finalePrepared && !finaleBedBindingsInitialized) {
            plugin.getLogger().warning("Finale-Bett-Migration: Fuer den gespeicherten Finale-Stand fehlen noch feste Bett-Zuordnungen. Sie werden einmalig aus den aktuellen Finale-Spawns ermittelt und danach gespeichert.");
            discoverFinaleBeds();
            save();
        }
    }

    /**
     * Loads the existing file first, so keys outside the finale section that share state.yml are
     * kept, and only the finale keys are overwritten. If writing fails, the error is logged and
     * the in-memory state remains the source of truth.
     */
    public void save() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(stateFile);
        List<String> ids = new ArrayList<>();
        for (UUID uuid : eliminated) ids.add(formatAnnotatedUuid(uuid));
        config.set("finale.eliminated", ids);
        List<String> winnerIds = new ArrayList<>();
        for (UUID uuid : winnerPlayers) winnerIds.add(formatAnnotatedUuid(uuid));
        config.set("finale.winner-players", winnerIds);
        config.set("finale.prepared", finalePrepared);
        config.set("finale.winner-announced", winnerAnnounced);
        config.set("finale.winner-name", winnerName);
        config.set("finale.initial-alive-teams", initialAliveTeams);
        config.set("finale.event-end-at-millis", eventEndAtMillis);
        // Sorting the serialized keys keeps the file order stable between saves, whatever order
        // the hash set iterates in.
        config.set("finale.player-placed-blocks", finalePlacedBlocks.stream().map(BlockKey::serialize).sorted().toList());
        config.set("finale.bed-bindings-initialized", finaleBedBindingsInitialized);
        config.set("finale.bed-bindings", serializeFinaleBedBindings());
        try {
            config.save(stateFile);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "state.yml konnte nicht gespeichert werden.", exception);
        }
    }

    /**
     * Cancels any earlier timer so tick never runs twice per second. The first run is after 20
     * ticks and then every 20 ticks, and persisted end timers are resumed right away.
     */
    public void startTask() {
        if (task != null) task.cancel();
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
        resumePersistedFinaleState();
    }

    /**
     * A cancelled debounced save would never write, so a pending one is flushed here. save runs
     * only if a change was actually waiting.
     */
    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (eventEndTask != null) {
            eventEndTask.cancel();
            eventEndTask = null;
        }
        if (placedBlockSaveTask != null) {
            placedBlockSaveTask.cancel();
            placedBlockSaveTask = null;
            save();
        }
        cancelWinnerAnimationTasks();
        voidRescueCooldownUntil.clear();
    }

    /**
     * Null locations and locations without a world are ignored, so the configured center always
     * has a world.
     */
    public void setFinalCenter(Location location) {
        if (location == null || location.getWorld() == null) return;
        plugin.getConfig().set("finale.center", LocationUtil.serialize(location));
        plugin.saveConfig();
    }

    /**
     * Fallback order: configured center, then the lobby center, then the spawn of the first loaded
     * world. Returns null only when nothing is configured and no world is loaded.
     */
    public Location getFinalCenter() {
        Location configured = LocationUtil.deserialize(plugin.getConfig().getString("finale.center"));
        if (configured != null) return configured;
        Location lobby = plugin.getPhaseManager().getLobbyCenter();
        if (lobby != null) return lobby;
        World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        return world == null ? null : world.getSpawnLocation();
    }

    /**
     * Steps through the sizes 25, 50, 75, 100 and 150 and wraps around. A value between steps
     * jumps to the next step above it: 60 becomes 75, and 150 or more, including the default 1000,
     * becomes 25.
     */
    public int cycleWorldBorderSize() {
        int current = plugin.getConfig().getInt("finale.worldborder-size", 1000);
        int next;
        if (current < 50) next = 50;
        else if (current < 75) next = 75;
        else if (current < 100) next = 100;
        else if (current < 150) next = 150;
        else next = 25;
        plugin.getConfig().set("finale.worldborder-size", next);
        plugin.saveConfig();
        return next;
    }

    /**
     * Clamps the result to 10..500. Example: with the default 1000 and a delta of +5 the result is
     * 500; 20 with a delta of -15 becomes 10.
     */
    public int adjustWorldBorderSize(int delta) {
        int current = plugin.getConfig().getInt("finale.worldborder-size", 1000);
        int next = Math.max(10, Math.min(500, current + delta));
        plugin.getConfig().set("finale.worldborder-size", next);
        plugin.saveConfig();
        return next;
    }

    /**
     * The default is true, so the first toggle on a fresh config switches to solo wins (false).
     */
    public boolean toggleTeamWin() {
        boolean value = !plugin.getConfig().getBoolean("finale.team-win", true);
        plugin.getConfig().set("finale.team-win", value);
        plugin.saveConfig();
        return value;
    }

    /**
     * Runs only once per finale: the FINALE check and the prepared flag make repeated calls from
     * tick return early. It is synchronized, so two callers can't both pass the flag check.
     */
    public synchronized void prepareFinale() {
        if (plugin.getPhaseManager().getCurrentPhase() != EventPhase.FINALE || finalePrepared) return;
        Location center = getFinalCenter();
        if (center == null || center.getWorld() == null) {
            Bukkit.broadcast(Component.text("Craft CUBE Clash: Finale-Mitte fehlt."));
            return;
        }

        // Eligible means online, in a team and not banned. With zero eligible players the finale
        // stays unprepared and tick retries every second until someone joins.
        int eligibleOnline = countEligibleOnlineFinalists();
        if (eligibleOnline <= 0) {
            initialAliveTeams = 0;
            if (!waitingForParticipantsNoticeSent) {
                waitingForParticipantsNoticeSent = true;
                plugin.getLogger().info("Finale wartet: Beim geplanten Finalstart ist kein spielberechtigter Teilnehmer online. Die Phase bleibt FINALE und wird beim naechsten berechtigten Join vorbereitet.");
            }
            save();
            return;
        }

        waitingForParticipantsNoticeSent = false;
        // The flag is set before the slow work below, so later calls return immediately.
        finalePrepared = true;
        eliminated.clear();
        winnerPlayers.clear();
        voidRescueCooldownUntil.clear();
        finalePlacedBlocks.clear();
        // Must follow eliminated.clear(), otherwise the absent players marked here would be wiped
        // again.
        markAbsentFinalistsAsEliminated();
        winnerAnnounced = false;
        winnerName = "";
        eventEndAtMillis = 0L;
        plugin.getPhaseManager().beginWorldBorderTransitionGrace();

        // Final spawns are assigned before bed discovery, because discovery searches around each
        // team's final spawn.
        if (plugin.getMainIslandManager() != null) {
            plugin.getMainIslandManager().assignFinalSpawnsByTeamColor();
        }

        // Betten nahe den zugewiesenen Finale-Spawns fest an die Teams binden.
        discoverFinaleBeds();
        // Groups online, teamed, unbanned and not eliminated players by team. The linked map keeps
        // the order in which teams were first seen.
        Map<ClashTeam, List<Player>> playersByTeam = new LinkedHashMap<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            ClashTeam team = plugin.getTeamManager().getTeamOf(player.getUniqueId());
            if (team == null || plugin.getBanManager().isBanned(player.getUniqueId())) continue;
            if (eliminated.contains(player.getUniqueId())) continue;
            playersByTeam.computeIfAbsent(team, ignored -> new ArrayList<>()).add(player);
        }

        for (Map.Entry<ClashTeam, List<Player>> entry : playersByTeam.entrySet()) {
            List<Player> players = entry.getValue();
            // Sorting by UUID string gives every player a stable slot index. Player i takes the
            // i-th returned position; if the manager returns fewer positions than players, the
            // rest fall back to getBestFinalSpawn. Example: 3 players and 2 positions send the
            // third player to the fallback.
            players.sort(Comparator.comparing(player -> player.getUniqueId().toString()));
            List<Location> teamTargets = plugin.getMainIslandManager() == null
                    ? List.of()
                    : plugin.getMainIslandManager().getFinalSpawnPositions(entry.getKey(), players.size());
            for (int index = 0; index < players.size(); index++) {
                Player player = players.get(index);
                Location target = index < teamTargets.size() ? teamTargets.get(index) : getBestFinalSpawn(player, center);
                // Clears fall distance, fire and gliding before the teleport, so none of them
                // carry over into the arena.
                player.setGameMode(GameMode.SURVIVAL);
                player.setFallDistance(0F);
                player.setFireTicks(0);
                player.setGliding(false);
                player.teleport(target);
            }
        }

        // The finale border is applied 2 ticks after the teleports, and only if the phase is still
        // FINALE by then.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (plugin.getPhaseManager().getCurrentPhase() == EventPhase.FINALE) {
                plugin.getPhaseManager().applyFinaleWorldBorderAfterTeleport();
            }
        }, 2L);

        // Der Wert wird hier einmalig als 100%-Grundlage gespeichert.
        initialAliveTeams = getAliveTeamCount();
        save();
        Bukkit.broadcast(Component.text("Craft CUBE Clash: Finale gestartet. Die Arena ist auf den Bereich der Hauptinsel begrenzt."));
    }

    public Location getFinaleVoidRescueTarget(Player player, Location location) {
        // Kein Void-Spawn-Schutz im Finale.
        return null;
    }

    public long getFinaleVoidRescueLockMillis(Player player) {
        return 0L;
    }

    /**
     * Counts online players who have a team and are not banned. Elimination is not checked here.
     */
    private int countEligibleOnlineFinalists() {
        int count = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            ClashTeam team = plugin.getTeamManager().getTeamOf(player.getUniqueId());
            if (team == null || plugin.getBanManager().isBanned(player.getUniqueId())) continue;
            count++;
        }
        return count;
    }

    /**
     * Every team member who is not online at this moment is eliminated for this finale only, with
     * no ban. If no name is known, the first 8 characters of the UUID are used. A single summary
     * is broadcast, and only when the count is above zero.
     */
    private void markAbsentFinalistsAsEliminated() {
        int absentCount = 0;
        for (ClashTeam team : plugin.getTeamManager().getTeams()) {
            for (UUID uuid : team.getMembers()) {
                Player online = Bukkit.getPlayer(uuid);
                if (online != null && online.isOnline()) continue;

                OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
                String name = offline.getName() == null ? uuid.toString().substring(0, 8) : offline.getName();
                eliminated.add(uuid);
                absentCount++;
                plugin.getLogger().info("Finale-Teilnahme: " + name + " war beim Finalstart offline und gilt nur fuer dieses Finale als ausgeschieden. Es wurde kein Ban vergeben.");
            }
        }
        if (absentCount > 0) {
            Bukkit.broadcast(Component.text("Craft CUBE Clash: " + absentCount + " beim Finalstart nicht anwesende Teilnehmer sind fuer dieses Finale Zuschauer, aber nicht gebannt."));
        }
    }

    /**
     * Returns true only when the player may respawn, that is while their team's bound bed still
     * stands. Players without a team, or whose team has no intact bed, are eliminated here. It
     * returns false outside FINALE and for players who are already eliminated.
     */
    public boolean handleFinaleDeath(Player player) {
        if (player == null || plugin.getPhaseManager().getCurrentPhase() != EventPhase.FINALE) return false;
        if (eliminated.contains(player.getUniqueId())) return false;

        ClashTeam team = plugin.getTeamManager().getTeamOf(player.getUniqueId());
        if (team != null && isFinaleBedAlive(team)) {
            Bukkit.broadcast(Component.text("Craft CUBE Clash: " + player.getName()
                    + " ist im Finale gestorben, aber das Teambett von " + team.getDisplayName()
                    + " steht noch. Respawn ist erlaubt."));
            plugin.getLogger().info("Finale-Respawn: " + player.getName()
                    + " darf respawnen; Teambett " + team.getId() + " ist intakt.");
            return true;
        }

        eliminate(player, "Tod im Finale - Teambett zerstoert oder nicht vorhanden");
        return false;
    }

    /**
     * Returns null when no finale respawn applies. The team spawn is cloned so the caller can
     * change the location without altering the stored one; otherwise the choice is left to
     * getBestFinalSpawn.
     */
    public Location getFinaleRespawnLocation(Player player) {
        if (player == null || plugin.getPhaseManager().getCurrentPhase() != EventPhase.FINALE) return null;
        if (eliminated.contains(player.getUniqueId())) return null;
        ClashTeam team = plugin.getTeamManager().getTeamOf(player.getUniqueId());
        if (team == null) return null;
        Location spawn = team.getFinalSpawn();
        if (spawn != null && spawn.getWorld() != null) return spawn.clone();
        return getBestFinalSpawn(player, getFinalCenter());
    }

    /**
     * Checks only the bindings, not the current phase or whether the block is still a bed.
     */
    public boolean isDesignatedFinaleBed(Block block) {
        return block != null && finaleBedOwnerByBlock.containsKey(BlockKey.of(block));
    }

    /**
     * OWN_BED when the breaker's team id equals the owner's id exactly. Every other case with a
     * bound block returns ALLOW, including teamless breakers or an owner team that no longer
     * exists.
     */
    public BedBreakResult canBreakFinaleBed(Player player, Block block) {
        if (player == null || block == null || plugin.getPhaseManager().getCurrentPhase() != EventPhase.FINALE) {
            return BedBreakResult.NOT_FINALE_BED;
        }
        String ownerId = finaleBedOwnerByBlock.get(BlockKey.of(block));
        if (ownerId == null) return BedBreakResult.NOT_FINALE_BED;
        ClashTeam owner = plugin.getTeamManager().getTeam(ownerId);
        ClashTeam breaker = plugin.getTeamManager().getTeamOf(player.getUniqueId());
        if (owner != null && breaker != null && owner.getId().equals(breaker.getId())) {
            return BedBreakResult.OWN_BED;
        }
        return BedBreakResult.ALLOW;
    }

    /**
     * Only announces; the binding stays in place. isFinaleBedAlive checks block types live, so
     * respawns end once no bound block is a bed any more.
     */
    public void announceFinaleBedDestroyed(Player player, Block block) {
        if (player == null || block == null) return;
        String ownerId = finaleBedOwnerByBlock.get(BlockKey.of(block));
        ClashTeam owner = ownerId == null ? null : plugin.getTeamManager().getTeam(ownerId);
        if (owner == null) return;
        Bukkit.broadcast(Component.text("Craft CUBE Clash: " + player.getName() + " hat das Bett von " + owner.getDisplayName() + " zerstoert. Dieses Team hat nun keinen Finale-Respawn mehr."));
    }

    /**
     * Only records blocks during FINALE. A save is scheduled only when the key is new, so placing
     * at the same position again does nothing.
     */
    public void markFinalePlacedBlock(Block block) {
        if (block == null || plugin.getPhaseManager().getCurrentPhase() != EventPhase.FINALE) return;
        if (finalePlacedBlocks.add(BlockKey.of(block))) {
            schedulePlacedBlockSave();
        }
    }

    public boolean isFinalePlacedBlock(Block block) {
        return block != null && finalePlacedBlocks.contains(BlockKey.of(block));
    }

    public void forgetFinalePlacedBlock(Block block) {
        if (block != null && finalePlacedBlocks.remove(BlockKey.of(block))) {
            schedulePlacedBlockSave();
        }
    }

    /**
     * Checks run in order: phase, then team, then elimination. The eliminated entry is removed
     * before the ban is lifted, so a disconnect ban from eliminateForFinaleDisconnect is cleared
     * as well. Beds are not restored, so the revived player can respawn after a later death only
     * if their team's bed still stands.
     */
    public ReviveResult revivePlayer(UUID uuid) {
        if (uuid == null || plugin.getPhaseManager().getCurrentPhase() != EventPhase.FINALE) {
            return ReviveResult.NOT_IN_FINALE;
        }
        if (plugin.getTeamManager().getTeamOf(uuid) == null) {
            return ReviveResult.NO_TEAM;
        }
        if (!eliminated.remove(uuid)) {
            return ReviveResult.NOT_ELIMINATED;
        }
        plugin.getBanManager().removeBan(uuid.toString());

        // Admin-Korrektur: Ein bereits festgestellter Gewinnerzustand wird abgebrochen
        // und das Finale fortgesetzt.
        if (winnerAnnounced) {
            if (eventEndTask != null) {
                eventEndTask.cancel();
                eventEndTask = null;
            }
            cancelWinnerAnimationTasks();
            winnerAnnounced = false;
            winnerName = "";
            winnerPlayers.clear();
            eventEndAtMillis = 0L;
            if (plugin.getEventRuleListener() != null) {
                plugin.getEventRuleListener().clearWinnerProtectionNow();
            }
            Bukkit.broadcast(Component.text("Craft CUBE Clash: Das Finale wurde wegen einer Admin-Korrektur wieder geoeffnet."));
        }

        Player online = Bukkit.getPlayer(uuid);
        if (online != null && online.isOnline()) {
            online.setGameMode(GameMode.SURVIVAL);
            // Invulnerability is cleared explicitly, in case the winner protection above left the
            // player invulnerable.
            online.setInvulnerable(false);
            online.setFallDistance(0F);
            online.setFireTicks(0);
            ClashTeam team = plugin.getTeamManager().getTeamOf(uuid);
            Location spawn = team == null ? null : team.getFinalSpawn();
            if (spawn != null && spawn.getWorld() != null) {
                online.teleport(spawn);
            }
        }
        save();
        // The winner check waits 20 ticks so the revived player is counted alive and online before
        // the winner is decided again.
        Bukkit.getScheduler().runTaskLater(plugin, this::checkWinner, 20L);
        return ReviveResult.REVIVED;
    }

    /**
     * Teams are processed in getTeams order, and each claimed block goes into alreadyUsed, so two
     * teams can't share a bed; an earlier team wins a contested bed. A team without a usable spawn
     * or without a bed in range gets no binding and therefore no respawns.
     */
    private void discoverFinaleBeds() {
        finaleBedBlocksByTeam.clear();
        finaleBedOwnerByBlock.clear();
        finaleBedBindingsInitialized = true;
        Set<BlockKey> alreadyUsed = new HashSet<>();
        for (ClashTeam team : plugin.getTeamManager().getTeams()) {
            Location spawn = team.getFinalSpawn();
            if (spawn == null || spawn.getWorld() == null) continue;
            Block nearest = findNearestBed(spawn, alreadyUsed);
            if (nearest == null) {
                plugin.getLogger().warning("Finale-Bett: Fuer " + team.getDisplayName() + " wurde nahe dem Finale-Spawn kein Bett gefunden. Dieses Team hat bis zur Korrektur keinen Bett-Respawn.");
                continue;
            }
            // The set includes the found block itself and any orthogonal neighbour of the same bed
            // material, which normally covers both halves of the bed.
            Set<BlockKey> parts = connectedBedParts(nearest);
            if (parts.isEmpty()) parts = Set.of(BlockKey.of(nearest));
            finaleBedBlocksByTeam.put(team.getId(), new HashSet<>(parts));
            for (BlockKey key : parts) {
                finaleBedOwnerByBlock.put(key, team.getId());
                alreadyUsed.add(key);
            }
            plugin.getLogger().info("Finale-Bett: " + team.getDisplayName() + " -> " + nearest.getX() + " " + nearest.getY() + " " + nearest.getZ());
        }
    }

    /**
     * Each entry has the form "teamId|world,x,y,z". A separator at the start or at the last
     * character, a blank team id or an unparsable key is logged and skipped. Team ids are not
     * checked against existing teams.
     */
    private void loadFinaleBedBindings(List<String> encodedBindings) {
        if (encodedBindings == null) return;
        for (String encoded : encodedBindings) {
            if (encoded == null) continue;
            int separator = encoded.indexOf('|');
            if (separator <= 0 || separator >= encoded.length() - 1) {
                plugin.getLogger().warning("Ungueltige Finale-Bett-Zuordnung in state.yml: " + encoded);
                continue;
            }
            String teamId = encoded.substring(0, separator).trim();
            BlockKey key = BlockKey.parse(encoded.substring(separator + 1).trim());
            if (teamId.isBlank() || key == null) {
                plugin.getLogger().warning("Ungueltige Finale-Bett-Zuordnung in state.yml: " + encoded);
                continue;
            }
            finaleBedBlocksByTeam.computeIfAbsent(teamId, ignored -> new HashSet<>()).add(key);
            finaleBedOwnerByBlock.put(key, teamId);
        }
    }

    /**
     * Produces one "teamId|key" line per bound block, sorted without regard to case so the saved
     * file is stable.
     */
    private List<String> serializeFinaleBedBindings() {
        List<String> encoded = new ArrayList<>();
        for (Map.Entry<String, Set<BlockKey>> entry : finaleBedBlocksByTeam.entrySet()) {
            for (BlockKey key : entry.getValue()) {
                encoded.add(entry.getKey() + "|" + key.serialize());
            }
        }
        encoded.sort(String.CASE_INSENSITIVE_ORDER);
        return encoded;
    }

    /**
     * Scans a 29 x 29 x 13 box (10,933 blocks) around the spawn's block coordinates and skips beds
     * another team already claimed. The distance is measured from the block's corner location to
     * the spawn; because the comparison is strict, the first bed found wins a tie.
     */
    private Block findNearestBed(Location spawn, Set<BlockKey> alreadyUsed) {
        World world = spawn.getWorld();
        Block best = null;
        double bestDistance = Double.MAX_VALUE;
        int radius = 14;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -6; dy <= 6; dy++) {
                    Block block = world.getBlockAt(spawn.getBlockX() + dx, spawn.getBlockY() + dy, spawn.getBlockZ() + dz);
                    if (!isBed(block.getType())) continue;
                    if (alreadyUsed.contains(BlockKey.of(block))) continue;
                    double distance = block.getLocation().distanceSquared(spawn);
                    if (distance < bestDistance) {
                        best = block;
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Looks at a plus shape of five cells on the source's Y level. Returns an empty set for null
     * or for a block that is not a bed.
     */
    private Set<BlockKey> connectedBedParts(Block source) {
        Set<BlockKey> result = new HashSet<>();
        if (source == null || !isBed(source.getType())) return result;
        Material type = source.getType();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (Math.abs(dx) + Math.abs(dz) > 1) continue;
                Block candidate = source.getWorld().getBlockAt(source.getX() + dx, source.getY(), source.getZ() + dz);
                if (candidate.getType() == type) result.add(BlockKey.of(candidate));
            }
        }
        return result;
    }

    /**
     * The bed counts as alive while at least one bound block is still a bed of any colour. If the
     * world is not loaded, the block can't be resolved and the bed is treated as gone.
     */
    private boolean isFinaleBedAlive(ClashTeam team) {
        if (team == null) return false;
        Set<BlockKey> keys = finaleBedBlocksByTeam.get(team.getId());
        if (keys == null || keys.isEmpty()) return false;
        for (BlockKey key : keys) {
            Block block = key.resolve();
            if (block != null && isBed(block.getType())) return true;
        }
        return false;
    }

    /**
     * Matches every material whose enum name ends in "_BED", so every bed colour counts.
     */
    private static boolean isBed(Material material) {
        return material != null && material.name().endsWith("_BED");
    }

    /**
     * Debounce: the first change schedules a save 40 ticks later. Later changes in that window
     * only update the set and are written by the same save.
     */
    private void schedulePlacedBlockSave() {
        if (placedBlockSaveTask != null) return;
        placedBlockSaveTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            placedBlockSaveTask = null;
            save();
        }, 40L);
    }

    /**
     * World UUID plus block coordinates. Record equality makes it usable as a map key and a set
     * element.
     */
    private record BlockKey(UUID worldId, int x, int y, int z) {
        static BlockKey of(Block block) {
            return new BlockKey(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
        }
        String serialize() {
            return worldId + "," + x + "," + y + "," + z;
        }
        /**
         * With a split limit of 4, extra commas stay in the last part, which then fails to parse
         * as an integer. NumberFormatException extends IllegalArgumentException, so one catch
         * covers both bad UUIDs and bad numbers.
         */
        static BlockKey parse(String raw) {
            if (raw == null) return null;
            String[] parts = raw.split(",", 4);
            if (parts.length != 4) return null;
            try {
                return new BlockKey(UUID.fromString(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
            } catch (IllegalArgumentException exception) {
                return null;
            }
        }
        /**
         * Returns null when the world is not loaded.
         */
        Block resolve() {
            World world = Bukkit.getWorld(worldId);
            return world == null ? null : world.getBlockAt(x, y, z);
        }
    }

    /**
     * Accepts either a bare UUID or "uuid | name". It keeps the text before the first '|', trims
     * it, and returns null if that text doesn't parse.
     */
    private UUID parseAnnotatedUuid(String raw) {
        if (raw == null) return null;
        String value = raw;
        int separator = value.indexOf('|');
        if (separator >= 0) {
            value = value.substring(0, separator);
        }
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The name is looked up from the offline player, then from the team manager's registered
     * player, and falls back to "unbekannt". It only makes the file readable and is ignored on
     * load.
     */
    private String formatAnnotatedUuid(UUID uuid) {
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        String name = offline.getName();
        if (name == null && plugin.getTeamManager().getRegisteredPlayer(uuid) != null) {
            name = plugin.getTeamManager().getRegisteredPlayer(uuid).getName();
        }
        if (name == null || name.isBlank()) {
            name = "unbekannt";
        }
        return uuid + " | " + name;
    }

    /**
     * Adds the player to eliminated without checking the phase, then saves and switches them to
     * spectator. The winner check runs 20 ticks later, after the death or state change has
     * settled.
     */
    public void eliminate(Player player, String reason) {
        if (player == null) return;
        eliminated.add(player.getUniqueId());
        save();
        player.setGameMode(GameMode.SPECTATOR);
        Bukkit.broadcast(Component.text("Craft CUBE Clash: " + player.getName() + " ist ausgeschieden. Grund: " + reason));
        Bukkit.getScheduler().runTaskLater(plugin, this::checkWinner, 20L);
    }

    /**
     * Applies only to teamed players who are not yet eliminated, during FINALE and before a winner
     * exists. Unlike absence at the start, leaving mid-finale also bans the player. The winner
     * check follows after 2 ticks.
     */
    public void eliminateForFinaleDisconnect(Player player) {
        if (player == null) return;
        if (plugin.getPhaseManager().getCurrentPhase() != EventPhase.FINALE) return;
        if (winnerAnnounced) return;
        if (plugin.getTeamManager().getTeamOf(player.getUniqueId()) == null) return;
        if (eliminated.contains(player.getUniqueId())) return;

        int banHours = getFinaleDisconnectBanHours();
        eliminated.add(player.getUniqueId());
        plugin.getBanManager().addBan(player.getUniqueId(), player.getName(), Duration.ofHours(banHours), "Finale vorzeitig verlassen");
        save();

        Bukkit.broadcast(Component.text("Craft CUBE Clash: " + player.getName() + " hat das Finale verlassen und ist ausgeschieden."));
        plugin.getLogger().warning("Finale-Ausschluss: " + player.getName() + " hat den Server waehrend des Finales verlassen und wurde fuer " + banHours + " Stunden ausgeschlossen.");
        Bukkit.getScheduler().runTaskLater(plugin, this::checkWinner, 2L);
    }

    public boolean isEliminated(UUID uuid) {
        return eliminated.contains(uuid);
    }

    public boolean hasWinnerAnnounced() {
        return winnerAnnounced;
    }

    public boolean isFinalePrepared() {
        return finalePrepared;
    }

    /**
     * True whenever the phase is FINALE but preparation hasn't succeeded: no eligible player
     * online, a missing center, or the moment before the first tick.
     */
    public boolean isWaitingForParticipants() {
        return plugin.getPhaseManager().getCurrentPhase() == EventPhase.FINALE && !finalePrepared;
    }

    public String getWinnerName() {
        return winnerName == null ? "" : winnerName;
    }

    /**
     * Returns 0 when no winner is announced or no deadline is set, and never returns a negative
     * value.
     */
    public long getEventEndRemainingMillis() {
        if (!winnerAnnounced || eventEndAtMillis <= 0L) return 0L;
        return Math.max(0L, eventEndAtMillis - System.currentTimeMillis());
    }

    /**
     * The fraction of the end delay that is still left. Example: a delay of 30 s with 15,000 ms
     * left gives 0.5. The delay has a floor of 5 s, and the result is clamped to 0..1 in case the
     * config changed after the deadline was set.
     */
    public double getEventEndProgress() {
        int delaySeconds = Math.max(5, plugin.getConfig().getInt("finale.winner-end-delay-seconds", 30));
        double remaining = getEventEndRemainingMillis() / 1000.0D;
        double progress = remaining / delaySeconds;
        if (progress < 0D) return 0D;
        if (progress > 1D) return 1D;
        return progress;
    }

    public int getInitialAliveTeamCount() {
        return Math.max(0, initialAliveTeams);
    }

    /**
     * Counts distinct team ids among members who are neither eliminated nor banned, whether online
     * or offline.
     */
    public int getAliveTeamCount() {
        return getAliveGroups().size();
    }

    /**
     * Example: 4 teams at the start and 3 alive gives 0.75. Returns 0 while no base count exists.
     */
    public double getFinaleProgress() {
        int initial = getInitialAliveTeamCount();
        int alive = Math.max(0, getAliveTeamCount());
        if (initial <= 0) return 0D;
        double progress = (double) alive / initial;
        if (progress < 0D) return 0D;
        if (progress > 1D) return 1D;
        return progress;
    }

    /**
     * No winner is announced while no participant is alive or while none of the alive participants
     * is online. Solo mode needs exactly one alive participant. Team mode needs exactly one alive
     * team, and its alive members, offline ones included, all go into the snapshot. Example: team
     * A has two alive members, one of them online, and every other team is eliminated, so A wins
     * with both UUIDs.
     */
    public void checkWinner() {
        if (winnerAnnounced) return;
        if (plugin.getPhaseManager().getCurrentPhase() != EventPhase.FINALE) {
            return;
        }

        boolean teamWin = plugin.getConfig().getBoolean("finale.team-win", true);
        Set<UUID> aliveParticipants = getAliveParticipantUuids();

        if (aliveParticipants.isEmpty()) {
            return;
        }

        // Ohne einen online verbliebenen Teilnehmer wird kein Sieg erkannt.
        if (!hasOnlineAliveParticipant(aliveParticipants)) {
            return;
        }

        if (!teamWin) {
            if (aliveParticipants.size() == 1) {
                UUID winnerUuid = aliveParticipants.iterator().next();
                OfflinePlayer winner = Bukkit.getOfflinePlayer(winnerUuid);
                String winnerDisplay = winner.getName() == null ? winnerUuid.toString().substring(0, 8) : winner.getName();
                announceWinner(winnerDisplay, List.of(winnerUuid));
            }
            return;
        }

        Set<String> aliveTeams = getAliveGroups(aliveParticipants);
        if (aliveTeams.size() == 1) {
            String winnerTeamId = aliveTeams.iterator().next();
            ClashTeam team = plugin.getTeamManager().getTeam(winnerTeamId);
            Set<UUID> exactWinners = new LinkedHashSet<>();
            for (UUID uuid : aliveParticipants) {
                ClashTeam playerTeam = plugin.getTeamManager().getTeamOf(uuid);
                if (playerTeam != null && playerTeam.getId().equalsIgnoreCase(winnerTeamId)) {
                    exactWinners.add(uuid);
                }
            }
            String display = team == null ? winnerTeamId : team.getDisplayName();
            announceWinner(display, exactWinners);
        }
    }

    /**
     * Sets the flag before anything else, so concurrent winner checks return early. The deadline
     * is saved before the broadcast, so a restart during the delay can resume the end. Old
     * animations are cancelled before new ones start, so a reopened finale never plays two sets.
     */
    private void announceWinner(String rawWinnerName, Collection<UUID> exactWinners) {
        winnerAnnounced = true;
        winnerName = cleanupDisplayName(rawWinnerName);
        winnerPlayers.clear();
        if (exactWinners != null) {
            for (UUID winner : exactWinners) {
                if (winner != null) winnerPlayers.add(winner);
            }
        }
        if (winnerPlayers.isEmpty()) {
            // Ohne exakten Gewinner-Snapshot wird beim Eventabschluss niemand gebannt.
            plugin.getLogger().warning("Gewinner wurde erkannt, aber es konnte kein exakter Gewinner-Snapshot erzeugt werden. Der Eventabschluss wird aus Sicherheitsgruenden keinen Spieler als Sieger bannen/kicken.");
        }
        if (plugin.getEventRuleListener() != null) {
            plugin.getEventRuleListener().protectWinnersNow();
        }

        // The delay has a floor of 5 s: a configured value of 3 gives a deadline 5,000 ms from
        // now.
        int delaySeconds = Math.max(5, plugin.getConfig().getInt("finale.winner-end-delay-seconds", 30));
        eventEndAtMillis = System.currentTimeMillis() + delaySeconds * 1000L;
        save();

        Bukkit.broadcast(Component.text("Craft CUBE Clash: Gewinner ist " + winnerName + "!"));

        cancelWinnerAnimationTasks();
        playWinnerAnimation(winnerName, delaySeconds);
        scheduleEventEndBan(delaySeconds);
    }

    /**
     * Winners get a different title and sound from everyone else. Titles use 10/90/30 ticks for
     * fade-in, stay and fade-out.
     */
    private void playWinnerAnimation(String winner, int delaySeconds) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            boolean isWinner = winnerPlayers.contains(player.getUniqueId());
            player.sendTitle(
                    isWinner ? ChatColor.GREEN + "GEWONNEN!" : ChatColor.GOLD + "EVENT BEENDET",
                    isWinner
                            ? ChatColor.GOLD + "Du hast Craft CUBE Clash gewonnen"
                            : ChatColor.YELLOW + "Gewinner: " + ChatColor.GREEN + winner,
                    10, 90, 30);
            player.playSound(player.getLocation(), isWinner ? Sound.UI_TOAST_CHALLENGE_COMPLETE : Sound.ENTITY_FIREWORK_ROCKET_TWINKLE, 1.0f, 1.0f);
        }

        Location center = getFinalCenter();
        // 18 bursts, 8 ticks apart, cover ticks 0 to 136. Each burst looks up the online winners
        // when it runs and falls back to a firework at the finale center if none are online.
        for (int i = 0; i < 18; i++) {
            int delay = i * 8;
            scheduleWinnerAnimationTask(() -> {
                List<Player> currentWinners = getOnlineWinnerPlayers();
                if (!currentWinners.isEmpty()) {
                    for (Player player : currentWinners) {
                        Location location = player.getLocation().clone().add(0, 1.0, 0);
                        spawnFirework(location);
                        if (location.getWorld() != null) {
                            location.getWorld().strikeLightningEffect(location);
                        }
                        player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.0f, 1.0f);
                    }
                } else if (center != null) {
                    spawnFirework(center.clone().add(0, 1.0, 0));
                }
            }, delay);
        }

        // The "ends in 10 seconds" title is scheduled at delay minus 10 seconds. Example: a 30 s
        // delay shows it after 20 s, which is 400 ticks.
        int titleAt = Math.max(1, delaySeconds - 10);
        scheduleWinnerAnimationTask(() -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.sendTitle(ChatColor.YELLOW + "Event endet", ChatColor.RED + "in 10 Sekunden", 0, 50, 10);
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.2f);
            }
        }, 20L * titleAt);
    }

    /**
     * The one-element array lets the lambda reach its own task, which is only known after
     * runTaskLater returns; the scheduler never runs it in the same call. The task removes itself
     * from the set first, then does nothing if the winner was revoked or the phase changed.
     */
    private void scheduleWinnerAnimationTask(Runnable action, long delayTicks) {
        BukkitTask[] holder = new BukkitTask[1];
        holder[0] = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            BukkitTask ownTask = holder[0];
            if (ownTask != null) {
                winnerAnimationTasks.remove(ownTask);
            }
            if (!winnerAnnounced || plugin.getPhaseManager().getCurrentPhase() != EventPhase.FINALE) {
                return;
            }
            action.run();
        }, Math.max(0L, delayTicks));
        winnerAnimationTasks.add(holder[0]);
    }

    /**
     * Iterates over a copy, then clears the set, so entries that were already removed or finished
     * can't cause problems.
     */
    private void cancelWinnerAnimationTasks() {
        for (BukkitTask animationTask : new ArrayList<>(winnerAnimationTasks)) {
            if (animationTask != null) animationTask.cancel();
        }
        winnerAnimationTasks.clear();
    }

    /**
     * A pending debounced save is cancelled without running, because the save at the end writes
     * the cleared state anyway. Bed bindings are wiped and the initialized flag is reset, so the
     * next preparation discovers beds again.
     */
    public void resetFinaleState() {
        if (placedBlockSaveTask != null) {
            placedBlockSaveTask.cancel();
            placedBlockSaveTask = null;
        }
        if (eventEndTask != null) {
            eventEndTask.cancel();
            eventEndTask = null;
        }
        cancelWinnerAnimationTasks();

        eliminated.clear();
        winnerPlayers.clear();
        voidRescueCooldownUntil.clear();
        finaleBedBlocksByTeam.clear();
        finaleBedOwnerByBlock.clear();
        finalePlacedBlocks.clear();
        finalePrepared = false;
        winnerAnnounced = false;
        winnerName = "";
        eventEndAtMillis = 0L;
        initialAliveTeams = 0;
        waitingForParticipantsNoticeSent = false;
        finaleBedBindingsInitialized = false;
        save();
    }

    /**
     * Converts seconds to milliseconds with a floor of one second.
     */
    private void scheduleEventEndBan(int delaySeconds) {
        scheduleEventEndBanAfterMillis(Math.max(1L, delaySeconds) * 1000L);
    }

    /**
     * Rounds milliseconds up to 50 ms ticks with a floor of 1: 30,000 ms gives 600 ticks, 51 ms
     * gives 2 and 1 ms gives 1. The ban length is read now, when the task is scheduled, not when
     * it runs.
     */
    private void scheduleEventEndBanAfterMillis(long delayMillis) {
        int hours = Math.max(1, plugin.getConfig().getInt("finale.event-ended-ban-hours", 24));
        if (eventEndTask != null) {
            eventEndTask.cancel();
            eventEndTask = null;
        }
        long delayTicks = Math.max(1L, (Math.max(1L, delayMillis) + 49L) / 50L);
        eventEndTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            eventEndTask = null;
            // Does nothing if a revive reopened the finale or the phase moved on before the task
            // fired.
            if (!winnerAnnounced || plugin.getPhaseManager().getCurrentPhase() != EventPhase.FINALE) return;
            // Bans every snapshot winner, offline ones included, and kicks those who are online
            // with a message parsed from '&' colour codes. finishEvent runs only after all winners
            // are handled.
            for (UUID uuid : new LinkedHashSet<>(winnerPlayers)) {
                OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
                String name = offline.getName() == null ? uuid.toString().substring(0, 8) : offline.getName();
                plugin.getBanManager().addBan(uuid, name, Duration.ofHours(hours), "Event beendet - Sieg");
                Player online = Bukkit.getPlayer(uuid);
                if (online != null && online.isOnline()) {
                    online.kick(LegacyComponentSerializer.legacyAmpersand().deserialize("&6&lCraft CUBE Clash\n&aHerzlichen Glueckwunsch!\n&7Du hast das Event gewonnen.\n\n&eGrund: &fEvent beendet - Sieg"));
                }
            }
            plugin.getPhaseManager().finishEvent();
        }, delayTicks);
    }

    /**
     * Only the end task is rescheduled; the winner animations are not replayed after a restart.
     */
    private void resumePersistedFinaleState() {
        if (plugin.getPhaseManager().getCurrentPhase() != EventPhase.FINALE) {
            return;
        }
        if (finalePrepared && !finaleBedBindingsInitialized) {
            discoverFinaleBeds();
            save();
        }
        if (winnerAnnounced && eventEndAtMillis > 0L) {
            ensureWinnerSnapshotForLegacyState();
            // A deadline that passed while the server was down leaves 1 ms, so the end runs on the
            // next tick.
            long remaining = Math.max(1L, eventEndAtMillis - System.currentTimeMillis());
            scheduleEventEndBanAfterMillis(remaining);
            plugin.getLogger().info("Finale-Abschluss nach Serverneustart fortgesetzt. Verbleibend: " + Math.max(1L, remaining / 1000L) + " Sekunden.");
        }
    }

    /**
     * Fallback chain: disconnect-ban-hours, then absence-ban-hours, then event-ended-ban-hours,
     * then 24. The result has a floor of 1 hour, so a configured 0 still bans for 1 hour.
     */
    private int getFinaleDisconnectBanHours() {
        return Math.max(1, plugin.getConfig().getInt("finale.disconnect-ban-hours",
                plugin.getConfig().getInt("finale.absence-ban-hours",
                        plugin.getConfig().getInt("finale.event-ended-ban-hours", 24))));
    }

    /**
     * Spawns a firework with one large ball effect and power 1. Locations without a world are
     * ignored.
     */
    private void spawnFirework(Location location) {
        if (location == null || location.getWorld() == null) return;
        Firework firework = location.getWorld().spawn(location, Firework.class);
        FireworkMeta meta = firework.getFireworkMeta();
        meta.addEffect(FireworkEffect.builder()
                .with(FireworkEffect.Type.BALL_LARGE)
                .withColor(Color.LIME, Color.YELLOW, Color.AQUA)
                .withFade(Color.WHITE)
                .trail(true)
                .flicker(true)
                .build());
        meta.setPower(1);
        firework.setFireworkMeta(meta);
    }

    /**
     * Outside FINALE only the in-memory prepared flag is cleared, so the next time the phase
     * becomes FINALE, preparation runs again. Inside FINALE every second tries preparation if
     * needed and then checks for a winner.
     */
    private void tick() {
        if (plugin.getPhaseManager().getCurrentPhase() != EventPhase.FINALE) {
            finalePrepared = false;
            return;
        }
        if (!finalePrepared) {
            prepareFinale();
        }
        checkWinner();
    }

    /**
     * Every team member who is neither eliminated nor banned, online or offline. The order follows
     * teams, then members.
     */
    private Set<UUID> getAliveParticipantUuids() {
        Set<UUID> alive = new LinkedHashSet<>();
        for (ClashTeam team : plugin.getTeamManager().getTeams()) {
            for (UUID uuid : team.getMembers()) {
                if (eliminated.contains(uuid) || plugin.getBanManager().isBanned(uuid)) continue;
                alive.add(uuid);
            }
        }
        return alive;
    }

    private List<Player> getAlivePlayers() {
        List<Player> alivePlayers = new ArrayList<>();
        for (UUID uuid : getAliveParticipantUuids()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) alivePlayers.add(player);
        }
        return alivePlayers;
    }

    /**
     * True as soon as one of the given participants is online; null or empty input gives false.
     */
    private boolean hasOnlineAliveParticipant(Set<UUID> aliveParticipants) {
        if (aliveParticipants == null || aliveParticipants.isEmpty()) return false;
        for (UUID uuid : aliveParticipants) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) return true;
        }
        return false;
    }

    /**
     * Distinct ids of the teams the given participants belong to; participants without a team are
     * skipped.
     */
    private Set<String> getAliveGroups(Set<UUID> aliveParticipants) {
        Set<String> aliveTeams = new LinkedHashSet<>();
        if (aliveParticipants == null) return aliveTeams;
        for (UUID uuid : aliveParticipants) {
            ClashTeam team = plugin.getTeamManager().getTeamOf(uuid);
            if (team != null) aliveTeams.add(team.getId());
        }
        return aliveTeams;
    }

    private Set<String> getAliveGroups() {
        return getAliveGroups(getAliveParticipantUuids());
    }

    /**
     * Resolves the snapshot against the players currently online, in snapshot order.
     */
    private List<Player> getOnlineWinnerPlayers() {
        List<Player> players = new ArrayList<>();
        for (UUID uuid : winnerPlayers) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) players.add(player);
        }
        return players;
    }

    /**
     * Rebuilds a missing snapshot for a state that has a winner name but no stored winner list. It
     * saves only if someone matched; otherwise the snapshot stays empty and the end task bans
     * nobody.
     */
    private void ensureWinnerSnapshotForLegacyState() {
        if (!winnerAnnounced || !winnerPlayers.isEmpty()) return;
        for (UUID uuid : getAliveParticipantUuids()) {
            ClashTeam team = plugin.getTeamManager().getTeamOf(uuid);
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            String playerName = offline.getName();
            // Matching uses the cleaned team display name, or in solo mode the player name, the
            // same forms announceWinner stored in winnerName.
            if (team != null && cleanupDisplayName(team.getDisplayName()).equalsIgnoreCase(winnerName)) {
                winnerPlayers.add(uuid);
            } else if (!plugin.getConfig().getBoolean("finale.team-win", true)
                    && playerName != null && playerName.equalsIgnoreCase(winnerName)) {
                winnerPlayers.add(uuid);
            }
        }
        if (!winnerPlayers.isEmpty()) save();
    }

    /**
     * Returns the team's final spawn when it is non-null, otherwise the given center.
     */
    private Location getBestFinalSpawn(Player player, Location center) {
        ClashTeam team = plugin.getTeamManager().getTeamOf(player.getUniqueId());
        if (team != null && team.getFinalSpawn() != null) {
            return team.getFinalSpawn();
        }
        return center;
    }

    /**
     * Strips colour codes for display. Null or blank input becomes "Unbekannt". If stripping
     * leaves nothing, the input is returned with section signs replaced by '&'; for example,
     * "§a§l" becomes "&a&l".
     */
    private String cleanupDisplayName(String input) {
        if (input == null || input.isBlank()) return "Unbekannt";
        String stripped = ChatColor.stripColor(input);
        if (stripped == null || stripped.isBlank()) return input.replace('§', '&');
        return stripped;
    }
}
