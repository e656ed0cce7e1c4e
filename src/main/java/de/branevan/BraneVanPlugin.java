/*
 * Main plugin class that wires the event plugin together and routes its configuration into
 * world-bound storage. On enable it prepares that storage and writes the default files. It then
 * fills in config defaults and runs a chain of one-time config migrations, most of them gated by a
 * marker key. After that it builds the managers in dependency order, loads saved state, reconciles
 * the setup phase, and starts tasks, the /cc command and the listeners. The overridden config and
 * resource methods send reads and writes to WorldStorageManager once it is initialized, and mirror
 * saves and reloads into SettingsTomlManager. Other classes reach the shared managers through this
 * instance's getters.
 */
package de.branevan;

import de.branevan.ban.BanManager;
import de.branevan.combat.CombatManager;
import de.branevan.command.CubeClashCommand;
import de.branevan.cube.CubeInspectionManager;
import de.branevan.cube.CubeManager;
import de.branevan.finale.FinaleManager;
import de.branevan.glider.GliderManager;
import de.branevan.gui.AdminMenuManager;
import de.branevan.gui.CombatFinaleMenuManager;
import de.branevan.gui.GuiListener;
import de.branevan.input.ChatInputManager;
import de.branevan.island.MainIslandManager;
import de.branevan.lang.LanguageManager;
import de.branevan.listener.AdminItemListener;
import de.branevan.listener.BuildProtectionListener;
import de.branevan.listener.CommandVisibilityListener;
import de.branevan.listener.DamageListener;
import de.branevan.listener.EnderPearlSafetyListener;
import de.branevan.listener.EventRuleListener;
import de.branevan.listener.JoinListener;
import de.branevan.listener.LobbyFallLimiterListener;
import de.branevan.listener.MenuSafetyListener;
import de.branevan.listener.MobControlListener;
import de.branevan.listener.MoveListener;
import de.branevan.listener.PlayerLifeListener;
import de.branevan.listener.ProtectionMobListener;
import de.branevan.listener.ServerListPingListener;
import de.branevan.listener.TeamNavigatorListener;
import de.branevan.lobby.LobbyRecoveryManager;
import de.branevan.performance.EmergencyStabilityManager;
import de.branevan.phase.EventPhase;
import de.branevan.phase.PhaseManager;
import de.branevan.schematic.SchematicManager;
import de.branevan.setup.SetupGenerationManager;
import de.branevan.setup.SetupWizardManager;
import de.branevan.storage.SettingsTomlManager;
import de.branevan.storage.WorldStorageManager;
import de.branevan.tab.TabListManager;
import de.branevan.team.TeamGuidanceManager;
import de.branevan.team.TeamManager;
import de.branevan.team.TeamNameTagManager;
import de.branevan.world.WorldLifecycleManager;
import de.branevan.worldedit.WorldEditHook;

