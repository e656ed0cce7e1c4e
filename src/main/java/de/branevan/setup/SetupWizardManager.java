package de.branevan.setup;

import de.branevan.BraneVanPlugin;
import de.branevan.gui.BraneVanMenuHolder;
import de.branevan.team.ClashTeam;
import de.branevan.team.RegisteredPlayer;
import de.branevan.team.TeamAssignResult;
import de.branevan.util.ItemUtil;
import de.branevan.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

/**
 * Führt Administratoren verbindlich durch alle Grundeinstellungen. Der Assistent
 * bleibt aktiv, bis alle Daten vollständig geprüft und erfolgreich generiert
 * wurden.
 */
public final class SetupWizardManager implements Listener {

    /**
     * Source of the config, the team, cube and schematic managers, the chat input, the admin menus
     * and the generation manager used by every step.
     */
    private final BraneVanPlugin plugin;
    /**
     * Renders and validates the schedule, generation and rules steps; it also gets the first look
     * at every wizard action, so its prefixes win over the ones handled here.
     */
    private final SetupAdvancedMenuManager advancedMenus;
    /**
     * Read once by load in the constructor and fully rewritten by every save call.
     */
    private final File file;

    /**
     * Step each admin is currently on, keyed by player UUID; a player with no entry falls back to
     * defaultStep. Cleared by reset and by completeAfterGeneration.
     */
    private final Map<UUID, Integer> playerSteps = new HashMap<>();
    /**
     * Players whose closed plugin menus should lead back into the wizard; isWizardSessionActive
     * also requires the setup not to be completed.
     */
    private final Set<UUID> activeSessions = new HashSet<>();
    /**
     * Step numbers passed with the skip button; only combat steps are ever added, and a step is
     * removed again once it passes validation through "next".
     */
    private final Set<Integer> skippedSteps = new HashSet<>();
    /**
     * Maps an admin's UUID to the pool player whose removal waits for a second click; it lives
     * only in memory and is never saved.
     */
    private final Map<UUID, UUID> pendingPoolRemovals = new HashMap<>();

    /**
     * Step of the most recent setStep call by any admin, so it is shared across players; saved as
     * "current-step" and used as the fallback step.
     */
    private int defaultStep = 1;
    /**
     * Once true, the wizard neither auto-opens nor reopens on menu close.
     */
    private boolean completed;
    /**
     * In-memory only, so after a restart the wizard may auto-open once more for the first admin
     * who joins.
     */
    private boolean openedThisSession;
    /**
     * An empty or blank string means no failed generation is shown on the finish step.
     */
    private String lastGenerationError = "";

    /**
     * The freshInstallation flag decides whether a missing state file means "setup still to do"
     * and whether the schedule settings are wiped.
     */
    public SetupWizardManager(BraneVanPlugin plugin, boolean freshInstallation) {
        this.plugin = plugin;
        this.advancedMenus = new SetupAdvancedMenuManager(plugin);
        this.file = new File(plugin.getWorldDataFolder(), "setup-wizard.yml");
        // Must run before initializeScheduleSetupState, because that method reads completed, which
        // is only set here.
        load(freshInstallation);
        initializeScheduleSetupState(freshInstallation);
        // Runs last so the config defaults are written after any schedule keys have been cleared.
        applyMissingConfigDefaults(freshInstallation);
    }

    /**
     * Wipes the schedule settings on a fresh installation, or when setup is not completed and none
     * of the four phases was ever flagged as configured. A completed setup with all flags false
     * keeps its schedule; an incomplete one with only "main" flagged also keeps it.
     */
    private void initializeScheduleSetupState(boolean freshInstallation) {
        // True as soon as any one of the lobby, protection, main or finale phases has its
        // configured flag set.
        boolean anyConfigured = plugin.getConfig().getBoolean("setup.schedule-configured.lobby", false)
                || plugin.getConfig().getBoolean("setup.schedule-configured.protection", false)
                || plugin.getConfig().getBoolean("setup.schedule-configured.main", false)
                || plugin.getConfig().getBoolean("setup.schedule-configured.finale", false);
        // freshInstallation overrides everything: even a completed setup loses its schedule when
        // the flag is passed as true.
        if (freshInstallation || (!completed && !anyConfigured)) {
            clearScheduleSetupState();
            plugin.saveConfig();
        }
    }

    /**
     * Empties the four phase times, clears their configured flags and removes the end time; it
     * does not save, so every caller saves the config itself.
     */
    private void clearScheduleSetupState() {
        for (String key : new String[]{"lobby", "protection", "main", "finale"}) {
            plugin.getConfig().set("event.schedule." + key, "");
            plugin.getConfig().set("setup.schedule-configured." + key, false);
        }
        // Setting a Bukkit config path to null removes the key entirely rather than storing an
        // empty value.
        plugin.getConfig().set("event.schedule.end", null);
    }

    /**
     * Adds a value only for keys that are not set yet, so values an admin already changed stay
     * untouched.
     */
    private void applyMissingConfigDefaults(boolean freshInstallation) {
        if (!plugin.getConfig().isSet("event.worldborder-size")) {
            plugin.getConfig().set("event.worldborder-size", 1000);
        }
        if (!plugin.getConfig().isSet("finale.lock-daylight")) {
            plugin.getConfig().set("finale.lock-daylight", true);
        }
        if (!plugin.getConfig().isSet("main-island.place-near-max-height")) {
            plugin.getConfig().set("main-island.place-near-max-height", true);
        }
        if (!plugin.getConfig().isSet("main-island.top-clearance")) {
            plugin.getConfig().set("main-island.top-clearance", 4);
        }
        // Saves even when none of the four keys was missing.
        plugin.saveConfig();
    }

    public boolean isCompleted() {
        return completed;
    }

    public int getCurrentStep() {
        return defaultStep;
    }

    /**
     * The returned step is not clamped here; openStep and setStep clamp it to the range valid for
     * the current cube setting.
     */
    public int getCurrentStep(Player player) {
        if (player == null) {
            return defaultStep;
        }
        return playerSteps.getOrDefault(player.getUniqueId(), defaultStep);
    }

    /**
     * Liefert nur einmal pro Sitzung true, solange die Einrichtung nicht abgeschlossen ist.
     */
    public boolean shouldAutoOpenThisSession(Player player) {
        // The flag is global, not per player: after the first admin gets true, every other admin
        // gets false until the flag is reset by a failed generation or a restart.
        if (player == null
                || !player.hasPermission("branevan.admin")
                || completed
                || openedThisSession) {
            return false;
        }
        // Set before returning true so a repeated join event in the same run does not open the
        // wizard twice.
        openedThisSession = true;
        return true;
    }

    public boolean isWizardSessionActive(Player player) {
        return player != null && !completed && activeSessions.contains(player.getUniqueId());
    }

    /**
     * Non-admins are ignored silently; for admins the session is marked active and saved before
     * the menu is built, so the close listener treats this player as inside the wizard.
     */
    public void open(Player player) {
        if (player == null || !player.hasPermission("branevan.admin")) {
            return;
        }
        activeSessions.add(player.getUniqueId());
        save();
        openStep(player, getCurrentStep(player));
    }

    /**
     * Starts setup over for everyone: completion, default step, all player steps, sessions and
     * skip marks are dropped, cubes are switched back on, the schedule is cleared and the team
     * list is resized to teams.max-teams (2 when missing). The calling admin is placed back on
     * step 1 and the wizard opens for them.
     */
    public void reset(Player player) {
        completed = false;
        defaultStep = 1;
        playerSteps.clear();
        activeSessions.clear();
        skippedSteps.clear();
        if (player != null) {
            playerSteps.put(player.getUniqueId(), 1);
            activeSessions.add(player.getUniqueId());
        }
        // Turning cubes back on restores the nine-step layout, so step numbers 5 to 9 again mean
        // cubes, generation, combat, rules and finish.
        plugin.getConfig().set("setup.features.cubes-enabled", true);
        clearScheduleSetupState();
        plugin.getTeamManager().synchronizeTeamCount(
                plugin.getConfig().getInt("teams.max-teams", 2));
        // Config and wizard file are both saved before the menu opens, so a crash right after
        // reset does not leave the old step on disk.
        plugin.saveConfig();
        save();
        if (player != null) {
            open(player);
        }
    }

