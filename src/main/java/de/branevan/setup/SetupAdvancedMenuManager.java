/*
 * Drives the advanced part of the setup wizard: three 54-slot chest menus for event times, cube
 * generation and event rules, plus validators that report problems as readable lines. Clicks
 * arrive as action strings in handleAction, which opens a submenu, passes a schedule slot to chat
 * input, or changes a setting, saves the config and reopens the wizard through returnToWizard. The
 * render methods read live values from the plugin config, the cube manager and the phase manager
 * on every call, so a reopened menu always shows the stored state. Generation changes first pass
 * through ensureGenerationEditable, which blocks them once the wizard reports completion, while
 * rule toggles and the border stay editable.
 */
package de.branevan.setup;

import de.branevan.BraneVanPlugin;
import de.branevan.gui.BraneVanMenuHolder;
import de.branevan.util.ItemUtil;
import de.branevan.util.TextUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class SetupAdvancedMenuManager {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /**
     * The four schedule phases in chronological order; the index is shared with SCHEDULE_NAMES,
     * the wizard_adv_time_* cases and addTime, and validateSchedule depends on this order to
     * require each time to fall after the one before it. The last path segment also names the
     * phase's configured flag.
     */
    private static final String[] SCHEDULE_PATHS = {"event.schedule.lobby", "event.schedule.protection", "event.schedule.main", "event.schedule.finale"};
    /**
     * Display names, index-aligned with SCHEDULE_PATHS, used in validation messages, item titles
     * and the chat input prompt.
     */
    private static final String[] SCHEDULE_NAMES = {"Lobby-Start", "Startschutz", "Hauptphase", "Finale"};

    private final BraneVanPlugin plugin;

    public SetupAdvancedMenuManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns false only for a null player or action, or an action without the wizard_adv_ prefix,
     * so the caller can route it elsewhere; every prefixed action returns true, including unknown
     * ones, which get an error message and the wizard reopened.
     */
    public boolean handleAction(Player player, String action) {
        if (player == null || action == null || !action.startsWith("wizard_adv_")) {
            return false;
        }
        switch (action) {
            case "wizard_adv_schedule_open" -> openScheduleMenu(player);
            case "wizard_adv_generation_open" -> openGenerationMenu(player);
            case "wizard_adv_rules_open" -> openRulesMenu(player);
            case "wizard_adv_back" -> returnToWizard(player);
            case "wizard_adv_time_lobby" -> beginScheduleInput(player, 0);
            case "wizard_adv_time_protection" -> beginScheduleInput(player, 1);
            case "wizard_adv_time_main" -> beginScheduleInput(player, 2);
            case "wizard_adv_time_finale" -> beginScheduleInput(player, 3);
            // Each generation case applies one fixed step to the cube manager, calls saveConfig,
            // then returnToWizard; when ensureGenerationEditable refuses, nothing changes and the
            // player is left in the cubes menu it opened.
            case "wizard_adv_radius_minus" -> {
                if (ensureGenerationEditable(player)) {
                    plugin.getCubeManager().adjustSpawnRadius(-250);
                    plugin.saveConfig();
                    returnToWizard(player);
                }
            }
            case "wizard_adv_radius_plus" -> {
                if (ensureGenerationEditable(player)) {
                    plugin.getCubeManager().adjustSpawnRadius(250);
                    plugin.saveConfig();
                    returnToWizard(player);
                }
            }
            case "wizard_adv_max_radius_minus" -> {
                if (ensureGenerationEditable(player)) {
                    plugin.getCubeManager().adjustMaximumSearchRadius(-500);
                    plugin.saveConfig();
                    returnToWizard(player);
                }
            }
            case "wizard_adv_max_radius_plus" -> {
                if (ensureGenerationEditable(player)) {
                    plugin.getCubeManager().adjustMaximumSearchRadius(500);
                    plugin.saveConfig();
                    returnToWizard(player);
                }
            }
            case "wizard_adv_depth_minus" -> {
                if (ensureGenerationEditable(player)) {
                    plugin.getCubeManager().adjustUndergroundDepth(-10);
                    plugin.saveConfig();
                    returnToWizard(player);
                }
            }
            case "wizard_adv_depth_plus" -> {
                if (ensureGenerationEditable(player)) {
                    plugin.getCubeManager().adjustUndergroundDepth(10);
                    plugin.saveConfig();
                    returnToWizard(player);
                }
            }
            case "wizard_adv_distance_minus" -> {
                if (ensureGenerationEditable(player)) {
                    plugin.getCubeManager().adjustMinimumDistance(-50);
                    plugin.saveConfig();
                    returnToWizard(player);
                }
            }
            case "wizard_adv_distance_plus" -> {
                if (ensureGenerationEditable(player)) {
                    plugin.getCubeManager().adjustMinimumDistance(50);
                    plugin.saveConfig();
                    returnToWizard(player);
                }
            }
            // No saveConfig here because adjustRestartOfflineDelay clamps and saves on its own.
            case "wizard_adv_restart_delay_minus" -> {
                if (ensureGenerationEditable(player)) {
                    adjustRestartOfflineDelay(-10);
                    returnToWizard(player);
                }
            }
            case "wizard_adv_restart_delay_plus" -> {
                if (ensureGenerationEditable(player)) {
                    adjustRestartOfflineDelay(10);
                    returnToWizard(player);
                }
            }
            case "wizard_adv_chunks_toggle" -> {
                if (ensureGenerationEditable(player)) {
                    plugin.getCubeManager().toggleKeepBaseChunksLoaded();
                    plugin.saveConfig();
                    returnToWizard(player);
                }
            }
            // The rules menu's border item sends this click action, which adds 100 like
            // border_plus; border changes skip ensureGenerationEditable, so they work after setup
            // completes too.
            case "wizard_adv_border_click" -> {
                adjustBorder(100);
                returnToWizard(player);
            }
            case "wizard_adv_border_minus" -> {
                adjustBorder(-100);
                returnToWizard(player);
            }
            case "wizard_adv_border_plus" -> {
                adjustBorder(100);
                returnToWizard(player);
            }
            // Toggles read the current value with the same default the rules menu shows, then
            // store the negation; with finale.team-win absent it reads true, so the first click
            // stores false.
            case "wizard_adv_victory_toggle" -> {
                boolean next = !plugin.getConfig().getBoolean("finale.team-win", true);
                plugin.getConfig().set("finale.team-win", next);
                plugin.saveConfig();
                returnToWizard(player);
            }
            case "wizard_adv_day_toggle" -> {
                boolean next = !plugin.getConfig().getBoolean("finale.lock-daylight", true);
                plugin.getConfig().set("finale.lock-daylight", next);
                plugin.saveConfig();
                returnToWizard(player);
            }
            case "wizard_adv_crystal_pvp_toggle" -> {
                boolean next = !plugin.getConfig().getBoolean("event-rules.crystal-pvp-disabled", false);
                plugin.getConfig().set("event-rules.crystal-pvp-disabled", next);
                plugin.saveConfig();
                returnToWizard(player);
            }
            case "wizard_adv_end_lock_toggle" -> {
                boolean next = !plugin.getConfig().getBoolean("event-rules.end-locked", false);
                plugin.getConfig().set("event-rules.end-locked", next);
                plugin.saveConfig();
                returnToWizard(player);
            }
            // Besides flipping the flag, this calls resetAutomaticCenter on the main island
            // manager, after the config change and before the save.
            case "wizard_adv_height_toggle" -> {
                boolean next = !plugin.getConfig().getBoolean("main-island.place-near-max-height", true);
                plugin.getConfig().set("main-island.place-near-max-height", next);
                plugin.getMainIslandManager().resetAutomaticCenter();
                plugin.saveConfig();
                returnToWizard(player);
            }
            // Reached for any wizard_adv_ action not listed above; the action text is echoed to
            // the player.
            default -> {
                player.sendMessage(TextUtil.color("&cUnbekannte Grundeinstellungs-Aktion: &f" + action));
                returnToWizard(player);
            }
        }
        return true;
    }

    /**
     * Runs two passes over the four phases. The first records a problem and a null slot for an
     * unset configured flag or an unreadable time, and flags times too close to now but still
     * keeps them; the second compares each neighbouring pair. A pair with a null is skipped, so
     * with lobby at now+1h, protection null and main at now+2h, lobby and main are never compared
     * with each other.
     */
    public List<String> validateSchedule() {
        List<String> problems = new ArrayList<>();
        List<LocalDateTime> values = new ArrayList<>();
        // Taken once so all four provisional lookups and every 30-second check use the same
        // instant.
        LocalDateTime provisionalAnchor = LocalDateTime.now();
        for (int index = 0; index < SCHEDULE_PATHS.length; index++) {
            if (!isScheduleConfigured(index)) {
                problems.add(SCHEDULE_NAMES[index] + ": Einrichtung erforderlich.");
                values.add(null);
                continue;
            }
            LocalDateTime value = plugin.getPhaseManager().getProvisionalScheduleTime(SCHEDULE_PATHS[index], provisionalAnchor);
            if (value == null) {
                problems.add(SCHEDULE_NAMES[index] + " fehlt oder ist ungueltig.");
                values.add(null);
                continue;
            }
            // The margin is strict: with an anchor of 18:00:00, a value of 18:00:30 is reported
            // and 18:00:31 passes.
            if (!value.isAfter(provisionalAnchor.plusSeconds(30))) {
                problems.add(SCHEDULE_NAMES[index] + " liegt nicht ausreichend in der Zukunft.");
            }
            values.add(value);
        }
        for (int index = 1; index < values.size(); index++) {
            LocalDateTime previous = values.get(index - 1);
            LocalDateTime current = values.get(index);
            if (previous == null || current == null) {
                continue;
            }
            // isAfter is strict, so two phases set to the same minute are reported as out of
            // order.
            if (!current.isAfter(previous)) {
                problems.add(SCHEDULE_NAMES[index] + " muss nach " + SCHEDULE_NAMES[index - 1] + " liegen.");
            }
        }
        // Returns an unmodifiable copy; an empty list means the schedule is complete, which
        // renderScheduleControls uses to choose the green or red status item.
        return List.copyOf(problems);
    }

    /**
     * Checks each generation setting independently and collects every failing message: spawn
     * radius at least 250, depth at least 20, distance at least 80, maximum radius not below the
     * spawn radius, the required travel radius not above the maximum, distance not above the cube
     * manager's safe limit, and the offline delay within 0 to 600.
     */
    public List<String> validateGeneration() {
        List<String> problems = new ArrayList<>();
        if (plugin.getCubeManager().getSpawnRadius() < 250) {
            problems.add("Der Cube-Suchradius ist zu klein.");
        }
        if (plugin.getCubeManager().getUndergroundDepth() < 20) {
            problems.add("Die Untergrundtiefe muss mindestens 20 Bloecke betragen.");
        }
        if (plugin.getCubeManager().getMinimumDistance() < 80) {
            problems.add("Der Mindestabstand der Cubes ist zu klein.");
        }
        int maximumRadius = plugin.getCubeManager().getMaximumSearchRadius();
        // The required radius comes from the cube manager; the message below quotes it so the
        // admin sees the target, e.g. a required 3000 with a maximum of 2500 asks for at least
        // 3000.
        int requiredRadius = plugin.getCubeManager().getRequiredFairTravelRadius();
        if (maximumRadius < plugin.getCubeManager().getSpawnRadius()) {
            problems.add("Der maximale Suchradius muss mindestens so gross wie der Start-Suchradius sein.");
        }
        if (requiredRadius > maximumRadius) {
            problems.add("Der Mindestabstand ist fuer die aktuelle Teamanzahl zu gross. Mindestens "
                    + requiredRadius + " Bloecke Maximalradius erforderlich.");
        }
        if (plugin.getCubeManager().getMinimumDistance() > plugin.getCubeManager().getMaximumSafeMinimumDistance()) {
            problems.add("Der Mindestabstand ueberschreitet die sichere Grenze von "
                    + plugin.getCubeManager().getMaximumSafeMinimumDistance() + " Bloecken.");
        }
        // Same key and default 60 as renderGenerationControls and adjustRestartOfflineDelay, so an
        // unset value validates as 60.
        int offlineDelay = plugin.getConfig().getInt("setup.generation.restart-script-offline-delay-seconds", 60);
        // adjustRestartOfflineDelay clamps to this same range, so only a value stored by other
        // means can fail here.
        if (offlineDelay < 0 || offlineDelay > 600) {
            problems.add("Die Ausschaltpause muss zwischen 0 und 600 Sekunden liegen.");
        }
        return List.copyOf(problems);
    }

    /**
     * The only rule checked is the lower border bound of 100, the same floor adjustBorder clamps
     * to; the default 1000 passes.
     */
    public List<String> validateRules() {
        List<String> problems = new ArrayList<>();
        int border = plugin.getConfig().getInt("event.worldborder-size", 1000);
        if (border < 100) {
            problems.add("Die Startschutz-Worldborder muss mindestens 100 Bloecke gross sein.");
        }
        return List.copyOf(problems);
    }

    /**
     * Places the four time items at slots 10, 12, 14 and 16, a format help item at 22, a status
     * item at 31 and the winner-ends-event note at 33; it never fills or opens the inventory, so
     * callers provide filler and the back button.
     */
    public void renderScheduleControls(Inventory inventory) {
        addTime(inventory, 10, Material.LIME_DYE, 0, "wizard_adv_time_lobby");
        addTime(inventory, 12, Material.SHIELD, 1, "wizard_adv_time_protection");
        addTime(inventory, 14, Material.IRON_SWORD, 2, "wizard_adv_time_main");
        addTime(inventory, 16, Material.END_CRYSTAL, 3, "wizard_adv_time_finale");
        inventory.setItem(22, ItemUtil.createMenuItem(plugin, Material.PAPER, "&fEingabeformate", List.of(
                "&7Absolut: &f2026-08-05 18:00",
                "&7Relativ: &fin 30m, in 2h, in 3d",
                "&7Relative Zeiten starten erst nach",
                "&7Generierung, Neustart und Freigabe.",
                "&7Feste Zeitpunkte laufen offline weiter.",
                "",
                "&7Jeder Zeitpunkt muss einmal",
                "&7bewusst angeklickt und gesetzt werden."
        ), "info"));
        // Validated on each render, so the status pane reflects the config at the moment the menu
        // is built.
        List<String> problems = validateSchedule();
        inventory.setItem(31, ItemUtil.createMenuItem(
                plugin,
                problems.isEmpty() ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE,
                problems.isEmpty() ? "&aEventzeiten vollstaendig" : "&cEinrichtung erforderlich",
                problems.isEmpty()
                        ? List.of("&7Alle vier Zeitpunkte liegen", "&7in der Zukunft und folgen", "&7in korrekter Reihenfolge.")
                        : buildProblemLore(problems),
                "info"
        ));
        inventory.setItem(33, ItemUtil.createMenuItem(
                plugin,
                Material.NETHER_STAR,
                "&6Event-Ende durch Gewinner",
                List.of(
                        "&7Es gibt keine feste Endzeit.",
                        "&7Das Finale endet automatisch,",
                        "&7sobald nur noch das letzte Team",
                        "&7oder der letzte Spieler lebt."
                ),
                "info"
        ));
    }

    public void renderGenerationControls(Inventory inventory) {
        // The step shown in each lore (250, 500, 10, 50) matches the delta the corresponding minus
        // and plus cases in handleAction apply.
        addClickNumberControl(inventory, 10, Material.COMPASS, "&bStart-Suchradius", plugin.getCubeManager().getSpawnRadius() + " Bloecke", "wizard_adv_radius_click", 250,
                "&7Hier beginnt die erste Suchrunde.",
                "&7Spaetere Versuche erweitern die Suche."
        );
        addClickNumberControl(inventory, 12, Material.RECOVERY_COMPASS, "&dMaximaler Suchradius", plugin.getCubeManager().getMaximumSearchRadius() + " Bloecke", "wizard_adv_max_radius_click", 500,
                "&7Spaetestens hier endet die Suche.",
                "&7Erforderlich aktuell: &f" + plugin.getCubeManager().getRequiredFairTravelRadius() + " Bloecke"
        );
        // Depth is placed at slot 16 and distance at 14, so the visual order differs from the
        // order of these calls.
        addClickNumberControl(inventory, 16, Material.DEEPSLATE_BRICKS, "&6Untergrundtiefe", plugin.getCubeManager().getUndergroundDepth() + " Bloecke", "wizard_adv_depth_click", 10,
                "&7Tiefe der Cube-Mitte unter",
                "&7der gefundenen Landoberflaeche."
        );
        addClickNumberControl(inventory, 14, Material.IRON_BARS, "&eMindestabstand", plugin.getCubeManager().getMinimumDistance() + " Bloecke", "wizard_adv_distance_click", 50,
                "&7Abstand zwischen zwei Team-Cubes.",
                "&7Sichere Obergrenze aktuell: &f" + plugin.getCubeManager().getMaximumSafeMinimumDistance() + " Bloecke"
        );
        // The dye colour and the "Aktuell" line both come from isKeepBaseChunksLoaded, which the
        // chunks_toggle action flips.
        inventory.setItem(20, ItemUtil.createMenuItem(
                plugin,
                plugin.getCubeManager().isKeepBaseChunksLoaded() ? Material.LIME_DYE : Material.GRAY_DYE,
                "&bBasen dauerhaft laden",
                List.of(
                        "&7Aktuell: &f" + plugin.getCubeManager().isKeepBaseChunksLoaded(),
                        "&7Standard: &aaktiviert",
                        "&7Damit Redstone, Farmen und der",
                        "&7Teamstrahl jederzeit aktiv bleiben.",
                        "&7Nur bei knappen Ressourcen ausstellen.",
                        "",
                        "&eKlick: umschalten"
                ),
                "wizard_adv_chunks_toggle"
        ));
        // Read with default 60 so an unset delay shows the same value the validator assumes.
        int offlineDelay = plugin.getConfig().getInt("setup.generation.restart-script-offline-delay-seconds", 60);
        inventory.setItem(24, ItemUtil.createMenuItem(
                plugin,
                Material.CLOCK,
                "&6Ausschaltpause nach Generierung",
                List.of(
                        "&7Aktuell: &f" + offlineDelay + " Sekunden",
                        "",
                        "&7Der Restart-Helfer wartet zuerst,",
                        "&7bis die alte Java-Prozess-ID",
                        "&7wirklich nicht mehr existiert.",
                        "&7Erst danach beginnt diese Pause.",
                        "",
                        "&aEmpfehlung: &f60 Sekunden",
                        "&720 Sekunden fuer kurze Tests,",
                        "&7120 Sekunden bei traeger RAM-Anzeige.",
                        "",
                        "&aLinksklick: &f+10 Sekunden",
                        "&cRechtsklick: &f-10 Sekunden"
                ),
                "wizard_adv_restart_delay_click"
        ));
        // validateGeneration runs here only to choose the final verdict line; its individual
        // messages are not shown in this item.
        inventory.setItem(22, ItemUtil.createMenuItem(plugin, Material.MAP, "&aSuch- und Fairnesspruefung", List.of(
                "&7Maximalradius: &f" + plugin.getCubeManager().getMaximumSearchRadius(),
                "&7Aktuell erforderlich: &f" + plugin.getCubeManager().getRequiredFairTravelRadius(),
                "&7Abstand-Obergrenze: &f" + plugin.getCubeManager().getMaximumSafeMinimumDistance(),
                "",
                validateGeneration().isEmpty()
                        ? "&aDie Kombination ist plausibel."
                        : "&cDie Kombination muss korrigiert werden."
        ), "info"));
        inventory.setItem(30, ItemUtil.createMenuItem(plugin, Material.WRITABLE_BOOK, "&fDauerhafte settings.toml", List.of(
                "&7Alle Einstellungen aus den Menues",
                "&7werden sofort dauerhaft in",
                "&fplugins/BraneVan/settings.toml",
                "&7gespeichert und dort erklaert.",
                "",
                "&7Manuelle Aenderungen werden beim",
                "&7Serverstart oder mit &f/cc reload",
                "&7uebernommen."
        ), "info"));
        inventory.setItem(32, ItemUtil.createMenuItem(plugin, Material.REDSTONE_TORCH, "&eSicherer Neustartablauf", List.of(
                "&71. Welten und Einstellungen speichern",
                "&72. Alten Java-Prozess beenden",
                "&73. Verschwinden der Prozess-ID pruefen",
                "&74. Eingestellte Ausschaltpause abwarten",
                "&75. Server automatisch neu starten",
                "",
                "&7Die Pause laeuft nicht waehrend",
                "&7des Herunterfahrens ab."
        ), "info"));
    }

    /**
     * Builds the rules menu from the config: the border item, toggles for victory mode, daylight,
     * main island height, crystal PvP and End access, and info items, with the summary at slot 22
     * repeating each current value.
     */
    public void renderRulesControls(Inventory inventory) {
        int border = plugin.getConfig().getInt("event.worldborder-size", 1000);
        // The phase manager's effective size is rounded up, so 1234.2 becomes 1235; compared to a
        // configured 1000, the item then reports the border was widened to 1235 x 1235.
        int effectiveBorder = (int) Math.ceil(plugin.getPhaseManager().getEffectiveEventWorldBorderSize());
        String effectiveBorderLine = effectiveBorder > border
                ? "&7Automatisch sicher erweitert: &f" + effectiveBorder + " x " + effectiveBorder
                : "&7Alle Cubes liegen sicher innerhalb.";
        // Each default here matches the one handleAction uses when flipping the same key, so the
        // shown state is the state a click will invert.
        boolean teamWin = plugin.getConfig().getBoolean("finale.team-win", true);
        boolean lockDay = plugin.getConfig().getBoolean("finale.lock-daylight", true);
        boolean nearMaxHeight = plugin.getConfig().getBoolean("main-island.place-near-max-height", true);
        boolean crystalPvpDisabled = plugin.getConfig().getBoolean("event-rules.crystal-pvp-disabled", false);
        boolean endLocked = plugin.getConfig().getBoolean("event-rules.end-locked", false);
        inventory.setItem(12, ItemUtil.createMenuItem(plugin, Material.OBSIDIAN, "&bStartschutz-Bereich", List.of(
                "&7Eingestellt: &f" + border + " x " + border,
                effectiveBorderLine,
                "&7Gilt nur waehrend des Startschutzes.",
                "&aHauptphase: &fkeine Worldborder",
                "&5Finale: &fseparate Finale-Worldborder",
                "",
                "&aLinksklick: &f+100 Bloecke",
                "&cRechtsklick: &f-100 Bloecke"
        ), "wizard_adv_border_click"));
        inventory.setItem(20, ItemUtil.createMenuItem(plugin, teamWin ? Material.WHITE_BANNER : Material.PLAYER_HEAD, "&6Siegesmodus", List.of(
                "&7Aktuell: &f" + (teamWin ? "Letztes Team" : "Letzter Spieler"),
                "",
                teamWin
                        ? "&7Das letzte lebende Team gewinnt."
                        : "&7Genau ein Spieler muss uebrig bleiben.",
                "",
                "&eKlick: Modus wechseln"
        ), "wizard_adv_victory_toggle"));
        inventory.setItem(30, ItemUtil.createMenuItem(plugin, nearMaxHeight ? Material.LIME_DYE : Material.GRAY_DYE, "&dHauptinsel nahe Bauhoehe", List.of(
                "&7Aktuell: &f" + nearMaxHeight,
                "&7Die echte Schematic-Hoehe",
                "&7wird automatisch beruecksichtigt.",
                "&7Nichts wird abgeschnitten.",
                "",
                "&eKlick: umschalten"
        ), "wizard_adv_height_toggle"));
        inventory.setItem(14, ItemUtil.createMenuItem(plugin, lockDay ? Material.SUNFLOWER : Material.CLOCK, "&eFinale dauerhaft Tag", List.of(
                "&7Aktuell: &f" + lockDay,
                "&7Der vorherige Zyklus wird",
                "&7nach dem Finale wiederhergestellt.",
                "",
                "&eKlick: umschalten"
        ), "wizard_adv_day_toggle"));
        // Both the icon and the status text follow crystalPvpDisabled, so a red AUS means the flag
        // is false.
        inventory.setItem(28, ItemUtil.createMenuItem(plugin, crystalPvpDisabled ? Material.BARRIER : Material.END_CRYSTAL,
                "&dCrystal-PvP-Sperre",
                List.of(
                        "&7Aktuell: " + (crystalPvpDisabled ? "&aAN &7(Crystals harmlos)" : "&cAUS &7(normales Crystal-PvP)"),
                        "",
                        "&7Bei AN duerfen Endkristalle weiter",
                        "&7gesetzt und zerstoert werden, aber",
                        "&7Explosion, Schaden und Blockschaden",
                        "&7werden vollstaendig unterdrueckt.",
                        "",
                        "&eKlick: umschalten"
                ),
                "wizard_adv_crystal_pvp_toggle"));
        inventory.setItem(34, ItemUtil.createMenuItem(plugin, endLocked ? Material.BARRIER : Material.END_PORTAL_FRAME,
                "&5End sperren",
                List.of(
                        "&7Aktuell: " + (endLocked ? "&aAN &7(End gesperrt)" : "&cAUS &7(End erreichbar)"),
                        "",
                        "&7Bei AN wird jeder Eintritt in",
                        "&7die End-Dimension blockiert.",
                        "&7Wer bereits im End ist, darf",
                        "&7weiterhin zurueckkehren.",
                        "",
                        "&eKlick: umschalten"
                ),
                "wizard_adv_end_lock_toggle"));
        // Fixed info item with action "info"; its text does not depend on any setting.
        inventory.setItem(24, ItemUtil.createMenuItem(plugin, Material.SHIELD, "&bAutomatische Schutzregeln", List.of(
                "&7Team-Schaden bleibt bis",
                "&7zum erlaubten Finale-Zeitpunkt aus.",
                "&7Der Gewinner wird vor der",
                "&7Siegesanimation unverwundbar.",
                "&7Mobs erhalten keinen",
                "&7Worldborder-Schaden."
        ), "info"));
        // Only the ending condition line varies, following the same team-win flag as the victory
        // toggle.
        inventory.setItem(32, ItemUtil.createMenuItem(plugin, Material.TARGET, "&aAutomatisches Event-Ende", List.of(
                "&7Keine feste Endzeit.",
                "&7Nach dem Finale endet das Event,",
                teamWin ? "&7sobald nur noch ein Team lebt." : "&7sobald nur noch ein Spieler lebt.",
                "&7Danach startet automatisch",
                "&7die Gewinner-Auswertung."
        ), "info"));
        inventory.setItem(22, ItemUtil.createMenuItem(plugin, Material.RECOVERY_COMPASS, "&6Regel-Zentrale", List.of(
                "&7Mindestbereich: &f" + border + " x " + border,
                "&7Effektiv sicher: &f" + effectiveBorder + " x " + effectiveBorder,
                "&7Sieger: &f" + (teamWin ? "letztes Team" : "letzter Spieler"),
                "&7Finale bei Tag: &f" + lockDay,
                "&7Hauptinsel oben: &f" + nearMaxHeight,
                "&7Crystal-PvP-Sperre: " + (crystalPvpDisabled ? "&aAN" : "&cAUS"),
                "&7End-Sperre: " + (endLocked ? "&aAN" : "&cAUS"),
                "&7Teleport-Schutz: &afest aktiv",
                "&7Event-Ende: &fautomatisch",
                "",
                "&8Acht Grundregeln im Ring;",
                "&8Exploit-Schutz unter der Zentrale."
        ), "info"));
        // Fixed description with no click action beyond "info", placed under the summary at slot
        // 22.
        inventory.setItem(40, ItemUtil.createMenuItem(plugin, Material.SHIELD, "&5Teleport-Schutz fest aktiv", List.of(
                "&7Enderperlen bleiben immer auf",
                "&7der getroffenen Seite einer Wand.",
                "&7Ziele ohne freie Spieler-Hitbox",
                "&7werden vollstaendig abgebrochen.",
                "",
                "&7Chorusfruechte sind gesperrt;",
                "&7auch ein dennoch ausgeloester",
                "&7Chorus-Teleport wird verworfen.",
                "",
                "&aDiese Sicherheitsregel kann",
                "&anicht versehentlich deaktiviert werden."
        ), "info"));
    }

    /**
     * The order matters: fill covers every slot first, render then overwrites specific slots, and
     * addBack sets slot 49 last; filling after rendering would erase the controls.
     */
    private void openScheduleMenu(Player player) {
        Inventory inventory = BraneVanMenuHolder.create(54, TextUtil.color("&8Eventzeiten"));
        fill(inventory);
        renderScheduleControls(inventory);
        addBack(inventory);
        player.openInventory(inventory);
    }

    private void openGenerationMenu(Player player) {
        Inventory inventory = BraneVanMenuHolder.create(54, TextUtil.color("&8Cube-Generation"));
        fill(inventory);
        renderGenerationControls(inventory);
        addBack(inventory);
        player.openInventory(inventory);
    }

    private void openRulesMenu(Player player) {
        Inventory inventory = BraneVanMenuHolder.create(54, TextUtil.color("&8Event-Regeln"));
        fill(inventory);
        renderRulesControls(inventory);
        addBack(inventory);
        player.openInventory(inventory);
    }

    /**
     * Slot 49 is the bottom-centre of a 54-slot menu; its action routes back through
     * returnToWizard, which saves settings before reopening the wizard.
     */
    private void addBack(Inventory inventory) {
        inventory.setItem(49, ItemUtil.createMenuItem(plugin, Material.ARROW, "&eZurueck", List.of("&7Zur Grundeinrichtung."), "wizard_adv_back"));
    }

    /**
     * Passes the config path and display name for the chosen phase to the chat input manager;
     * index must be 0 to 3.
     */
    private void beginScheduleInput(Player player, int index) {
        plugin.getChatInputManager().beginWizardScheduleInput(player, SCHEDULE_PATHS[index], SCHEDULE_NAMES[index]);
    }

    /**
     * An unconfigured phase ignores the given material and shows a red dye and red title, so an
     * unset time stands out even when a stored time exists; only the configured flag decides this.
     */
    private void addTime(Inventory inventory, int slot, Material material, int index, String action) {
        boolean configured = isScheduleConfigured(index);
        String current = configured
                ? plugin.getPhaseManager().getScheduleDisplayValue(SCHEDULE_PATHS[index])
                : "Einrichtung erforderlich";
        inventory.setItem(slot, ItemUtil.createMenuItem(plugin, configured ? material : Material.RED_DYE,
                configured ? "&e" + SCHEDULE_NAMES[index] : "&c" + SCHEDULE_NAMES[index],
                List.of("&7Aktuell: " + (configured ? "&f" + current : "&cEinrichtung erforderlich"), "&7Format: &fyyyy-MM-dd HH:mm", "&7Oder relativ: &fin 30m", "&8Relativ startet nach Serverfreigabe.", "", configured ? "&eKlick: Zeit aendern" : "&eKlick: Zeitpunkt festlegen"),
                action));
    }

    /**
     * Builds lore as current value, blank line, the description lines, blank line, then left-click
     * +step and right-click -step; the item carries a single action for both click types.
     */
    private void addClickNumberControl(Inventory inventory, int slot, Material material, String name, String value,
                                       String action, int step, String... description) {
        ArrayList<String> lore = new ArrayList<>();
        lore.add("&7Aktuell: &f" + value);
        lore.add("");
        for (String line : description) {
            lore.add(line);
        }
        lore.add("");
        lore.add("&aLinksklick: &f+" + step);
        lore.add("&cRechtsklick: &f-" + step);
        inventory.setItem(slot, ItemUtil.createMenuItem(plugin, material, name, lore, action));
    }

    /**
     * Lays out three items in one column: a plus button one row above center, the info item at
     * center and a minus button one row below, so center must be at least 9 and at most the
     * inventory size minus 10.
     */
    private void addNumberControl(Inventory inventory, int center, Material material, String name, String value,
                                  String minusAction, String plusAction, int step, String... description) {
        ArrayList<String> lore = new ArrayList<>();
        lore.add("&7Aktuell: &f" + value);
        lore.add("");
        for (String line : description) {
            lore.add(line);
        }
        inventory.setItem(center - 9, ItemUtil.createMenuItem(plugin, Material.LIME_DYE, "&a+ " + step, List.of("&7Wert erhoehen"), plusAction));
        inventory.setItem(center, ItemUtil.createMenuItem(plugin, material, name, lore, "info"));
        inventory.setItem(center + 9, ItemUtil.createMenuItem(plugin, Material.RED_DYE, "&c- " + step, List.of("&7Wert senken"), minusAction));
    }

    /**
     * Prefixes each problem with a red dash under a single heading line; returns a mutable list
     * the caller passes straight into the menu item.
     */
    private List<String> buildProblemLore(List<String> problems) {
        List<String> lore = new ArrayList<>();
        lore.add("&7Bitte korrigieren:");
        for (String problem : problems) {
            lore.add("&c- " + problem);
        }
        return lore;
    }

    /**
     * Clamps to 0..600 before storing: 595 plus 10 becomes 600, and 5 minus 10 becomes 0.
     */
    private void adjustRestartOfflineDelay(int delta) {
        int current = plugin.getConfig().getInt("setup.generation.restart-script-offline-delay-seconds", 60);
        int next = Math.max(0, Math.min(600, current + delta));
        plugin.getConfig().set("setup.generation.restart-script-offline-delay-seconds", next);
        plugin.saveConfig();
    }

    /**
     * Clamps to 100..20000: 150 minus 100 gives 50, which is stored as 100, and 19950 plus 100 is
     * stored as 20000.
     */
    private void adjustBorder(int delta) {
        int current = plugin.getConfig().getInt("event.worldborder-size", 1000);
        int next = Math.max(100, Math.min(20000, current + delta));
        plugin.getConfig().set("event.worldborder-size", next);
        plugin.saveConfig();
    }

    /**
     * Returns true while the wizard is not completed. Once it is, the player gets a message and
     * the admin cubes menu, and the false result makes handleAction skip both the change and
     * returnToWizard.
     */
    private boolean ensureGenerationEditable(Player player) {
        if (!plugin.getSetupWizardManager().isCompleted()) {
            return true;
        }
        player.sendMessage(TextUtil.color("&cDie globalen Generationsregeln sind nach der Grundeinrichtung gesperrt."));
        plugin.getAdminMenuManager().openCubesMenu(player);
        return false;
    }

    /**
     * The flag defaults to false, so a phase counts as configured only after something stores true
     * under its key, regardless of whether a time value exists.
     */
    private boolean isScheduleConfigured(int index) {
        return plugin.getConfig().getBoolean(scheduleConfiguredPath(index), false);
    }

    /**
     * Keeps the last path segment only: "event.schedule.main" maps to
     * "setup.schedule-configured.main".
     */
    private String scheduleConfiguredPath(int index) {
        String path = SCHEDULE_PATHS[index];
        String key = path.substring(path.lastIndexOf('.') + 1);
        return "setup.schedule-configured." + key;
    }

    /**
     * Saves all TOML settings first when that manager exists, then reopens the wizard, so every
     * successful action ends with both the config and those settings written.
     */
    private void returnToWizard(Player player) {
        if (plugin.getSettingsTomlManager() != null) {
            plugin.getSettingsTomlManager().saveAll();
        }
        plugin.getSetupWizardManager().open(player);
    }

    /**
     * Returns null for null, blank or non-matching input; the trimmed text must match FORMATTER
     * exactly, so a relative entry like "in 30m" also gives null, and any parse exception is
     * swallowed.
     */
    private LocalDateTime parse(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return LocalDateTime.parse(value.trim(), FORMATTER);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Every slot gets a gray pane with action "info", so a click on empty space still yields a
     * known action rather than none.
     */
    private void fill(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, ItemUtil.createMenuItem(plugin, Material.GRAY_STAINED_GLASS_PANE, "&8", List.of(), "info"));
        }
    }
}