import java.io.File;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class BraneVanPlugin extends JavaPlugin {
    /**
     * Created and initialized first in onEnable. While it is null or not initialized, getConfig,
     * reloadConfig, saveConfig, saveDefaultConfig, saveResource and the folder getters fall back
     * to JavaPlugin's own data folder, and saveWorldResource throws.
     */
    private WorldStorageManager worldStorageManager;
    private LanguageManager languageManager;
    /**
     * saveConfig and reloadConfig call into this manager unless it reports that it is
     * synchronizing. onEnable, onDisable and the setup reconcile also call saveAll on it directly.
     */
    private SettingsTomlManager settingsTomlManager;
    /**
     * Both keys are created once in onEnable with this plugin as namespace, so every class that
     * fetches them through the getters uses the same instances.
     */
    private NamespacedKey adminItemKey;
    private NamespacedKey menuActionKey;

    private AdminMenuManager adminMenuManager;
    private CombatFinaleMenuManager combatFinaleMenuManager;
    private TeamManager teamManager;
    private SchematicManager schematicManager;
    private CubeManager cubeManager;
    private ChatInputManager chatInputManager;
    private WorldEditHook worldEditHook;
    private PhaseManager phaseManager;
    private GliderManager gliderManager;
    private LobbyRecoveryManager lobbyRecoveryManager;
    private BanManager banManager;
    private CombatManager combatManager;
    private FinaleManager finaleManager;
    /**
     * Kept in a field, unlike most listeners, because the same instance is registered for events,
     * shut down in onDisable and handed out by getEventRuleListener.
     */
    private EventRuleListener eventRuleListener;
    private TabListManager tabListManager;
    private SetupWizardManager setupWizardManager;
    private SetupGenerationManager setupGenerationManager;
    private CubeInspectionManager cubeInspectionManager;

    /**
     * These four managers are assigned in onEnable and are null-checked at most of their uses
     * here, in onEnable, onDisable and reloadPluginFiles.
     */
    private TeamGuidanceManager teamGuidanceManager;
    private TeamNameTagManager teamNameTagManager;
    private MainIslandManager mainIslandManager;
    private WorldLifecycleManager worldLifecycleManager;

    @Override
    public void onEnable() {
        getLogger().info("BraneVan 2.2.1: Finale-Bett-Zuordnungen bleiben ueber Reload/Restart stabil und die Gewinnerermittlung ist restart-sicher; alle 2.2-Funktionen bleiben aktiv; normale Cube-Raids und Pearl-Stationen bleiben moeglich");
        // Storage is initialized before any config or file call, so saveDefaultConfig, getConfig
        // and saveFileIfMissing below already resolve to the world-bound folder. saveWorldResource
        // would throw IllegalStateException otherwise.
        this.worldStorageManager = new WorldStorageManager(this);
        this.worldStorageManager.initialize();
        this.languageManager = new LanguageManager(this);
        // Read before saveDefaultConfig and the saveFileIfMissing calls write their files. It is
        // passed on to SetupWizardManager and reconcileSetupStateAfterStartup.
        boolean freshInstallation = this.worldStorageManager.isFreshStorage();
        this.adminItemKey = new NamespacedKey(this, "admin_item");
        this.menuActionKey = new NamespacedKey(this, "menu_action");

        // Goes through the override below to worldStorageManager.saveDefaultConfig, because
        // storage is initialized by this point.
        saveDefaultConfig();
        // From here on every saveConfig also calls settingsTomlManager.saveAll, unless it is
        // synchronizing. This includes the saves made by ensureConfigDefaults and by each
        // migration.
        this.settingsTomlManager = new SettingsTomlManager(this);
        this.settingsTomlManager.loadOrCreate();
        // Each of these only copies the bundled file when no file of that name exists in world
        // storage, so edited files are kept across restarts.
        saveFileIfMissing("teams.yml");
        saveFileIfMissing("state.yml");
        saveFileIfMissing("bans.yml");
        saveFileIfMissing("messages.yml");
        createSchematicsFolder();
        // Defaults are written before the migrations, so on a fresh install the migrations see
        // filled-in values. For example, v38 keeps a projection distance of 32.0 because it is
        // above 24.0, and v50 keeps a particle-step of 1.75 because it is not 2.5.
        ensureConfigDefaults();
        // The navigation migrations must run in this order. v40 overwrites the update ticks and
        // projection distance that v38 sets, and removes locator-vertical-offset.
        // ensureConfigDefaults writes that key back as 28.0 on the next start, because it is then
        // unset.
        applyNavigationMigrationV38();
        applyNavigationMigrationV40();
        // v41 and the later marker-gated migrations overwrite or remove their keys once, admin-set
        // values included, and then set their marker so later starts skip them.
        applyRuntimeSafetyMigrationV41();
        // This migration has no marker and runs on every start. Once the old key is gone, later
        // runs only clear two missing keys and save.
        applyFinaleAttendanceMigrationV46();
        applyBaseChunkDefaultMigrationV48();
        applyConfigStructureMigrationV49();
        applyTeleportAndIslandMigrationV50();
        applyProtectionMobSafetyMigrationV56();
        applyMobPreservationMigrationV57();
        // Saved once more after the migration chain, whether or not any migration did work.
        if (this.settingsTomlManager != null) this.settingsTomlManager.saveAll();

        // The hook is created before SchematicManager, which takes it as a constructor argument.
        // TeamManager is created before CubeManager for the same reason.
        this.worldEditHook = new WorldEditHook(this);
        this.teamManager = new TeamManager(this);
        // Teams are loaded from disk, then ensureDefaultTeams(1) runs. reloadPluginFiles repeats
        // this same pair.
        this.teamManager.loadTeams();
        this.teamManager.ensureDefaultTeams(1);
        this.schematicManager = new SchematicManager(this, worldEditHook);
        this.cubeManager = new CubeManager(this, teamManager, schematicManager);
        this.chatInputManager = new ChatInputManager(this);
        this.lobbyRecoveryManager = new LobbyRecoveryManager(this);
        this.phaseManager = new PhaseManager(this);
        this.gliderManager = new GliderManager(this);
        this.banManager = new BanManager(this);
        this.combatManager = new CombatManager(this);
        this.finaleManager = new FinaleManager(this);
        this.adminMenuManager = new AdminMenuManager(this);
        this.combatFinaleMenuManager = new CombatFinaleMenuManager(this);
        this.setupGenerationManager = new SetupGenerationManager(this);
        // The wizard receives the fresh-storage flag that was read before any default file was
        // written.
        this.setupWizardManager = new SetupWizardManager(this, freshInstallation);
        this.cubeInspectionManager = new CubeInspectionManager(this);
        this.teamGuidanceManager = new TeamGuidanceManager(this);
        this.teamNameTagManager = new TeamNameTagManager(this);
        this.mainIslandManager = new MainIslandManager(this);
        this.worldLifecycleManager = new WorldLifecycleManager(this);
        this.eventRuleListener = new EventRuleListener(this);
        this.tabListManager = new TabListManager(this);
        this.mainIslandManager.installBundledSchematic();
        // Bans and finale state are loaded before the world lifecycle check and the setup
        // reconcile. The reconcile may call finaleManager.resetFinaleState on this loaded state.
        this.banManager.load();
        this.finaleManager.load();
        if (this.worldLifecycleManager != null) this.worldLifecycleManager.checkAndResetIfNeeded();
        // Must run after PhaseManager, SetupWizardManager and FinaleManager exist. Otherwise the
        // method returns early or skips the finale reset.
        reconcileSetupStateAfterStartup(freshInstallation);
        // Background tasks start only after saved state has been loaded and reconciled.
        this.combatManager.startTask();
        this.finaleManager.startTask();
        // The command and the listeners are registered only once every manager they can reach
        // through this plugin exists.
        registerCommand();
        registerListeners();
        EmergencyStabilityManager.apply(this);
        this.phaseManager.startClockTask();
        this.tabListManager.start();
        if (this.teamNameTagManager != null) this.teamNameTagManager.start();
        if (this.teamGuidanceManager != null) this.teamGuidanceManager.startTask();
        // runTask defers the refresh to a later server tick, so it runs after onEnable has
        // returned.
        getServer().getScheduler().runTask(this, () -> {
            if (this.cubeManager != null) this.cubeManager.refreshChunkTickets();
        });
        // First run after 600 ticks, then every 600 ticks, which is 30 seconds each at the normal
        // 20 ticks per second. The lambda reads the field on every run.
        getServer().getScheduler().runTaskTimer(this, () -> {
            if (this.cubeManager != null) this.cubeManager.reinforceChunkTickets();
        }, 600L, 600L);

        // Only a log line. Enabling continues with or without WorldEdit.
        if (worldEditHook.isWorldEditInstalled()) {
            getLogger().info("WorldEdit wurde gefunden. Schematics k\u00f6nnen eingef\u00fcgt werden.");
        } else {
            getLogger().warning("WorldEdit fehlt. Plugin l\u00e4uft weiter, aber Schematic-Einf\u00fcgen ist deaktiviert.");
        }

        getLogger().info("Craft CUBE Clash wurde aktiviert.");
    }

    /**
     * Each step is null-checked, so this also works when fields were never assigned. Background
     * work is stopped first and state is saved afterwards. The finale is shut down before it is
     * saved, and bans, teams and TOML settings are written last.
     */
    @Override
    public void onDisable() {
        // Setup generation is stopped before cube chunk tickets are cleared.
        if (setupGenerationManager != null) setupGenerationManager.shutdown();
        if (cubeManager != null) cubeManager.clearChunkTickets();
        if (cubeInspectionManager != null) cubeInspectionManager.shutdown();
        if (gliderManager != null) gliderManager.shutdown();
        if (teamGuidanceManager != null) teamGuidanceManager.shutdown();
        if (teamNameTagManager != null) teamNameTagManager.shutdown();
        if (eventRuleListener != null) eventRuleListener.shutdown();
        if (tabListManager != null) tabListManager.shutdown();
        if (phaseManager != null) phaseManager.shutdown();
        if (combatManager != null) combatManager.shutdown();
        if (finaleManager != null) {
            // Shutdown comes before save, so the saved finale state is the one left after its task
            // has stopped.
            finaleManager.shutdown();
            finaleManager.save();
        }
        if (lobbyRecoveryManager != null) lobbyRecoveryManager.clearAll();
        if (banManager != null) banManager.save();
        if (teamManager != null) teamManager.saveTeams();
        if (settingsTomlManager != null) settingsTomlManager.saveAll();
        getLogger().info("Craft CUBE Clash wurde deaktiviert.");
    }

    /**
     * Copies the old absence ban hours into disconnect-ban-hours only when the new key is absent.
     * Example: absence 12 and no disconnect value gives disconnect 12. If both are set, the
     * disconnect value wins. Both old keys are then removed.
     */
    private void applyFinaleAttendanceMigrationV46() {
        // contains(path, true) ignores default-section values, so only keys present in the stored
        // config count here.
        if (getConfig().contains("finale.absence-ban-hours", true))
            if (!getConfig().contains("finale.disconnect-ban-hours", true))
                getConfig().set("finale.disconnect-ban-hours", getConfig().getInt("finale.absence-ban-hours", 24));
        getConfig().set("finale.require-online-at-start", null);
        getConfig().set("finale.absence-ban-hours", null);
        this.saveConfig();
    }


    /**
     * Turns keep-base-chunks-loaded on once, even if it was false before. After that the marker
     * stops it from overriding a later choice.
     */
    private void applyBaseChunkDefaultMigrationV48() {
        final String marker = "migrations.base-chunks-default-v48";
        if (getConfig().getBoolean(marker, false)) return;
        getConfig().set("cubes.keep-base-chunks-loaded", true);
        getConfig().set(marker, true);
        saveConfig();
        getLogger().info("Basen dauerhaft laden wurde als neuer Standard aktiviert. Die Einstellung kann in Grundeinrichtung 6/9 bewusst wieder ausgeschaltet werden.");
    }

    /**
     * Rebuilds the world-reset and tab-list sections so they hold only the listed keys. The
     * interval has a floor of 60: 20 becomes 60, and a missing value becomes 100. Padding is
     * clamped to 3 to 8: 12 becomes 8, 1 becomes 3, and a missing value becomes 5.
     */
    private void applyConfigStructureMigrationV49() {
        final String marker = "migrations.config-structure-v49";
        if (getConfig().getBoolean(marker, false)) return;
        boolean autoWorldReset = getConfig().getBoolean("world-reset.auto-detect", true);
        long tabInterval = Math.max(60L, getConfig().getLong("tab-list.update-interval-ticks", 100L));
        int tabPadding = Math.max(3, Math.min(8, getConfig().getInt("tab-list.top-padding-lines", 5)));
        // The values above are read before the sections are cleared, because setting a section to
        // null drops every key under it.
        getConfig().set("world-reset", null);
        getConfig().set("world-reset.auto-detect", autoWorldReset);
        getConfig().set("tab-list", null);
        getConfig().set("tab-list.update-interval-ticks", tabInterval);
        getConfig().set("tab-list.top-padding-lines", tabPadding);
        getConfig().set(marker, true);
        saveConfig();
        getLogger().info("Fehlplatzierte Altoptionen in config.yml wurden bereinigt; world-reset und tab-list enthalten wieder nur ihre eigenen Werte.");
    }


    /**
     * Removes retired keys once and raises the team-guidance particle settings. Each particle
     * setting has its own condition for being changed.
     */
    private void applyTeleportAndIslandMigrationV50() {
        final String marker = "migrations.teleport-island-beam-v50";
        if (getConfig().getBoolean(marker, false)) return;
        getConfig().set("worldedit.team-cubes-ignore-air", null);
        getConfig().set("anti-exploit.prevent-ender-pearl-wall-clipping", null);
        getConfig().set("main-island.protection.enabled", null);
        getConfig().set("main-island.protection.protection-phase", null);
        getConfig().set("main-island.protection.main-phase", null);
        // Changed only when the stored step equals the old 2.5 within 0.0001, which covers
        // floating-point noise. A custom 2.0 or 3.0 is kept.
        if (Math.abs(getConfig().getDouble("team-guidance.particle-step", 2.5D) - 2.5D) < 0.0001D)
            getConfig().set("team-guidance.particle-step", 1.75D);
        // Unlike the step check, this also raises custom values below the old default. Example:
        // 1.0 becomes 1.7, while 2.0 is kept. A fresh install already has 1.7 from
        // ensureConfigDefaults and is not touched.
        if (getConfig().getDouble("team-guidance.particle-size", 1.35D) <= 1.35D)
            getConfig().set("team-guidance.particle-size", 1.7D);
        // Raised to 160 when it is 96 or lower, so 64 becomes 160 and 200 is kept. A fresh install
        // already holds 160.
        if (getConfig().getInt("team-guidance.particle-max-points", 96) <= 96)
            getConfig().set("team-guidance.particle-max-points", 160);
        // These two are only filled when unset. Fresh installs already have them from
        // ensureConfigDefaults.
        if (!getConfig().isSet("team-guidance.particle-count-per-point"))
            getConfig().set("team-guidance.particle-count-per-point", 2);
        if (!getConfig().isSet("main-island.protection.vertical-buffer"))
            getConfig().set("main-island.protection.vertical-buffer", 2);
        getConfig().set(marker, true);
        saveConfig();
        getLogger().info("v50-Migration: Die alte Team-Cube-Luftoption wurde entfernt, Teleport-Exploitschutz ist fest aktiv, Teamstrahlen wurden sichtbarer und der obere Hauptinselbereich ist bis zum Finale fest gesperrt.");
    }


    /**
     * Removes one retired mob-control key once, then sets the marker.
     */
    private void applyProtectionMobSafetyMigrationV56() {
        final String marker = "migrations.protection-mob-safety-v56";
        if (getConfig().getBoolean(marker, false)) return;
        getConfig().set("mob-control.disable-targeting-in-protection", null);
        getConfig().set(marker, true);
        saveConfig();
        getLogger().info("v56-Migration: Neue ungewollte Hostile-Spawns und Targeting sind im Startschutz fest blockiert; die alte optionale Protection-Targeting-Einstellung wurde entfernt.");
    }

    /**
     * Removes one retired mob-control key once, then sets the marker.
     */
    private void applyMobPreservationMigrationV57() {
        final String marker = "migrations.mob-preservation-v57";
        if (getConfig().getBoolean(marker, false)) return;
        getConfig().set("mob-control.remove-existing-hostile", null);
        getConfig().set(marker, true);
        saveConfig();
        getLogger().info("v57-Migration: Vorhandene, Schematic-/Plugin- und Spawner-Mobs werden nicht mehr entfernt bzw. pauschal blockiert.");
    }

    /**
     * Resets to SETUP only on fresh storage, or when setup is incomplete while the phase is not
     * SETUP. Examples: existing storage with setup done, or with setup incomplete and phase SETUP,
     * returns with no change. Incomplete setup with any other phase resets and logs a warning.
     * Fresh storage with setup complete or phase SETUP resets and logs info.
     */
    private void reconcileSetupStateAfterStartup(boolean freshStorage) {
        if (phaseManager == null || setupWizardManager == null) return;
        boolean setupIncomplete = !setupWizardManager.isCompleted();
        boolean inconsistentPhase = setupIncomplete && phaseManager.getCurrentPhase() != EventPhase.SETUP;
        if (!freshStorage && !inconsistentPhase) return;
        // Reaching this line means one of the two conditions holds, so true is passed and the
        // event schedule is cleared in both cases.
        boolean clearEventSchedule = freshStorage || inconsistentPhase;
        phaseManager.resetForSetup(clearEventSchedule);
        // The finale state is reset together with the phase, and the settings are saved.
        if (finaleManager != null) finaleManager.resetFinaleState();
        if (settingsTomlManager != null) settingsTomlManager.saveAll();
        // When both conditions hold, the warning is logged instead of the fresh-world info.
        if (inconsistentPhase)
            getLogger().warning("Unvollstaendige Einrichtung mit aktiver Eventphase erkannt. Phase, Finale-Zustand und alte Eventzeiten wurden zur Sicherheit auf SETUP zurueckgesetzt.");
        else if (freshStorage)
            getLogger().info("Frische Welt erkannt: Eventphase und einmalige Zeitplanung wurden fuer die neue Einrichtung geleert.");
    }

    /**
     * getCommand returns null when cc is not declared in plugin.yml. In that case a severe log is
     * written and no executor is set, while the rest of enabling continues.
     */
    private void registerCommand() {
        PluginCommand command = getCommand("cc");
        if (command == null) {
            getLogger().severe("Der Befehl /cc wurde nicht in plugin.yml gefunden.");
            return;
        }

        // One instance serves as both executor and tab completer.
        CubeClashCommand executor = new CubeClashCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    /**
     * Managers that act as listeners are registered as the same instances held in fields, so event
     * handling and getter users share their state. The rest are new listener objects created here.
     */
    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new JoinListener(this), this);
        getServer().getPluginManager().registerEvents(new AdminItemListener(this), this);
        getServer().getPluginManager().registerEvents(new GuiListener(this), this);
        getServer().getPluginManager().registerEvents(new MoveListener(this), this);
        getServer().getPluginManager().registerEvents(gliderManager, this);
        getServer().getPluginManager().registerEvents(new DamageListener(this), this);
        getServer().getPluginManager().registerEvents(eventRuleListener, this);
        getServer().getPluginManager().registerEvents(new BuildProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(new EnderPearlSafetyListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerLifeListener(this), this);
        getServer().getPluginManager().registerEvents(new MobControlListener(this), this);
        getServer().getPluginManager().registerEvents(new LobbyFallLimiterListener(this), this);
        getServer().getPluginManager().registerEvents(new CommandVisibilityListener(this), this);
        getServer().getPluginManager().registerEvents(chatInputManager, this);
        getServer().getPluginManager().registerEvents(setupWizardManager, this);
        getServer().getPluginManager().registerEvents(setupGenerationManager, this);
        // Resumption is deferred to a later tick, after the generation manager has been registered
        // as a listener.
        getServer().getScheduler().runTask(this, setupGenerationManager::resumeIfNeeded);
        getServer().getPluginManager().registerEvents(new MenuSafetyListener(), this);
        getServer().getPluginManager().registerEvents(new TeamNavigatorListener(this), this);
        getServer().getPluginManager().registerEvents(teamGuidanceManager, this);
        getServer().getPluginManager().registerEvents(new ProtectionMobListener(this), this);
        // Only this registration is null-checked. The other field-based listeners are passed as
        // they are.
        if (cubeInspectionManager != null) getServer().getPluginManager().registerEvents(cubeInspectionManager, this);
        getServer().getPluginManager().registerEvents(new ServerListPingListener(this), this);
    }

    /**
     * The existence check uses the world-storage path, but saveWorldResource has no fallback and
     * throws if storage is not initialized. So this relies on the earlier initialize call.
     */
    private void saveFileIfMissing(String fileName) {
        File file = getWorldStorageFile(fileName);
        if (!file.exists()) saveWorldResource(fileName, false);
    }

    private void createSchematicsFolder() {
        // A failed mkdirs only logs a warning. Schematic operations that need the folder are left
        // to handle its absence.
        File folder = new File(getWorldDataFolder(), "schematics");
        if (!folder.exists() && !folder.mkdirs()) getLogger().warning("Der weltgebundene Schematic-Ordner konnte nicht erstellt werden.");
    }

    /**
     * Each setDefault writes only paths with no stored value, so admin edits survive. One
     * saveConfig at the end persists the whole batch. Literal suffixes such as L and D decide
     * whether a value is stored as an integer, long or double.
     */
    private void ensureConfigDefaults() {
        setDefault("combat.tag-seconds", 30);
        setDefault("combat.logout-ban-hours", 24);
        setDefault("combat.logout-drops-inventory", true);
        setDefault("death-ban.main-death-hours", 24);
        setDefault("death-ban.player-kill-hours", 24);
        setDefault("death-ban.environment-death-hours", 12);
        setDefault("death-ban.final-death-hours", 9999);
        setDefault("finale.worldborder-size", 1000);
        setDefault("finale.team-win", true);
        setDefault("finale.final-death-permanent", false);
        setDefault("finale.center", "");
        setDefault("late-join.enabled", true);
        setDefault("late-join.limit-hours-after-protection", 3);
        setDefault("admin-menu.item-enabled", false);
        setDefault("admin-menu.give-item-on-join", false);
        setDefault("server-access.kick-before-lobby", true);
        setDefault("server-access.not-in-player-pool-message", "&cDu bist nicht als Teilnehmer fuer dieses Craft CUBE Clash Event eingetragen.");
        setDefault("setup.auto-open-admin-menu", true);
        setDefault("mob-control.disable-hostile-in-setup", true);
        setDefault("mob-control.disable-hostile-in-lobby", true);
        setDefault("lobby-fall-limit.enabled", true);
        setDefault("lobby-fall-limit.max-falls", 3);
        setDefault("lobby-fall-limit.cooldown-seconds", 3);
        setDefault("lobby.recovery-height", 96);
        setDefault("lobby.recovery-clearance-above-island", 8);
        setDefault("finale.event-ended-ban-hours", 24);
        setDefault("finale.winner-end-delay-seconds", 30);
        setDefault("worldborder.default-size", 59999968.0D);
        setDefault("cubes.radius", 1000);
        setDefault("cubes.keep-base-chunks-loaded", true);
        setDefault("cubes.max-force-loaded-chunks-per-team", 64);
        setDefault("cubes.minimum-land-ratio", 1.0D);
        setDefault("cubes.minimum-biome-ratio", 0.20D);
        setDefault("cubes.surface-sample-grid", 3);
        setDefault("cubes.search-attempts", 600);
        setDefault("cubes.biome-local-spread", 512);
        setDefault("cubes.require-solid-underground", false);
        setDefault("cubes.minimum-solid-ratio", 0.55D);
        setDefault("cubes.underground-depth", 40);
        setDefault("cubes.estimated-half-height", 22);
        setDefault("cubes.min-distance-between-cubes", 250);
        setDefault("cubes.async-search-max-candidates", 72);
        setDefault("cubes.async-search-spacing", 192);
        setDefault("cubes.biome-search-max-radius", 12000);
        setDefault("cubes.maximum-search-radius", 12000);
        setDefault("cubes.minimum-distance-safety-factor", 1.15D);
        setDefault("cubes.biome-search-retry-radius-step", 2000);
        setDefault("cubes.biome-search-retry-candidate-step", 24);
        setDefault("cubes.biome-search-retry-spread-step", 256);
        setDefault("cubes.biome-locate-horizontal-interval", 32);
        setDefault("cubes.biome-locate-vertical-interval", 64);
        setDefault("cubes.allow-regenerate-after-paste", false);
        setDefault("setup.generation.max-retries-per-job", 5);
        setDefault("setup.generation.paste-cooldown-seconds", 15);
        setDefault("setup.generation.retry-delay-seconds", 20);
        setDefault("setup.generation.unstable-delay-seconds", 8);
        setDefault("setup.generation.rollback-chunks-per-tick", 1);
        setDefault("setup.generation.rollback-delay-ticks", 2);
        setDefault("setup.generation.rollback-max-retries-per-chunk", 5);
        setDefault("setup.generation.post-success-min-recovery-seconds", 60);
        setDefault("setup.generation.post-success-max-recovery-seconds", 180);
        setDefault("setup.generation.post-success-stable-checks", 8);
        setDefault("setup.generation.post-success-cleanup-interval-seconds", 10);
        setDefault("setup.generation.post-success-max-heap-ratio", 0.88D);
        setDefault("setup.generation.post-success-request-gc", true);
        setDefault("setup.generation.post-success-restart-if-unstable", true);
        setDefault("setup.generation.post-success-restart-mode", "ALWAYS");
        setDefault("setup.generation.post-success-restart-delay-seconds", 15);
        setDefault("setup.generation.post-success-restart-execution", "AUTO");
        setDefault("setup.generation.auto-create-restart-script", true);
        setDefault("setup.generation.restart-script-wait-timeout-seconds", 300);
        setDefault("setup.generation.restart-script-offline-delay-seconds", 60);
        setDefault("setup.generation.restart-script-log-file", "logs/branevan-restart.log");
        setDefault("setup.generation.post-success-max-process-memory-mib", 7600L);
        setDefault("setup.generation.post-success-baseline-headroom-mib", 1024L);
        setDefault("setup.generation.post-success-gc-interval-seconds", 20L);
        setDefault("team-guidance.interval-ticks", 4);
        setDefault("team-nametags.enabled", true);
        setDefault("team-nametags.refresh-ticks", 40L);
        setDefault("team-guidance.navigator-enabled", false);
        setDefault("team-guidance.navigator-preferred-slot", 8);
        setDefault("team-guidance.actionbar-enabled", false);
        setDefault("team-guidance.actionbar-interval-ticks", 10);
        setDefault("worldedit.paste-entities", true);
        setDefault("main-island.enabled", true);
        setDefault("main-island.schematic", "ccc-bedwars-main-island.schem");
        setDefault("main-island.center", "");
        setDefault("main-island.default-y", 120.0D);
        setDefault("main-island.teleport-height", 8.0D);
        setDefault("main-island.auto-paste-on-lobby-start", false);
        setDefault("main-island.use-as-lobby-center", true);
        setDefault("main-island.team-base-exclusion-radius", 450.0D);
        setDefault("main-island.pasted", false);
        setDefault("main-island.pasted-world-uid", "");
        setDefault("main-island.protection.buffer", 3);
        setDefault("main-island.protection.vertical-buffer", 2);
        setDefault("world-reset.auto-detect", true);
        setDefault("team-guidance.locator-bar-enabled", true);
        setDefault("team-guidance.locator-update-ticks", 2L);
        setDefault("team-guidance.locator-visibility-refresh-ticks", 10);
        setDefault("team-guidance.locator-range", 256.0D);
        setDefault("team-guidance.locator-projection-distance", 32.0D);
        setDefault("team-guidance.locator-hidden-depth", 72.0D);
        setDefault("mob-control.disable-targeting-in-lobby", true);
        setDefault("team-guidance.arrow-smoothing", 0.55D);
        setDefault("team-guidance.display-beam-enabled", true);
        setDefault("team-guidance.beam-refresh-ticks", 10);
        setDefault("team-guidance.cleanup-real-beacon-migration", true);
        setDefault("team-guidance.locator-vertical-offset", 28.0D);
        setDefault("cubes.fair-travel-enabled", true);
        setDefault("cubes.fair-travel-base-tolerance", 500);
        setDefault("cubes.fair-travel-retry-tolerance-step", 200);
        setDefault("cubes.fair-travel-maximum-tolerance", 1100);
        setDefault("cubes.fair-travel-minimum-band-width", 250);
        setDefault("team-guidance.cleanup-old-beacon-blocks", true);
        setDefault("cubes.auto-paste-on-lobby-start", false);
        setDefault("cubes.auto-paste-done", false);
        setDefault("cubes.auto-build-preview-on-lobby-start", false);
        setDefault("cubes.inspect-radius", 80.0D);
        setDefault("cubes.inspect-teleport-height", 8.0D);
        setDefault("finale.prepare-on-phase-start", true);
        setDefault("finale.auto-assign-color-spawns", true);
        setDefault("finale.color-spawn-search-radius", 8);
        setDefault("finale.prefer-colored-carpet-spawns", true);
        setDefault("finale.spread-team-members-on-carpet", true);
        setDefault("finale.carpet-spread-max-points", 128);
        setDefault("finale.use-bundled-color-layout-for-custom", false);
        setDefault("team-guidance.enabled", true);
        setDefault("team-guidance.home-beacon-markers", false);
        setDefault("server-list.write-server-properties-fallback", true);
        setDefault("team-guidance.particle-column", true);
        // These particle values lie on the far side of the v50 thresholds: step is not 2.5, size
        // is above 1.35 and max points is above 96. So v50 leaves them unchanged on a fresh
        // install.
        setDefault("team-guidance.particle-step", 1.75D);
        setDefault("team-guidance.particle-size", 1.7D);
        setDefault("team-guidance.particle-max-points", 160);
        setDefault("team-guidance.particle-count-per-point", 2);
        setDefault("team-guidance.particle-max-distance", 2048.0D);
        setDefault("worldedit.toggle-perf-around-paste", true);
        setDefault("server-list.dynamic-motd", true);
        setDefault("server-list.show-timer", true);
        setDefault("server-list.manual-motd", false);
        setDefault("server-list.manual-line1", "");
        setDefault("server-list.manual-line2", "");
        setDefault("server-list.write-server-properties-notice", false);
        setDefault("performance.phase-task-interval-ticks", 20);
        setDefault("performance.schematic-cache-seconds", 120L);
        setDefault("glider.max-seconds", 0);
        setDefault("glider.rocket-preferred-slot", 7);
        setDefault("glider.rocket-flight-power", 1);
        setDefault("glider.rocket-name", "&bEvent-Raketen");
        // Stored as a YAML list. Only unset paths receive it, so an edited lore list is kept.
        setDefault("glider.rocket-lore", List.of("&7Nur fuer den Flug zur Teambasis.", "&7Der Stack wird automatisch nachgefuellt", "&7und bei der Landung entfernt."));
        setDefault("worldborder.auto-expand-to-cubes", true);
        setDefault("worldborder.cube-safety-margin", 128.0D);
        setDefault("worldborder.transition-grace-seconds", 15);
        saveConfig();
    }

    /**
     * Forces update ticks to 1 once, and raises the projection distance to 40.0 only when it is
     * 24.0 or lower. So 20 becomes 40, 32 is kept, and a missing value reads 0.0 and becomes 40.
     * The vertical offset is only filled if unset.
     */
    private void applyNavigationMigrationV38() {
        if (getConfig().getBoolean("migrations.navigation-v38", false)) return;
        getConfig().set("team-guidance.locator-update-ticks", 1L);
        if (getConfig().getDouble("team-guidance.locator-projection-distance", 0.0D) <= 24.0D) getConfig().set("team-guidance.locator-projection-distance", 40.0D);
        setDefault("team-guidance.locator-vertical-offset", 28.0D);
        getConfig().set("migrations.navigation-v38", true);
        saveConfig();
        getLogger().info("Locator-Anzeige wurde auf die geglaettete, unsichtbare Navigation v38 migriert.");
    }

    /**
     * Sets the three locator values to fixed numbers once, whatever they were, and removes the
     * vertical offset key.
     */
    private void applyNavigationMigrationV40() {
        if (getConfig().getBoolean("migrations.navigation-v40", false)) return;
        getConfig().set("team-guidance.locator-update-ticks", 2L);
        getConfig().set("team-guidance.locator-projection-distance", 32.0D);
        getConfig().set("team-guidance.locator-hidden-depth", 72.0D);
        getConfig().set("team-guidance.locator-vertical-offset", null);
        getConfig().set("migrations.navigation-v40", true);
        saveConfig();
        getLogger().info("Locator-Anzeige wurde auf die tickende, kameraverdeckte Navigation v40 migriert.");
    }

    /**
     * Writes fixed restart, memory, worldborder, cache, glider and mob values once, replacing any
     * stored values for these keys.
     */
    private void applyRuntimeSafetyMigrationV41() {
        if (getConfig().getBoolean("migrations.runtime-safety-v41", false)) return;
        getConfig().set("setup.generation.post-success-restart-mode", "ALWAYS");
        getConfig().set("setup.generation.post-success-restart-if-unstable", true);
        getConfig().set("setup.generation.post-success-restart-delay-seconds", 15);
        getConfig().set("setup.generation.post-success-max-process-memory-mib", 7600L);
        getConfig().set("setup.generation.post-success-baseline-headroom-mib", 1024L);
        getConfig().set("setup.generation.post-success-gc-interval-seconds", 20L);
        getConfig().set("worldborder.auto-expand-to-cubes", true);
        getConfig().set("worldborder.cube-safety-margin", 128.0D);
        getConfig().set("worldborder.transition-grace-seconds", 15);
        getConfig().set("performance.schematic-cache-seconds", 120L);
        getConfig().set("glider.max-seconds", 0);
        getConfig().set("mob-control.disable-targeting-in-lobby", true);
        getConfig().set("migrations.runtime-safety-v41", true);
        saveConfig();
        getLogger().info("Speicherneustart, Event-Raketen, Startschutz und Worldborder wurden auf die sichere v41-Logik migriert.");
    }

    /**
     * isSet is false for a path that exists only in the default section. Such values are therefore
     * written into the stored config and saved with it.
     */
    private void setDefault(String path, Object value) {
        if (!getConfig().isSet(path)) getConfig().set(path, value);
    }

    /**
     * Reloads in dependency order: config, then TOML settings, teams, cube protection bounds and
     * phase settings, then bans and finale state. Only after that does it reconcile the phase and
     * restart the guidance, nametag and tab-list tasks.
     */
    public void reloadPluginFiles() {
        // Calls the storage or super reload directly instead of this class's reloadConfig. The
        // TOML load below therefore runs once and without the synchronizing check.
        if (worldStorageManager != null && worldStorageManager.isInitialized()) worldStorageManager.reloadConfig();
        else super.reloadConfig();
        if (settingsTomlManager != null) settingsTomlManager.loadIntoRuntime();
        if (teamManager != null) {
            teamManager.loadTeams();
            // The same load-then-ensure pair as onEnable, so at least the default team set is
            // present after a reload.
            teamManager.ensureDefaultTeams(1);
        }
        // Protection bounds are refreshed after the teams are reloaded.
        if (cubeManager != null) cubeManager.refreshCubeProtectionBounds();
        if (phaseManager != null) phaseManager.reloadFromConfig();
        if (banManager != null) banManager.load();
        if (finaleManager != null) finaleManager.load();
        // The reconcile runs after the phase config, bans and finale state are reloaded, and is
        // tagged with the source /cc reload.
        if (phaseManager != null) phaseManager.reconcileAutomaticPhaseNow("/cc reload");
        // The same start calls used in onEnable, made again after the reload.
        if (teamGuidanceManager != null) teamGuidanceManager.startTask();
        if (teamNameTagManager != null) teamNameTagManager.start();
        if (tabListManager != null) tabListManager.start();
    }

    public NamespacedKey getAdminItemKey() {
        return adminItemKey;
    }

    public NamespacedKey getMenuActionKey() {
        return menuActionKey;
    }

    public AdminMenuManager getAdminMenuManager() {
        return adminMenuManager;
    }

    public CombatFinaleMenuManager getCombatFinaleMenuManager() {
        return combatFinaleMenuManager;
    }

    public TeamManager getTeamManager() {
        return teamManager;
    }

    public SchematicManager getSchematicManager() {
        return schematicManager;
    }

    public CubeManager getCubeManager() {
        return cubeManager;
    }

    public ChatInputManager getChatInputManager() {
        return chatInputManager;
    }

    public WorldEditHook getWorldEditHook() {
        return worldEditHook;
    }

    public PhaseManager getPhaseManager() {
        return phaseManager;
    }

    public EventRuleListener getEventRuleListener() {
        return eventRuleListener;
    }

    public GliderManager getGliderManager() {
        return gliderManager;
    }

    public LobbyRecoveryManager getLobbyRecoveryManager() {
        return lobbyRecoveryManager;
    }

    public BanManager getBanManager() {
        return banManager;
    }

    public CombatManager getCombatManager() {
        return combatManager;
    }

    public CubeInspectionManager getCubeInspectionManager() {
        return cubeInspectionManager;
    }

    public TeamGuidanceManager getTeamGuidanceManager() {
        return teamGuidanceManager;
    }

    public TeamNameTagManager getTeamNameTagManager() {
        return teamNameTagManager;
    }

    public MainIslandManager getMainIslandManager() {
        return mainIslandManager;
    }

    public WorldLifecycleManager getWorldLifecycleManager() {
        return worldLifecycleManager;
    }

    public FinaleManager getFinaleManager() {
        return finaleManager;
    }

    public SetupWizardManager getSetupWizardManager() {
        return setupWizardManager;
    }

    // Once the world-bound storage is ready, config access is routed through it.
    @Override
    public FileConfiguration getConfig() {
        if (worldStorageManager != null && worldStorageManager.isInitialized()) return worldStorageManager.getConfig();
        // Before storage is initialized, the plugin's own config.yml in the data folder is used.
        return super.getConfig();
    }

    /**
     * Reloads from world storage when it is ready, otherwise from the data folder. It then loads
     * the TOML settings into runtime, unless the TOML manager is synchronizing, so that a reload
     * during its sync does not start another load.
     */
    @Override
    public void reloadConfig() {
        if (worldStorageManager != null && worldStorageManager.isInitialized()) worldStorageManager.reloadConfig();
        else super.reloadConfig();
        if (settingsTomlManager != null && !settingsTomlManager.isSynchronizing()) settingsTomlManager.loadIntoRuntime();
    }

    /**
     * Saves to world storage when it is ready, otherwise to the data folder, and then mirrors into
     * TOML. The isSynchronizing check stops a save made during TOML synchronization from starting
     * another saveAll.
     */
    @Override
    public void saveConfig() {
        if (worldStorageManager != null && worldStorageManager.isInitialized()) worldStorageManager.saveConfig();
        else super.saveConfig();
        if (settingsTomlManager != null && !settingsTomlManager.isSynchronizing()) settingsTomlManager.saveAll();
    }

    /**
     * Routes the bundled default config into world storage once it is initialized. onEnable calls
     * this only after initialization.
     */
    @Override
    public void saveDefaultConfig() {
        if (worldStorageManager != null && worldStorageManager.isInitialized()) worldStorageManager.saveDefaultConfig();
        else super.saveDefaultConfig();
    }

    /**
     * Resource extraction follows the same routing as config, so bundled files land in the
     * world-bound folder once storage is ready.
     */
    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (worldStorageManager != null && worldStorageManager.isInitialized()) worldStorageManager.saveResource(resourcePath, replace);
        else super.saveResource(resourcePath, replace);
    }

    /**
     * Root for world-bound files such as the schematics folder. It falls back to the plugin data
     * folder while storage is not initialized.
     */
    public File getWorldDataFolder() {
        if (worldStorageManager != null && worldStorageManager.isInitialized()) return worldStorageManager.getRootFolder();
        return getDataFolder();
    }

    /**
     * Resolves a relative path under world storage, or under the plugin data folder before
     * initialization.
     */
    public File getWorldStorageFile(String relativePath) {
        if (worldStorageManager != null && worldStorageManager.isInitialized()) return worldStorageManager.getFile(relativePath);
        return new File(getDataFolder(), relativePath);
    }

    /**
     * Unlike saveResource, this has no fallback. It throws IllegalStateException until storage is
     * initialized, so callers must run after WorldStorageManager.initialize.
     */
    public void saveWorldResource(String resourcePath, boolean replace) {
        if (worldStorageManager == null || !worldStorageManager.isInitialized()) throw new IllegalStateException("Weltspeicher ist noch nicht bereit.");
        worldStorageManager.saveResource(resourcePath, replace);
    }

    public WorldStorageManager getWorldStorageManager() {
        return worldStorageManager;
    }

    public SetupGenerationManager getSetupGenerationManager() {
        return setupGenerationManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public SettingsTomlManager getSettingsTomlManager() {
        return settingsTomlManager;
    }
}