    /**
     * Called with the result of a generation run. Both branches close all sessions and drop every
     * per-player step, so every admin restarts on defaultStep, the finish step for the current
     * layout.
     */
    public void completeAfterGeneration(boolean success, String message) {
        if (success) {
            completed = true;
            // getTotalSteps is 9 with cubes and 7 without, which is always the number that
            // stepType maps to "finish".
            defaultStep = getTotalSteps();
            activeSessions.clear();
            playerSteps.clear();
            lastGenerationError = "";
        } else {
            completed = false;
            defaultStep = getTotalSteps();
            activeSessions.clear();
            playerSteps.clear();
            // Lets the wizard auto-open once more, so the next admin who joins lands on the finish
            // step with the error shown.
            openedThisSession = false;
            // A null message is replaced by a fixed German text, so the finish step still shows
            // the error block.
            lastGenerationError = message == null ? "Unbekannter Generierungsfehler." : message;
        }
        save();
        plugin.getLogger().info("Setup-Generierung: " + message);
    }

    /**
     * Returns false only for null input or actions without the "wizard_" prefix, letting the
     * caller route them elsewhere; true means the click was consumed. A non-admin's menu is closed
     * and nothing changes.
     */
    public boolean handleMenuAction(Player player, String action) {
        if (player == null || action == null || !action.startsWith("wizard_")) {
            return false;
        }
        if (!player.hasPermission("branevan.admin")) {
            player.closeInventory();
            return true;
        }

        // Marking the session active first means any menu opened by the branches below leads back
        // into the wizard when it is closed.
        activeSessions.add(player.getUniqueId());
        // Saved here because this branch returns before the save at the end of the switch.
        if (advancedMenus.handleAction(player, action)) {
            save();
            return true;
        }

        // Example: "wizard_cube_team:red" opens the cube details of team "red".
        if (action.startsWith("wizard_cube_team:")) {
            String teamId = action.substring("wizard_cube_team:".length());
            openCubeTeamDetails(player, teamId);
            return true;
        }
        // The payload is "teamId:base64name"; handleCubeAssignment splits and decodes it.
        if (action.startsWith("wizard_cube_assign:")) {
            handleCubeAssignment(player, action);
            return true;
        }
        // Clearing the schematic also marks the cube for a new paste, so an already pasted cube is
        // redone at generation.
        if (action.startsWith("wizard_cube_none:")) {
            String teamId = action.substring("wizard_cube_none:".length());
            ClashTeam team = plugin.getTeamManager().getTeam(teamId);
            if (team != null) {
                team.setSchematicName(null);
                plugin.getTeamManager().saveTeams();
                plugin.getCubeManager().markTeamCubeNeedsPaste(team.getId());
            }
            openCubeTeamDetails(player, teamId);
            return true;
        }
        // Removal needs two clicks on the same head; handlePoolRemoval keeps the pending target
        // per admin.
        if (action.startsWith("wizard_pool_remove:")) {
            handlePoolRemoval(player, action.substring("wizard_pool_remove:".length()));
            save();
            return true;
        }
        // Moves the player into the next team that still has room.
        if (action.startsWith("wizard_inline_player_team:")) {
            cyclePlayerTeam(player, action.substring("wizard_inline_player_team:".length()));
            save();
            return true;
        }
        // Advances the team through a fixed ten-colour cycle.
        if (action.startsWith("wizard_inline_team_color:")) {
            cycleTeamColor(player, action.substring("wizard_inline_team_color:".length()));
            save();
            return true;
        }

        switch (action) {
            // Validates the current step before advancing; failures are listed in chat and the
            // same step reopens.
            case "wizard_next" -> continueFromCurrentStep(player);
            case "wizard_back" -> {
                // Going back never validates and stops at step 1.
                setStep(player, Math.max(1, getCurrentStep(player) - 1));
                open(player);
            }
            case "wizard_skip" -> skipCurrentStep(player);
            // Toggling changes which step numbers mean what: with cubes off, step 5 becomes combat
            // instead of cubes.
            case "wizard_toggle_cubes" -> {
                boolean enabled = !usesCubes();
                plugin.getConfig().set("setup.features.cubes-enabled", enabled);
                // The locator bar setting always follows the cube setting.
                plugin.getConfig().set("team-guidance.locator-bar-enabled", enabled);
                if (!enabled) {
                    // Turning cubes off also stops keeping base chunks loaded and releases the
                    // tickets already held.
                    plugin.getConfig().set("cubes.keep-base-chunks-loaded", false);
                    plugin.getCubeManager().clearChunkTickets();
                }
                plugin.saveConfig();
                // Keeps a player beyond the new last step inside the range; example: on step 8
                // (rules) with cubes on, switching cubes off leaves 7 steps, so the player lands
                // on 7, the finish step.
                if (getCurrentStep(player) > getTotalSteps()) {
                    setStep(player, getTotalSteps());
                }
                open(player);
            }
            case "wizard_refresh" -> {
                // Forces the schematic manager to re-read its cache before the step is redrawn
                // with new counts.
                plugin.getSchematicManager().forceRefresh();
                open(player);
            }
            // No menu is reopened here; the close listener skips reopening while chat input is
            // pending, so the admin can type the name.
            case "wizard_pool_add" -> plugin.getChatInputManager().beginAddPlayer(player);
            case "wizard_inline_team_size" -> {
                plugin.getTeamManager().cycleTeamSize();
                open(player);
            }
            case "wizard_inline_max_teams" -> {
                // The new team count is echoed in chat before the step is redrawn.
                int count = plugin.getTeamManager().cycleMaxTeams();
                player.sendMessage(TextUtil.color("&aTeamanzahl gesetzt auf: &f" + count));
                open(player);
            }
            case "wizard_open_teams" -> {
                // Keeps the session active and stores the current step before leaving for the
                // admin menus, so closing them returns to this step.
                rememberReturnStep(player);
                plugin.getAdminMenuManager().openTeamsMenu(player);
            }
            case "wizard_open_players" -> {
                rememberReturnStep(player);
                plugin.getAdminMenuManager().openPlayersListMenu(player);
            }
            case "wizard_open_cube_teams" -> openCubeTeamSelection(player);
            case "wizard_cube_back_teams" -> openCubeTeamSelection(player);
            // Step 5 is the cube step only in the nine-step layout; it is only reached from the
            // cube menus.
            case "wizard_cube_back_wizard" -> {
                setStep(player, cubeStepNumber());
                open(player);
            }
            // Both "return" and the barrier's "close" just reopen the wizard, so the barrier
            // cannot leave an active setup.
            case "wizard_return" -> open(player);
            case "wizard_combat_tag_plus" -> {
                // The combat tag moves in steps of 5 seconds, the ban values below in steps of 1
                // hour; adjust clamps each result.
                adjust("combat.tag-seconds", 5);
                open(player);
            }
            case "wizard_combat_tag_minus" -> {
                adjust("combat.tag-seconds", -5);
                open(player);
            }
            case "wizard_combat_logout_plus" -> {
                adjust("combat.logout-ban-hours", 1);
                open(player);
            }
            case "wizard_combat_logout_minus" -> {
                adjust("combat.logout-ban-hours", -1);
                open(player);
            }
            case "wizard_combat_toggle_drop" -> {
                // A missing key counts as true, so the first toggle writes false.
                boolean next = !plugin.getConfig().getBoolean("combat.logout-drops-inventory", true);
                plugin.getConfig().set("combat.logout-drops-inventory", next);
                plugin.saveConfig();
                open(player);
            }
            case "wizard_combat_pvp_plus" -> {
                adjust("death-ban.player-kill-hours", 1);
                open(player);
            }
            case "wizard_combat_pvp_minus" -> {
                adjust("death-ban.player-kill-hours", -1);
                open(player);
            }
            case "wizard_combat_environment_plus" -> {
                adjust("death-ban.environment-death-hours", 1);
                open(player);
            }
            case "wizard_combat_environment_minus" -> {
                adjust("death-ban.environment-death-hours", -1);
                open(player);
            }
            case "wizard_open_combat_advanced" -> {
                rememberReturnStep(player);
                plugin.getCombatFinaleMenuManager().openCombatMenu(player);
            }
            case "wizard_generate" -> {
                // The menu is not reopened; the earlier error is cleared only when the generation
                // manager accepts the start.
                if (plugin.getSetupGenerationManager().start(player)) {
                    lastGenerationError = "";
                }
            }
            case "wizard_close" -> open(player);
            default -> {
                // Unknown wizard actions are reported in chat and the current step reopens.
                player.sendMessage(TextUtil.color("&cUnbekannte Assistenten-Aktion: &f" + action));
                open(player);
            }
        }
        // One final save covers the shared state changed by any branch of the switch.
        save();
        return true;
    }

    /**
     * Sends a player back into the wizard while a session is active and setup is not completed;
     * otherwise into the main admin menu.
     */
    public void handleBackOrMain(Player player) {
        if (isWizardSessionActive(player)) {
            open(player);
            return;
        }
        plugin.getAdminMenuManager().openMainMenu(player);
    }

    /**
     * Runs at MONITOR and even for cancelled events so every close of a plugin menu is seen. Only
     * players with an active session count, and nothing happens once setup is completed or while
     * generation runs.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)
                || completed
                || plugin.getSetupGenerationManager().isActive()
                || !activeSessions.contains(player.getUniqueId())) {
            return;
        }
        // Vanilla inventories such as chests do not pull the player back into the wizard.
        if (!(event.getInventory().getHolder() instanceof BraneVanMenuHolder)) {
            return;
        }
        // Waiting two ticks lets any menu opened in response to the click appear first; every
        // condition is then checked again because the state may have changed in between.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline() || completed
                    || plugin.getSetupGenerationManager().isActive()
                    || !activeSessions.contains(player.getUniqueId())) {
                return;
            }
            // A pending chat prompt, such as adding a player, must keep the chat usable, so the
            // wizard stays closed.
            if (plugin.getChatInputManager().hasPendingInput(player)) {
                return;
            }
            // The inspection manager may be null; a player who is inspecting a cube is left alone.
            if (plugin.getCubeInspectionManager() != null
                    && plugin.getCubeInspectionManager().isInspecting(player)) {
                return;
            }
            // If another plugin menu is already open on top, the player moved on to it and should
            // not be pulled back.
            if (player.getOpenInventory().getTopInventory().getHolder()
                    instanceof BraneVanMenuHolder) {
                return;
            }
            open(player);
        }, 2L);
    }

    /**
     * Validation uses only the step type; on success the skip mark is removed and the player
     * advances one step, capped at the last step.
     */
    private void continueFromCurrentStep(Player player) {
        int step = getCurrentStep(player);
        String type = stepType(step);
        List<String> problems = validateStep(type);
        if (!problems.isEmpty()) {
            player.sendMessage(TextUtil.color("&cDieser Schritt ist noch nicht vollständig:"));
            for (String problem : problems) {
                player.sendMessage(TextUtil.color("&8- &7" + problem));
            }
            open(player);
            return;
        }
        skippedSteps.remove(step);
        // Example: on step 9 of 9 the cap keeps the player on 9, although the finish step shows no
        // next button.
        setStep(player, Math.min(getTotalSteps(), step + 1));
        open(player);
    }

    /**
     * Only the combat step may be skipped; it is remembered in skippedSteps and the player
     * advances without any validation.
     */
    private void skipCurrentStep(Player player) {
        int step = getCurrentStep(player);
        if (!"combat".equals(stepType(step))) {
            player.sendMessage(TextUtil.color("&cDieser Pflichtschritt kann nicht übersprungen werden."));
            open(player);
            return;
        }
        skippedSteps.add(step);
        setStep(player, Math.min(getTotalSteps(), step + 1));
        open(player);
    }

    /**
     * Returns readable German problems for one step type; types without a case, such as combat and
     * finish, always pass with an empty list.
     */
    private List<String> validateStep(String type) {
        List<String> problems = new ArrayList<>();
        switch (type) {
            case "basics" -> {
                if (!plugin.getWorldEditHook().isWorldEditInstalled()) {
                    problems.add("WorldEdit wurde nicht erkannt.");
                }
            }
            case "schedule" -> problems.addAll(advancedMenus.validateSchedule());
            // Fewer than two registered players blocks the step; the message includes the current
            // count.
            case "players" -> {
                int players = plugin.getTeamManager().getRegisteredPlayers().size();
                if (players < 2) {
                    problems.add("Nimm mindestens zwei Spieler in den Spielerpool auf. Aktuell: " + players);
                }
            }
            // Three checks: at least two teams, no empty team and no registered player without a
            // team. Example: 3 players, 2 teams, one player unassigned gives exactly one problem.
            case "teams" -> {
                int teams = plugin.getTeamManager().getTeamCount();
                if (teams < 2) {
                    problems.add("Erstelle mindestens zwei Teams. Aktuell: " + teams);
                }
                for (ClashTeam team : plugin.getTeamManager().getTeams()) {
                    if (team.getMemberCount() <= 0) {
                        problems.add("Team " + team.getDisplayName() + " hat noch keinen Spieler.");
                    }
                }
                for (RegisteredPlayer registeredPlayer : plugin.getTeamManager().getRegisteredPlayers()) {
                    if (plugin.getTeamManager().getTeamOf(registeredPlayer.getUuid()) == null) {
                        problems.add("Spieler " + registeredPlayer.getName()
                                + " ist noch keinem Team zugewiesen.");
                    }
                }
            }
            case "cubes" -> problems.addAll(validateSchematicAssignments());
            case "generation" -> problems.addAll(advancedMenus.validateGeneration());
            case "rules" -> problems.addAll(advancedMenus.validateRules());
            default -> {
            }
        }
        return problems;
    }

    /**
     * Builds the 54-slot menu for a step: background first, then the header and the step content,
     * then navigation in the bottom row (45 skip, 48 back, 50 next, 53 close). setStep saves, so
     * opening a step also persists it.
     */
    private void openStep(Player player, int requestedStep) {
        int total = getTotalSteps();
        // Example: a request for step 9 with cubes off is clamped to 7, the finish step.
        int step = Math.max(1, Math.min(total, requestedStep));
        setStep(player, step);
        String type = stepType(step);

        // The title shows "step/total", for example "3/9".
        Inventory inventory = BraneVanMenuHolder.create(54,
                TextUtil.color("&8Grundeinrichtung " + step + "/" + total));
        // The background must be placed before the content because every slot is overwritten with
        // a grey pane.
        fillBackground(inventory);
        inventory.setItem(4, ItemUtil.createMenuItem(plugin, Material.NETHER_STAR,
                "&6Craft CUBE Clash Grundeinrichtung",
                List.of("&7Schritt &f" + step + "&7 von &f" + total,
                        "&7Cubes: " + (usesCubes() ? "&aaktiviert" : "&7deaktiviert"),
                        "",
                        "&ePflichtschritte werden vor",
                        "&eWeiter automatisch geprüft."),
                "info"));

        switch (type) {
            case "basics" -> showBasicsStep(inventory);
            case "schedule" -> showScheduleStep(inventory);
            case "players" -> showPlayersStep(inventory, player);
            case "teams" -> showTeamsStep(inventory);
            case "cubes" -> showCubesStep(inventory);
            case "generation" -> showGenerationStep(inventory);
            case "combat" -> showCombatStep(inventory);
            case "rules" -> showRulesStep(inventory);
            // Every step number that stepType does not map to a content step shows the finish
            // page.
            default -> showFinishStep(inventory);
        }

        // There is no back button on step 1, matching the lower bound of "wizard_back".
        if (step > 1) {
            inventory.setItem(48, ItemUtil.createMenuItem(plugin, Material.ARROW,
                    "&eZurück", List.of("&7Vorheriger Schritt"), "wizard_back"));
        }
        // The finish step has no "next"; its only way forward is the generate button.
        if (!"finish".equals(type)) {
            inventory.setItem(50, ItemUtil.createMenuItem(plugin, Material.LIME_DYE,
                    "&aPrüfen und weiter",
                    List.of("&7Prüft diesen Schritt", "&7und speichert ihn als erledigt."),
                    "wizard_next"));
        }
        // Slot 45 is also used by the players and teams steps, but those never share a page with
        // the combat skip button.
        if ("combat".equals(type)) {
            inventory.setItem(45, ItemUtil.createMenuItem(plugin, Material.GRAY_DYE,
                    "&7Optionale Combat-Werte überspringen",
                    List.of("&7Verwendet die aktuellen", "&7Standardwerte unverändert."),
                    "wizard_skip"));
        }
        // The barrier's action only reopens the wizard.
        inventory.setItem(53, ItemUtil.createMenuItem(plugin, Material.BARRIER,
                "&cGrundeinrichtung aktiv",
                List.of("&7Escape führt zurück", "&7in diesen Assistenten."),
                "wizard_close"));
        player.openInventory(inventory);
    }

    /**
     * Top row (slots 11, 13, 15) shows WorldEdit, cube mode and the schematic count; bottom row
     * (29, 31, 33) gives help. Only the cube toggle and the refresh button carry actions.
     */
    private void showBasicsStep(Inventory inventory) {
        boolean worldEdit = plugin.getWorldEditHook().isWorldEditInstalled();
        boolean cubes = usesCubes();
        // Counting schematics reads the schematic manager's list, which the refresh button
        // re-reads.
        int schematics = plugin.getSchematicManager().listTeamSchematics().size();

        inventory.setItem(11, ItemUtil.createMenuItem(plugin,
                worldEdit ? Material.LIME_DYE : Material.RED_DYE,
                worldEdit ? "&aWorldEdit erkannt" : "&cWorldEdit fehlt",
                List.of(worldEdit ? "&7Schematic-Pastes sind bereit." : "&7Installiere WorldEdit und",
                        worldEdit ? "&7Keine Aktion erforderlich." : "&7starte den Server neu."),
                "info"));
        inventory.setItem(13, ItemUtil.createMenuItem(plugin,
                cubes ? Material.STRUCTURE_BLOCK : Material.GRAY_DYE,
                cubes ? "&aTeam-Cubes aktiviert" : "&7Ohne Team-Cubes",
                List.of("&7Aktuell: " + (cubes ? "&aaktiviert" : "&7deaktiviert"),
                        "&7Mit Cubes werden Zuordnung",
                        "&7und Generation eingerichtet.",
                        "",
                        "&eKlick: Modus umschalten"),
                "wizard_toggle_cubes"));
        inventory.setItem(15, ItemUtil.createMenuItem(plugin, Material.MAP,
                "&bTeam-Schematics: &f" + schematics,
                List.of("&7Ordner:",
                        "&fplugins/BraneVan/schematics",
                        "",
                        "&7Die Zuordnung erfolgt",
                        "&7spaeter pro Team."),
                "info"));
        inventory.setItem(29, ItemUtil.createMenuItem(plugin, Material.CHEST,
                "&6Schematic-Ordner",
                List.of("&71. Server-Dateien oeffnen",
                        "&72. plugins/BraneVan",
                        "&73. schematics oeffnen",
                        "&74. Dateien hochladen"),
                "info"));
        inventory.setItem(31, ItemUtil.createMenuItem(plugin, Material.CLOCK,
                "&eDateien neu einlesen",
                List.of("&7Aktualisiert den Cache.", "&7Es wird noch nichts eingefuegt."),
                "wizard_refresh"));
        inventory.setItem(33, ItemUtil.createMenuItem(plugin, Material.PAPER,
                "&fEigene Hauptinsel",
                List.of("&7Lege die Datei in denselben", "&7Ordner wie die Team-Cubes:",
                        "&fplugins/BraneVan/schematics", "",
                        "&7Dateiname:", "&fBadwarsMain_Insel.schem",
                        "&7oder:", "&fBadwarsMain_Insel.schematic",
                        "", "&7Danach den Cache neu einlesen.",
                        "&7Beim Abschluss ersetzt sie",
                        "&7automatisch die interne Insel."),
                "info"));
    }

    private void showScheduleStep(Inventory inventory) {
        advancedMenus.renderScheduleControls(inventory);
    }

    /**
     * Shows up to 28 player heads in four rows of seven; players beyond the 28th are not drawn.
     * Clicking a head starts or confirms its removal.
     */
    private void showPlayersStep(Inventory inventory, Player player) {
        List<RegisteredPlayer> players = new ArrayList<>(plugin.getTeamManager().getRegisteredPlayers());
        int[] playerSlots = {
                10, 11, 12, 13, 14, 15, 16,
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43
        };
        // The pending removal is looked up for the viewing admin, so two admins see their own
        // highlighted head.
        UUID pending = pendingPoolRemovals.get(player.getUniqueId());
        for (int index = 0; index < players.size() && index < playerSlots.length; index++) {
            RegisteredPlayer registered = players.get(index);
            // Only the head whose UUID matches the pending target gets the red confirm text.
            boolean confirm = registered.getUuid().equals(pending);
            inventory.setItem(playerSlots[index], ItemUtil.createPlayerHeadMenuItem(plugin,
                    registered.getUuid(),
                    confirm ? "&cEntfernen bestaetigen: &f" + registered.getName()
                            : "&f" + registered.getName(),
                    List.of("&7Team: &f" + getAssignedTeamName(registered.getUuid()),
                            "",
                            confirm ? "&cNoch einmal klicken: aus System entfernen"
                                    : "&eKlick: Entfernung vormerken"),
                    "wizard_pool_remove:" + registered.getUuid()));
        }
        inventory.setItem(45, ItemUtil.createMenuItem(plugin, Material.LIME_DYE,
                "&aSpieler hinzufuegen",
                List.of("&7Oeffnet die Namenseingabe.",
                        "&7Der Minecraft-Account wird",
                        "&7vor dem Speichern geprueft."),
                "wizard_pool_add"));
        // Green only with at least two players, the same threshold as validateStep for "players".
        inventory.setItem(47, ItemUtil.createMenuItem(plugin,
                players.size() >= 2 ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE,
                players.size() >= 2 ? "&aSpielerpool bereit" : "&cMindestens zwei Spieler",
                List.of("&7Teilnehmer: &f" + players.size(),
                        "&7Alle Koepfe sind direkt",
                        "&7auf dieser Seite sichtbar."),
                "info"));
    }

    /**
     * Shows up to ten teams; a team click sends "team_detail:" without the wizard prefix, so
     * handleMenuAction returns false for it and it is handled by other code.
     */
    private void showTeamsStep(Inventory inventory) {
        List<ClashTeam> teams = new ArrayList<>(plugin.getTeamManager().getTeams());
        int[] teamSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21};
        for (int index = 0; index < teams.size() && index < teamSlots.length; index++) {
            ClashTeam team = teams.get(index);
            String biome = plugin.getCubeManager().getTeamBiome(team.getId());
            inventory.setItem(teamSlots[index], ItemUtil.createMenuItem(plugin, Material.WHITE_BANNER,
                    team.getColor() + team.getDisplayName(),
                    List.of("&7Mitglieder: &f" + team.getMemberCount()
                            + "/" + plugin.getTeamManager().getTeamSize(),
                            "&7Farbe: &f" + team.getColor().name(),
                            "&7Biom: &f" + plugin.getCubeManager().getBiomeDisplayName(biome),
                            "",
                            "&eKlick: Team konfigurieren",
                            "&7Mitglieder, Farbe und Biom"),
                    "team_detail:" + team.getId()));
        }
        inventory.setItem(37, ItemUtil.createMenuItem(plugin, Material.BOOK,
                "&fTeam-Konfiguration",
                List.of("&7Die gewaehlte Teamanzahl", "&7wird automatisch angelegt.",
                        "&7Einzelne Teams werden oben", "&7direkt geoeffnet."),
                "info"));
        // The team size button cycles through values in the team manager and redraws the step.
        inventory.setItem(45, ItemUtil.createMenuItem(plugin, Material.GOLD_INGOT,
                "&eSpieler pro Team: &f" + plugin.getTeamManager().getTeamSize(),
                List.of("&7Klick: 1 bis 4 durchschalten.",
                        "&7Volle Teams nehmen keine",
                        "&7weiteren Spieler auf."),
                "wizard_inline_team_size"));
        inventory.setItem(47, ItemUtil.createMenuItem(plugin, Material.REDSTONE_TORCH,
                "&cTeamanzahl: &f" + plugin.getTeamManager().getMaxTeams(),
                List.of("&7Klick: 2 bis 10 durchschalten.",
                        "&7Die Team-Liste wird sofort",
                        "&7automatisch angepasst.",
                        "&cBeim Verringern werden Spieler",
                        "&caus entfernten Teams freigegeben."),
                "wizard_inline_max_teams"));
    }

    /**
     * Shows up to ten teams with their schematic; a red dye marks a team with no schematic. The
     * status pane uses the same checks as validation, so green here means the cube step will pass.
     */
    private void showCubesStep(Inventory inventory) {
        List<ClashTeam> teams = new ArrayList<>(plugin.getTeamManager().getTeams());
        int[] teamSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21};
        for (int index = 0; index < teams.size() && index < teamSlots.length; index++) {
            ClashTeam team = teams.get(index);
            String schematic = team.getSchematicName();
            inventory.setItem(teamSlots[index], ItemUtil.createMenuItem(plugin,
                    schematic == null || schematic.isBlank()
                            ? Material.RED_DYE
                            : Material.PLAYER_HEAD,
                    team.getColor() + team.getDisplayName(),
                    List.of("&7Schematic: &f"
                            + ((schematic == null || schematic.isBlank()) ? "keine" : schematic),
                            "",
                            "&eKlick: Schematic auswaehlen",
                            "&7Belegte Dateien werden im",
                            "&7Auswahlmenue rot markiert."),
                    "wizard_cube_team:" + team.getId()));
        }
        // The counter comes from the cube manager and is only shown when there are no assignment
        // problems.
        int assigned = plugin.getCubeManager().countAssignedSchematics();
        List<String> assignmentProblems = validateSchematicAssignments();
        // Needs at least one team as well, because an empty team list gives no problems but
        // nothing is assigned.
        inventory.setItem(31, ItemUtil.createMenuItem(plugin,
                assignmentProblems.isEmpty() && !teams.isEmpty()
                        ? Material.LIME_STAINED_GLASS_PANE
                        : Material.RED_STAINED_GLASS_PANE,
                assignmentProblems.isEmpty() && !teams.isEmpty()
                        ? "&aAlle Teams eindeutig zugewiesen"
                        : "&cZuweisung unvollstaendig",
                assignmentProblems.isEmpty()
                        ? List.of("&7Zugewiesen: &f" + assigned + "/" + teams.size(),
                        "&7Jede Schematic gehoert", "&7genau einem Team.",
                        "&7Eingefuegt wird erst", "&7nach dem letzten Schritt.")
                        : buildProblemLore(assignmentProblems),
                "info"));
        inventory.setItem(33, ItemUtil.createMenuItem(plugin, Material.CLOCK,
                "&eDateien neu einlesen",
                List.of("&7Aktualisiert die Liste", "&7erkannter Schematics."),
                "wizard_refresh"));
    }

    /**
     * Prefixes each problem with a red dash under a fixed heading line.
     */
    private List<String> buildProblemLore(List<String> problems) {
        ArrayList<String> lore = new ArrayList<>();
        lore.add("&7Bitte korrigieren:");
        for (String problem : problems) {
            lore.add("&c- " + problem);
        }
        return lore;
    }

    private void showGenerationStep(Inventory inventory) {
        advancedMenus.renderGenerationControls(inventory);
    }

    /**
     * Four value columns, each centred on a middle-row slot with its plus button one row above and
     * its minus button one row below.
     */
    private void showCombatStep(Inventory inventory) {
        addWizardNumberSetting(inventory, 19, Material.REDSTONE, "&cCombat-Tag",
                "combat.tag-seconds", " Sekunden",
                "wizard_combat_tag_minus", "wizard_combat_tag_plus", 5,
                "&7Kampfstatus nach PvP.");
        addWizardNumberSetting(inventory, 21, Material.ENDER_PEARL, "&cCombat-Logout-Ban",
                "combat.logout-ban-hours", " Stunden",
                "wizard_combat_logout_minus", "wizard_combat_logout_plus", 1,
                "&7Ban beim Ausloggen im Kampf.");
        addWizardNumberSetting(inventory, 23, Material.PLAYER_HEAD, "&4Tod durch einen Spieler",
                "death-ban.player-kill-hours", " Stunden",
                "wizard_combat_pvp_minus", "wizard_combat_pvp_plus", 1,
                "&7Tod mit erkanntem Spielerkiller.");
        addWizardNumberSetting(inventory, 25, Material.FEATHER, "&6Umwelt- oder eigener Tod",
                "death-ban.environment-death-hours", " Stunden",
                "wizard_combat_environment_minus", "wizard_combat_environment_plus", 1,
                "&7Fallschaden, Lava, Monster", "&7und andere Todesursachen.");
        inventory.setItem(38, ItemUtil.createMenuItem(plugin, Material.CHEST,
                "&eInventar-Drop bei Combat-Logout",
                List.of("&7Aktuell: &f"
                        + plugin.getConfig().getBoolean("combat.logout-drops-inventory", true),
                        "&eKlick: umschalten"),
                "wizard_combat_toggle_drop"));
        inventory.setItem(42, ItemUtil.createMenuItem(plugin, Material.PAPER, "&fHinweis",
                List.of("&7Finale-Tode scheiden Spieler", "&7bis zum Eventende aus.",
                        "&7Es gibt keinen eigenen",
                        "&7Finale-Dauer-Ban."),
                "info"));
    }

    /**
     * Draws one number setting: plus at centerSlot - 9, the current value at centerSlot, minus at
     * centerSlot + 9. Example: centre 19 gives plus on 10 and minus on 28. A missing key is shown
     * as 0.
     */
    private void addWizardNumberSetting(Inventory inventory, int centerSlot, Material material,
                                        String name, String configPath, String suffix,
                                        String minusAction, String plusAction, int step,
                                        String... description) {
        ArrayList<String> lore = new ArrayList<>();
        lore.add("&7Aktuell: &f" + plugin.getConfig().getInt(configPath, 0) + suffix);
        lore.add("");
        // Each varargs line becomes one lore line between two blank spacer lines.
        for (String line : description) {
            lore.add(line);
        }
        lore.add("");
        lore.add("&aOben: vergroessern");
        lore.add("&cUnten: verkleinern");
        inventory.setItem(centerSlot - 9, ItemUtil.createMenuItem(plugin, Material.LIME_DYE,
                "&a+ " + step, List.of("&7Wert erhoehen"), plusAction));
        inventory.setItem(centerSlot, ItemUtil.createMenuItem(plugin, material,
                name, lore, "info"));
        inventory.setItem(centerSlot + 9, ItemUtil.createMenuItem(plugin, Material.RED_DYE,
                "&c- " + step, List.of("&7Wert senken"), minusAction));
    }


    private void showRulesStep(Inventory inventory) {
        advancedMenus.renderRulesControls(inventory);
    }

    /**
     * Used for head lore; players outside every team show "kein Team".
     */
    private String getAssignedTeamName(UUID playerId) {
        ClashTeam team = plugin.getTeamManager().getTeamOf(playerId);
        if (team == null) {
            return "kein Team";
        }
        return team.getDisplayName();
    }

    /**
     * Two-click removal: the first click on a head stores it as pending for this admin; a second
     * click on the same head removes the player from the pool and from teams. Example: clicking A
     * then B moves the pending mark to B, so A is kept.
     */
    private void handlePoolRemoval(Player player, String uuidText) {
        UUID targetId;
        // The UUID arrives as text from the action string; a malformed value is reported and the
        // step redrawn.
        try {
            targetId = UUID.fromString(uuidText);
        } catch (IllegalArgumentException exception) {
            player.sendMessage(TextUtil.color("&cUngueltige Spieler-ID."));
            open(player);
            return;
        }
        UUID adminId = player.getUniqueId();
        UUID pending = pendingPoolRemovals.get(adminId);
        if (!targetId.equals(pending)) {
            pendingPoolRemovals.put(adminId, targetId);
            player.sendMessage(TextUtil.color("&eKlicke den Kopf noch einmal, um den Spieler vollstaendig aus System und Teams zu entfernen."));
            open(player);
            return;
        }
        RegisteredPlayer registered = plugin.getTeamManager().getRegisteredPlayer(targetId);
        // Name is read before removal, because the registered entry may be gone afterwards; an
        // unknown player falls back to the UUID text.
        String displayName = registered == null ? targetId.toString() : registered.getName();
        boolean removed = plugin.getTeamManager().removeRegisteredPlayer(targetId.toString());
        // The pending mark is dropped whether or not the removal succeeded.
        pendingPoolRemovals.remove(adminId);
        player.sendMessage(TextUtil.color(removed
                ? "&aSpieler entfernt: &f" + displayName
                : "&cSpieler wurde nicht gefunden."));
        open(player);
    }

    /**
     * Moves a player into the next team after their current one that still has room, wrapping
     * around the list. Example: teams A, B, C with size 2, player in A and B full: B is skipped
     * and C is tried.
     */
    private void cyclePlayerTeam(Player player, String uuidText) {
        UUID playerId;
        try {
            playerId = UUID.fromString(uuidText);
        } catch (IllegalArgumentException exception) {
            player.sendMessage(TextUtil.color("&cUngueltige Spieler-ID."));
            open(player);
            return;
        }
        List<ClashTeam> teams = new ArrayList<>(plugin.getTeamManager().getTeams());
        if (teams.isEmpty()) {
            player.sendMessage(TextUtil.color("&cErstelle zuerst mindestens ein Team."));
            open(player);
            return;
        }
        ClashTeam current = plugin.getTeamManager().getTeamOf(playerId);
        // A player without a team starts at -1, so the first candidate is the first team.
        int currentIndex = current == null ? -1 : teams.indexOf(current);
        for (int offset = 1; offset <= teams.size(); offset++) {
            // floorMod keeps the index inside the list; with currentIndex -1 and offset 1 the
            // index is 0.
            int index = Math.floorMod(currentIndex + offset, teams.size());
            ClashTeam candidate = teams.get(index);
            // The last offset lands on the current team itself, which is skipped, so a player is
            // never toggled out of their own team.
            if (candidate == current
                    || candidate.getMemberCount() >= plugin.getTeamManager().getTeamSize()) {
                continue;
            }
            TeamAssignResult result = plugin.getTeamManager()
                    .togglePlayerInTeam(candidate.getId(), playerId);
            // Only an ADDED result counts; any other result moves on to the next candidate.
            if (result == TeamAssignResult.ADDED) {
                player.sendMessage(TextUtil.color("&aSpieler wurde "
                        + candidate.getColor() + candidate.getDisplayName() + " &azugewiesen."));
                open(player);
                return;
            }
        }
        // For a player without a team, if no candidate returned ADDED and the first team still has
        // room, the first team is toggled once more and its result is not checked.
        if (current == null && teams.get(0).getMemberCount() < plugin.getTeamManager().getTeamSize()) {
            plugin.getTeamManager().togglePlayerInTeam(teams.get(0).getId(), playerId);
            open(player);
            return;
        }
        player.sendMessage(TextUtil.color("&cKein anderes Team hat einen freien Platz."));
        open(player);
    }

    /**
     * Cycles a team through ten fixed colours. A colour outside the list leaves the index at -1,
     * so the next colour is RED; GRAY, the last entry, also wraps to RED.
     */
    private void cycleTeamColor(Player player, String teamId) {
        ClashTeam team = plugin.getTeamManager().getTeam(teamId);
        if (team == null) {
            player.sendMessage(TextUtil.color("&cTeam wurde nicht gefunden."));
            open(player);
            return;
        }
        ChatColor[] colors = {
                ChatColor.RED,
                ChatColor.GOLD,
                ChatColor.YELLOW,
                ChatColor.GREEN,
                ChatColor.AQUA,
                ChatColor.BLUE,
                ChatColor.LIGHT_PURPLE,
                ChatColor.DARK_PURPLE,
                ChatColor.WHITE,
                ChatColor.GRAY
        };
        int currentIndex = -1;
        for (int index = 0; index < colors.length; index++) {
            if (colors[index] == team.getColor()) {
                currentIndex = index;
                break;
            }
        }
        ChatColor next = colors[Math.floorMod(currentIndex + 1, colors.length)];
        plugin.getTeamManager().setTeamColor(team.getId(), next.name());
        open(player);
    }

    /**
     * Slot 13 shows the last generation error, 20 the shared centre, 22 the duration estimate and
     * 24 either the generate button or the list of blocking problems.
     */
    private void showFinishStep(Inventory inventory) {
        SetupGenerationManager.Estimate estimate = plugin.getSetupGenerationManager().estimate();
        // Uses the full check list of all steps, not only the finish step, so earlier steps
        // reached with "back" are checked again.
        List<String> problems = finalProblems();

        // A blank error counts as none, matching what completeAfterGeneration stores on success.
        if (lastGenerationError != null && !lastGenerationError.isBlank()) {
            inventory.setItem(13, ItemUtil.createMenuItem(plugin, Material.REDSTONE_BLOCK,
                    "&cLetzte Generierung fehlgeschlagen",
                    buildGenerationErrorLore(lastGenerationError),
                    "info"));
        }

        inventory.setItem(20, ItemUtil.createMenuItem(plugin, Material.NETHER_STAR,
                "&6Automatische gemeinsame Mitte",
                List.of("&7Hauptinsel, Lobby und Finale",
                        "&7verwenden automatisch denselben",
                        "&7Mittelpunkt am Weltspawn.",
                        "&7Die Insel wird mit Luftabstand",
                        "&7über dem Gelände eingefügt.",
                        "&7Mitte: &f" + plugin.getMainIslandManager().getCenterText()),
                "info"));
        inventory.setItem(22, ItemUtil.createMenuItem(plugin, Material.CLOCK,
                "&eGeschätzte Generierungsdauer",
                List.of("&7Dauer: &f" + estimate.displayText(),
                        "&7Paste-Vorgänge: &f" + estimate.pasteCount(),
                        "&7Schematic-Daten: &f" + estimate.sizeText(),
                        "",
                        "&7Die Dauer hängt zusätzlich",
                        "&7von CPU, Datenträger und",
                        "&7Schematic-Komplexität ab."),
                "info"));

        // The generate action is only placed when nothing is missing, so a locked finish step
        // cannot start generation from this menu.
        if (problems.isEmpty()) {
            inventory.setItem(24, ItemUtil.createMenuItem(plugin, Material.EMERALD_BLOCK,
                    "&aEinstellungen abschließen",
                    List.of("&7Alle Spieler werden nach",
                            "&75 Sekunden getrennt.",
                            "&7Die MOTD zeigt anschließend",
                            "&7die automatische Generierung.",
                            "&7Hauptinsel" + (usesCubes() ? " und Team-Cubes" : "")
                                    + " werden eingefügt.",
                            "",
                            "&cWährenddessen nicht stoppen."),
                    "wizard_generate"));
        } else {
            ArrayList<String> lore = new ArrayList<>();
            lore.add("&7Folgende Punkte fehlen:");
            lore.add("");
            for (String problem : problems) {
                lore.add("&c- &7" + problem);
            }
            inventory.setItem(24, ItemUtil.createMenuItem(plugin, Material.REDSTONE_BLOCK,
                    "&cAbschluss noch gesperrt", lore, "info"));
        }
    }

    /**
     * Wraps the error text into lore lines of at most 42 characters, breaking at the last space at
     * or before that position when that space lies beyond index 10; otherwise it cuts hard at 42.
     * Example: a 60-character message with its last such space at index 30 gives a 30-character
     * line and then the remaining text trimmed.
     */
    private List<String> buildGenerationErrorLore(String message) {
        ArrayList<String> lore = new ArrayList<>();
        lore.add("&7Der automatische Aufbau wurde");
        lore.add("&7vollstaendig zurueckgesetzt.");
        lore.add("");
        lore.add("&cFehler:");
        String cleaned = message == null ? "Unbekannter Fehler." : message.trim();
        int width = 42;
        // Each pass removes at least eleven characters or the rest of the text, so the loop always
        // ends.
        while (!cleaned.isBlank()) {
            int end = Math.min(width, cleaned.length());
            if (end < cleaned.length()) {
                int space = cleaned.lastIndexOf(' ', end);
                if (space > 10) {
                    end = space;
                }
            }
            lore.add("&7" + cleaned.substring(0, end).trim());
            cleaned = cleaned.substring(end).trim();
        }
        lore.add("");
        lore.add("&eEinstellungen pruefen und");
        lore.add("&edie Generierung erneut starten.");
        return lore;
    }

    /**
     * A separate menu, not a step: up to 21 teams with their member count, schematic and paste
     * state; the back button returns to step 5.
     */
    private void openCubeTeamSelection(Player player) {
        Inventory inventory = BraneVanMenuHolder.create(54,
                TextUtil.color("&8Team-Cubes konfigurieren"));
        fillBackground(inventory);
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        int index = 0;
        for (ClashTeam team : plugin.getTeamManager().getTeams()) {
            if (index >= slots.length) {
                break;
            }
            String schematic = team.getSchematicName();
            boolean pasted = plugin.getCubeManager().isTeamCubePasted(team.getId());
            inventory.setItem(slots[index++], ItemUtil.createMenuItem(plugin,
                    Material.PLAYER_HEAD,
                    team.getColor() + team.getDisplayName(),
                    List.of("&7Mitglieder: &f" + team.getMemberCount(),
                            "&7Schematic: &f"
                                    + ((schematic == null || schematic.isBlank()) ? "keine" : schematic),
                            "&7Eingefügt: " + (pasted ? "&aJa" : "&cNein"),
                            "",
                            "&eKlick: Team-Cube bearbeiten"),
                    "wizard_cube_team:" + team.getId()));
        }
        inventory.setItem(49, ItemUtil.createMenuItem(plugin, Material.BARRIER,
                "&cZurück zur Grundeinrichtung",
                List.of("&7Zurück zum Cube-Schritt."),
                "wizard_cube_back_wizard"));
        player.openInventory(inventory);
    }

    /**
     * Lists up to 28 schematic files for one team. A file held by another team is red and only
     * informative; the team's own file is green; free files carry an assign action. An unknown
     * team id falls back to the selection menu.
     */
    private void openCubeTeamDetails(Player player, String teamId) {
        ClashTeam team = plugin.getTeamManager().getTeam(teamId);
        if (team == null) {
            openCubeTeamSelection(player);
            return;
        }
        Inventory inventory = BraneVanMenuHolder.create(54,
                TextUtil.color("&8" + team.getDisplayName()));
        fillBackground(inventory);
        inventory.setItem(4, ItemUtil.createMenuItem(plugin, Material.WHITE_BANNER,
                team.getColor() + team.getDisplayName(),
                List.of("&7Aktuelle Schematic: &f"
                        + ((team.getSchematicName() == null || team.getSchematicName().isBlank())
                        ? "keine" : team.getSchematicName()),
                        "",
                        "&7Gruen: diesem Team zugewiesen",
                        "&7Rot: bereits von anderem Team belegt",
                        "&7Karte: frei und auswaehlbar"),
                "info"));
        List<String> schematics = plugin.getSchematicManager().listTeamSchematics();
        int[] schematicSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        for (int index = 0; index < schematics.size() && index < schematicSlots.length; index++) {
            String schematic = schematics.get(index);
            // Comparison ignores case, matching getSchematicOwner and the duplicate check in
            // validation.
            boolean selected = schematic.equalsIgnoreCase(team.getSchematicName());
            ClashTeam owner = getSchematicOwner(schematic, team.getId());
            boolean occupied = owner != null;
            // The name is encoded URL-safe without padding, whose alphabet has no ':', so any
            // characters in a file name cannot break the split on the first ':' when the action is
            // parsed.
            String encoded = Base64.getUrlEncoder()
                    .withoutPadding()
                    .encodeToString(schematic.getBytes(StandardCharsets.UTF_8));
            Material material = selected
                    ? Material.LIME_DYE
                    : occupied ? Material.RED_DYE : Material.MAP;
            String displayName = selected
                    ? "&aAusgewaehlt: &f" + schematic
                    : occupied
                    ? "&cBelegt: &f" + schematic
                    : "&f" + schematic;
            List<String> lore = selected
                    ? List.of("&aAktuell diesem Team zugewiesen.")
                    : occupied
                    ? List.of("&cBereits vergeben an " + owner.getColor() + owner.getDisplayName(),
                    "&7Diese Datei kann nicht doppelt", "&7zugewiesen werden.")
                    : List.of("&eKlick: diesem Team zuweisen",
                    "&7Das Einfuegen erfolgt erst",
                    "&7beim Abschluss des Assistenten.");
            // Occupied files get "info" instead of an action, so they cannot be clicked into a
            // duplicate assignment.
            inventory.setItem(schematicSlots[index],
                    ItemUtil.createMenuItem(plugin, material, displayName, lore,
                            occupied ? "info"
                                    : "wizard_cube_assign:" + team.getId() + ":" + encoded));
        }
        // Slot 22 is only free when the list is empty, so the notice never covers a file.
        if (schematics.isEmpty()) {
            inventory.setItem(22, ItemUtil.createMenuItem(plugin, Material.BARRIER,
                    "&cKeine Team-Schematics gefunden",
                    List.of("&7Lege .schem-Dateien im", "&7Schematic-Ordner ab und",
                            "&7lies die Dateien neu ein."),
                    "info"));
        }
        // Slot 45 clears the assignment through the "wizard_cube_none:" branch.
        inventory.setItem(45, ItemUtil.createMenuItem(plugin, Material.GRAY_DYE,
                "&7Keine Schematic",
                List.of("&7Entfernt die aktuelle Zuordnung."),
                "wizard_cube_none:" + team.getId()));
        inventory.setItem(49, ItemUtil.createMenuItem(plugin, Material.ARROW,
                "&eZurueck zu den Teams",
                List.of("&7Zur Team-Auswahl."), "wizard_cube_back_teams"));
        player.openInventory(inventory);
    }

    /**
     * Parses "teamId:encodedName", decodes the name, resolves the team and the stored file name,
     * rejects a file owned by another team, then assigns it, saves the teams and marks the cube
     * for a new paste.
     */
    private void handleCubeAssignment(Player player, String action) {
        String payload = action.substring("wizard_cube_assign:".length());
        int separator = payload.indexOf(':');
        // Rejects a missing ':' or an empty team id (separator <= 0) and an empty encoded part
        // (separator at the end). Example: "red:" has its separator at 3 with length 4 and is
        // rejected. A team id must not contain ':' because the split uses the first one.
        if (separator <= 0 || separator >= payload.length() - 1) {
            player.sendMessage(TextUtil.color("&cUngueltige Schematic-Aktion."));
            openCubeTeamSelection(player);
            return;
        }

        String teamId = payload.substring(0, separator);
        String encoded = payload.substring(separator + 1);
        String schematic;
        try {
            // Invalid Base64 throws IllegalArgumentException, which leads back to the team's
            // details with a message.
            schematic = new String(
                    Base64.getUrlDecoder().decode(encoded),
                    StandardCharsets.UTF_8
            );
        } catch (IllegalArgumentException exception) {
            player.sendMessage(TextUtil.color("&cSchematic-Name konnte nicht gelesen werden."));
            openCubeTeamDetails(player, teamId);
            return;
        }

        ClashTeam team = plugin.getTeamManager().getTeam(teamId);
        // The schematic manager's result is what gets stored; a null result is treated as "not
        // found".
        String exact = plugin.getSchematicManager().findExactName(schematic);
        if (team == null || exact == null) {
            player.sendMessage(TextUtil.color("&cTeam oder Schematic wurde nicht gefunden."));
            openCubeTeamSelection(player);
            return;
        }

        // Checked again on the server side, since the menu may be stale when another admin
        // assigned the file in the meantime.
        ClashTeam owner = getSchematicOwner(exact, team.getId());
        if (owner != null) {
            player.sendMessage(TextUtil.color("&cDiese Schematic ist bereits dem Team "
                    + owner.getColor() + owner.getDisplayName() + " &czugewiesen."));
            openCubeTeamDetails(player, team.getId());
            return;
        }

        team.setSchematicName(exact);
        plugin.getTeamManager().saveTeams();
        plugin.getCubeManager().markTeamCubeNeedsPaste(team.getId());
        openCubeTeamDetails(player, team.getId());
    }

    /**
     * Returns the first team other than the excluded one whose schematic matches, ignoring case on
     * both the file name and the team id; a null or blank name has no owner.
     */
    private ClashTeam getSchematicOwner(String schematic, String excludedTeamId) {
        if (schematic == null || schematic.isBlank()) {
            return null;
        }
        for (ClashTeam candidate : plugin.getTeamManager().getTeams()) {
            if (candidate.getId().equalsIgnoreCase(excludedTeamId)) {
                continue;
            }
            String assigned = candidate.getSchematicName();
            if (assigned != null && assigned.equalsIgnoreCase(schematic)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Reports every team without a schematic and each repeated file name. Names are lower-cased
     * with Locale.ROOT, so "Base.schem" and "base.schem" count as the same file and yield one
     * problem for the second team.
     */
    private List<String> validateSchematicAssignments() {
        List<String> problems = new ArrayList<>();
        Set<String> used = new HashSet<>();
        for (ClashTeam team : plugin.getTeamManager().getTeams()) {
            String schematic = team.getSchematicName();
            if (schematic == null || schematic.isBlank()) {
                problems.add("Team " + team.getDisplayName() + " hat keine Schematic.");
                continue;
            }
            String normalized = schematic.toLowerCase(Locale.ROOT);
            if (!used.add(normalized)) {
                problems.add("Schematic " + schematic + " ist mehrfach vergeben.");
            }
        }
        return problems;
    }

    /**
     * Collects the blocking problems for the finish step: WorldEdit, schedule, rules, player pool,
     * teams and memberships always, and schematic assignments and generation settings only while
     * cubes are enabled.
     */
    private List<String> finalProblems() {
        List<String> problems = new ArrayList<>();
        if (!plugin.getWorldEditHook().isWorldEditInstalled()) {
            problems.add("WorldEdit fehlt.");
        }
        problems.addAll(advancedMenus.validateSchedule());
        problems.addAll(advancedMenus.validateRules());
        int playerCount = plugin.getTeamManager().getRegisteredPlayers().size();
        if (playerCount < 2) {
            problems.add("Spielerpool: " + playerCount + "/2 Spieler");
        }
        int teams = plugin.getTeamManager().getTeamCount();
        if (teams < 2) {
            problems.add("Mindestens zwei Teams fehlen: " + teams + "/2");
        }
        for (ClashTeam team : plugin.getTeamManager().getTeams()) {
            if (team.getMemberCount() <= 0) {
                problems.add("Team " + team.getDisplayName() + " ist leer.");
            }
        }
        for (RegisteredPlayer registeredPlayer : plugin.getTeamManager().getRegisteredPlayers()) {
            if (plugin.getTeamManager().getTeamOf(registeredPlayer.getUuid()) == null) {
                problems.add("Spieler " + registeredPlayer.getName() + " hat noch kein Team.");
            }
        }
        if (usesCubes()) {
            problems.addAll(validateSchematicAssignments());
            problems.addAll(advancedMenus.validateGeneration());
        }
        return problems;
    }

    /**
     * With cubes: eight content steps plus finish; without: six plus finish, because the cube and
     * generation steps drop out.
     */
    private int getTotalSteps() {
        return usesCubes() ? 9 : 7;
    }

    /**
     * Fixed at 5, which matches stepType only in the cube layout.
     */
    private int cubeStepNumber() {
        return 5;
    }

    /**
     * Steps 1 to 4 are the same in both layouts; later numbers shift when cubes are off. Any
     * number not mapped, including 0 or one past the end, becomes "finish".
     */
    private String stepType(int step) {
        if (step == 1) {
            return "basics";
        }
        if (step == 2) {
            return "schedule";
        }
        if (step == 3) {
            return "players";
        }
        if (step == 4) {
            return "teams";
        }
        if (usesCubes()) {
            return switch (step) {
                case 5 -> "cubes";
                case 6 -> "generation";
                case 7 -> "combat";
                case 8 -> "rules";
                default -> "finish";
            };
        }
        return switch (step) {
            case 5 -> "combat";
            case 6 -> "rules";
            default -> "finish";
        };
    }

    /**
     * A missing key counts as enabled, so the nine-step layout is the default.
     */
    private boolean usesCubes() {
        return plugin.getConfig().getBoolean("setup.features.cubes-enabled", true);
    }

    private void adjust(String path, int delta) {
        // A missing key starts from 24, not 0. The result is clamped to the bounds of the Combat
        // menu: 5..300 for the combat tag, 1..9999 for the logout ban and 0..9999 for death bans.
        int current = plugin.getConfig().getInt(path, 24);
        int min = path.equals("combat.tag-seconds") ? 5 : path.equals("combat.logout-ban-hours") ? 1 : 0;
        int max = path.equals("combat.tag-seconds") ? 300 : 9999;
        // Example: combat tag at 5 and minus 5 gives 0, which is raised to 5; a missing logout-ban
        // key and plus 1 gives 25.
        plugin.getConfig().set(path, Math.max(min, Math.min(max, current + delta)));
        plugin.saveConfig();
    }

    /**
     * Every slot gets a grey pane with the "info" action, so unused slots never trigger anything.
     */
    private void fillBackground(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, ItemUtil.createMenuItem(plugin,
                    Material.GRAY_STAINED_GLASS_PANE, "&8", List.of(), "info"));
        }
    }

    /**
     * Marks the session active and rewrites the current step, saving both before the player leaves
     * for another menu, so the close listener and the next open return here.
     */
    private void rememberReturnStep(Player player) {
        activeSessions.add(player.getUniqueId());
        setStep(player, getCurrentStep(player));
    }

    /**
     * Clamps to 1..total, updates the shared default step and, for a given player, their own
     * entry, then saves. Example: step 12 with cubes on is stored as 9.
     */
    private void setStep(Player player, int step) {
        int safe = Math.max(1, Math.min(getTotalSteps(), step));
        defaultStep = safe;
        if (player != null) {
            playerSteps.put(player.getUniqueId(), safe);
        }
        save();
    }

    /**
     * A missing file on an existing installation means setup counts as completed, while on a fresh
     * installation it starts at step 1; in both cases the file is written at once.
     */
    private void load(boolean freshInstallation) {
        if (!file.exists()) {
            completed = !freshInstallation;
            defaultStep = 1;
            save();
            return;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        completed = config.getBoolean("completed", false);
        // Only the lower bound is enforced; a too high step is clamped later when it is set or
        // opened.
        defaultStep = Math.max(1, config.getInt("current-step", 1));
        lastGenerationError = config.getString("last-generation-error", "");
        skippedSteps.addAll(config.getIntegerList("skipped-steps"));

        ConfigurationSection players = config.getConfigurationSection("players");
        if (players != null) {
            // Keys that are not valid UUIDs are skipped silently; a player without a stored step
            // falls back to the default step.
            for (String key : players.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    playerSteps.put(uuid, players.getInt(key + ".step", defaultStep));
                    if (players.getBoolean(key + ".active", false)) {
                        activeSessions.add(uuid);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    /**
     * Rewrites the whole file from memory on each call, so the file always mirrors the current
     * fields.
     */
    private void save() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("completed", completed);
        config.set("current-step", defaultStep);
        config.set("skipped-steps", new ArrayList<>(skippedSteps));
        config.set("last-generation-error", lastGenerationError);
        config.set("cubes-enabled", usesCubes());
        config.set("last-saved-at", System.currentTimeMillis());
        // Union of both sets, so a player with only an active flag is written too, with the
        // default step.
        Set<UUID> playerIds = new HashSet<>();
        playerIds.addAll(playerSteps.keySet());
        playerIds.addAll(activeSessions);
        for (UUID uuid : playerIds) {
            String path = "players." + uuid;
            config.set(path + ".step", playerSteps.getOrDefault(uuid, defaultStep));
            config.set(path + ".active", activeSessions.contains(uuid));
        }
        try {
            File parent = file.getParentFile();
            // Creates the world data folder if it does not exist yet, so saving does not fail on
            // the missing directory.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            config.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("setup-wizard.yml konnte nicht gespeichert werden: "
                    + exception.getMessage());
        }
    }
}
