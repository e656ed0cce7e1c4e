/*
 * Listens to Bukkit inventory events and turns clicks in the plugin's admin menus into actions. A
 * menu is recognised by its holder type or its colour-stripped title; drags and creative-mode
 * inventory actions in such menus are cancelled outright. A click is cancelled and checked for the
 * admin permission, then the action string stored in the clicked item's persistent data is read.
 * Wizard actions go to the setup wizard manager and all others go to handleAction. handleAction
 * tests prefixed actions that carry a team id or UUID first, then exact names; most branches call
 * a manager, save config where needed, and reopen a menu so the view shows the new state.
 */
package de.branevan.gui;

import de.branevan.BraneVanPlugin;
import de.branevan.cube.CubeManager;
import de.branevan.island.MainIslandManager;
import de.branevan.team.ClashTeam;
import de.branevan.team.RegisteredPlayer;
import de.branevan.team.TeamAssignResult;
import de.branevan.util.TextUtil;

import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Stateless apart from the plugin reference, so one instance can serve every player; each event is
 * handled on its own with no data kept between clicks.
 */
public final class GuiListener implements Listener {

    /**
     * Single access point to every manager, the menu action key and the plugin config used by the
     * handlers below.
     */
    private final BraneVanPlugin plugin;

    public GuiListener(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        String title = stripTitle(event.getView().getTitle());
        // A menu is recognised either by its holder type or by its colour-stripped title. The
        // title check also covers menus opened without a BraneVanMenuHolder. Dragging is
        // blocked so items cannot be spread into the menu slots.
        if (event.getView().getTopInventory().getHolder() instanceof BraneVanMenuHolder || isBraneVanMenu(title)) {
            event.setCancelled(true);
        }
    }

    /**
     * InventoryCreativeEvent fires for creative-mode inventory actions; cancelling it in a menu
     * uses the same holder-or-title test as drags and clicks, so creative players cannot copy or
     * place menu items.
     */
    @EventHandler
    public void onCreativeInventory(InventoryCreativeEvent event) {
        String title = stripTitle(event.getView().getTitle());
        if (event.getView().getTopInventory().getHolder() instanceof BraneVanMenuHolder || isBraneVanMenu(title)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        String title = stripTitle(event.getView().getTitle());

        // The title is stripped once above and reused here; without stripping, colour codes in a
        // menu title would break the exact string matches in isBraneVanMenu.
        boolean craftCubeMenu = event.getView().getTopInventory().getHolder() instanceof BraneVanMenuHolder
                || isBraneVanMenu(title);
        if (!craftCubeMenu) {
            return;
        }

        // Cancelled before any further check, so every click in a menu is blocked, including
        // clicks by non-players, players without permission and clicks on empty slots that return
        // early below.
        event.setCancelled(true);

        // Non-player clickers stop here, with the event already cancelled.
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // Players without the admin node get the menu closed, not just the click ignored, so they
        // cannot keep browsing it.
        if (!player.hasPermission("branevan.admin")) {
            player.closeInventory();
            player.sendMessage(TextUtil.color("&cDu hast keine Rechte für dieses Menue."));
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        // Empty slots, air and items without meta can carry no action tag, so they are ignored.
        if (clicked == null || clicked.getType() == Material.AIR || !clicked.hasItemMeta()) {
            return;
        }

        // Reads the tag under the plugin's menu action key; items that were never tagged return
        // null here.
        String action = clicked.getItemMeta().getPersistentDataContainer()
                .get(plugin.getMenuActionKey(), PersistentDataType.STRING);
        // Items tagged "info" (in any letter case) only display data and trigger nothing.
        if (action == null || action.equalsIgnoreCase("info")) {
            return;
        }

        // Mapping runs before the prefix test; every mapped name still starts with "wizard_", so a
        // left or right click on an advanced wizard value still reaches the wizard manager.
        action = mapWizardClickAction(action, event.isRightClick());

        if (action.startsWith("wizard_")) {
            plugin.getSetupWizardManager().handleMenuAction(player, action);
            return;
        }

        // Any exception from a non-wizard action closes the menu and logs it with the action name,
        // so a faulty handler ends only this click.
        try {
            handleAction(player, action);
        } catch (Exception ex) {
            // GUI-Aktionen duerfen niemals Konsole/Server crashen.
            player.closeInventory();
            player.sendMessage(TextUtil.color("&cMenue-Aktion wurde abgebrochen, damit der Server stabil bleibt."));
            plugin.getLogger().log(Level.SEVERE, "Fehler in BraneVan-Menue-Aktion '" + action + "'.", ex);
        }
    }

    // Rechtsklick verringert, Linksklick erhoeht den Wert.
    private String mapWizardClickAction(String action, boolean rightClick) {
        // Example: "wizard_adv_radius_click" becomes "wizard_adv_radius_minus" on right click and
        // "wizard_adv_radius_plus" on left click; any other action, wizard or not, passes through
        // unchanged.
        return switch (action) {
            case "wizard_adv_border_click" -> rightClick ? "wizard_adv_border_minus" : "wizard_adv_border_plus";
            case "wizard_adv_radius_click" -> rightClick ? "wizard_adv_radius_minus" : "wizard_adv_radius_plus";
            case "wizard_adv_max_radius_click" -> rightClick ? "wizard_adv_max_radius_minus" : "wizard_adv_max_radius_plus";
            case "wizard_adv_depth_click" -> rightClick ? "wizard_adv_depth_minus" : "wizard_adv_depth_plus";
            case "wizard_adv_distance_click" -> rightClick ? "wizard_adv_distance_minus" : "wizard_adv_distance_plus";
            case "wizard_adv_restart_delay_click" -> rightClick ? "wizard_adv_restart_delay_minus" : "wizard_adv_restart_delay_plus";
            default -> action;
        };
    }

    /**
     * Prefixed actions embed ids after a colon and are tested first with startsWith; none of the
     * prefixes is a prefix of another, so their order does not change which branch runs. Only if
     * no prefix matches does the exact-name switch run.
     */
    private void handleAction(Player player, String action) {
        if (action.startsWith("player_remove_select:")) {
            try {
                // The text after the prefix must be a full UUID; a malformed one makes fromString
                // throw IllegalArgumentException, handled by the catch below.
                UUID uuid = UUID.fromString(action.substring("player_remove_select:".length()));
                RegisteredPlayer registered = plugin.getTeamManager().getRegisteredPlayer(uuid);
                // If the player is no longer registered, the first eight characters of the UUID
                // stand in for the name, e.g. "123e4567" for
                // "123e4567-e89b-12d3-a456-426614174000".
                String name = registered == null ? uuid.toString().substring(0, 8) : registered.getName();
                // The reported outcome follows the removal result, and the removal menu is
                // reopened in both cases so its list reflects the change.
                if (plugin.getTeamManager().removeRegisteredPlayer(uuid)) {
                    player.sendMessage(TextUtil.color("&cSpieler aus System entfernt: &f" + name));
                } else {
                    player.sendMessage(TextUtil.color("&cSpieler wurde nicht gefunden: &f" + name));
                }
                plugin.getAdminMenuManager().openRemovePlayerMenu(player);
            } catch (IllegalArgumentException ex) {
                player.sendMessage(TextUtil.color("&cUngültige Spieler-ID im Menue."));
                plugin.getAdminMenuManager().openRemovePlayerMenu(player);
            }
            return;
        }

        if (action.startsWith("team_detail:")) {
            plugin.getAdminMenuManager().openTeamDetail(player, action.substring("team_detail:".length()));
            return;
        }

        if (action.startsWith("team_add_player:")) {
            // Starts a chat-based input for the given team id; no menu is reopened because the
            // next step happens in chat.
            plugin.getChatInputManager().beginAddPlayerToTeam(player, action.substring("team_add_player:".length()));
            return;
        }

        if (action.startsWith("team_toggle:")) {
            handleTeamToggle(player, action);
            return;
        }

        if (action.startsWith("team_color_menu:")) {
            plugin.getAdminMenuManager().openTeamColorMenu(player, action.substring("team_color_menu:".length()));
            return;
        }

        if (action.startsWith("team_color:")) {
            handleTeamColor(player, action);
            return;
        }

        if (action.startsWith("team_biome_menu:")) {
            // Biome choice is only allowed while the player has an active wizard session;
            // otherwise the player is sent back to the teams menu.
            if (!plugin.getSetupWizardManager().isWizardSessionActive(player)) {
                player.sendMessage(TextUtil.color("&cBiome sind nach der Grundeinrichtung gesperrt."));
                plugin.getAdminMenuManager().openTeamsMenu(player);
                return;
            }
            plugin.getAdminMenuManager().openTeamBiomeMenu(player, action.substring("team_biome_menu:".length()));
            return;
        }

        if (action.startsWith("team_biome:")) {
            if (!plugin.getSetupWizardManager().isWizardSessionActive(player)) {
                player.sendMessage(TextUtil.color("&cBiome sind nach der Grundeinrichtung gesperrt."));
                plugin.getAdminMenuManager().openTeamsMenu(player);
                return;
            }
            // The limit of 3 keeps any further colons inside the biome key.
            // "team_biome:red:PLAINS" gives team "red" and key "PLAINS", while "team_biome:red"
            // gives only two parts and is rejected.
            String[] parts = action.split(":", 3);
            if (parts.length != 3) {
                player.sendMessage(TextUtil.color("&cUngültige Biom-Auswahl."));
                return;
            }
            String teamId = parts[1];
            String biomeKey = parts[2];
            if (plugin.getCubeManager().setTeamBiome(teamId, biomeKey)) {
                player.sendMessage(TextUtil.color("&aBase-Biom gesetzt: &f" + plugin.getCubeManager().getBiomeDisplayName(biomeKey)));
                // The hint about the rarest biome is skipped when the key is "ANY" in any letter
                // case.
                if (!biomeKey.equalsIgnoreCase("ANY")) {
                    player.sendMessage(TextUtil.color("&eHinweis: Das seltenste Biom legt die faire Wegdistanz fuer alle Teams fest."));
                }
                player.sendMessage(TextUtil.color("&eErzeuge danach die Cube-Positionen neu."));
            } else {
                player.sendMessage(TextUtil.color("&cBiom oder Team wurde nicht gefunden."));
            }
            // The biome menu for the same team is reopened whether or not setting the biome
            // succeeded.
            plugin.getAdminMenuManager().openTeamBiomeMenu(player, teamId);
            return;
        }

        if (action.startsWith("team_schematic_none:")
                || action.startsWith("team_schematic_menu:")
                || action.startsWith("team_schematic:")) {
            // These schematic actions no longer assign anything; the team id is only used to
            // choose where to send the player: the wizard if a session is active, else the team
            // detail page if an id was found, else the teams menu.
            String teamId = extractLegacyTeamId(action);
            player.sendMessage(TextUtil.color("&cSchematics werden ausschliesslich in Grundeinrichtung 5 zugewiesen."));
            if (plugin.getSetupWizardManager().isWizardSessionActive(player)) {
                plugin.getSetupWizardManager().open(player);
            } else if (!teamId.isBlank()) {
                plugin.getAdminMenuManager().openTeamDetail(player, teamId);
            } else {
                plugin.getAdminMenuManager().openTeamsMenu(player);
            }
            return;
        }

        // Spawn actions only report that spawns are no longer changed here and reopen the team
        // detail page.
        if (action.startsWith("team_set_spawn:")) {
            String teamId = action.substring("team_set_spawn:".length());
            player.sendMessage(TextUtil.color("&cTeam-Spawns werden nicht mehr im Team-Menue veraendert."));
            plugin.getAdminMenuManager().openTeamDetail(player, teamId);
            return;
        }

        if (action.startsWith("team_set_finalspawn:")) {
            String teamId = action.substring("team_set_finalspawn:".length());
            player.sendMessage(TextUtil.color("&cFinale-Spawns werden nicht mehr im Team-Menue veraendert."));
            plugin.getAdminMenuManager().openTeamDetail(player, teamId);
            return;
        }

        if (action.startsWith("cube_inspect:")) {
            String teamId = action.substring("cube_inspect:".length());
            // Inspection needs both a known team and a stored cube centre; if either is missing
            // the inspect menu is reopened instead.
            ClashTeam team = plugin.getTeamManager().getTeam(teamId);
            if (team == null || team.getCubeCenter() == null) {
                player.sendMessage(TextUtil.color("&cCube-Position für dieses Team fehlt."));
                plugin.getAdminMenuManager().openCubeInspectMenu(player);
                return;
            }
            // No menu is reopened on success; the inspection manager takes over the player from
            // here.
            plugin.getCubeInspectionManager().enterInspection(player, team);
            return;
        }

        // Exact action names; several arms share one case with comma-separated aliases that lead
        // to the same handler.
        switch (action) {
            case "zeiten" -> plugin.getAdminMenuManager().openTimesMenu(player);
            case "status" -> plugin.getAdminMenuManager().openStatusMenu(player);
            case "teams" -> plugin.getAdminMenuManager().openTeamsMenu(player);

            case "players", "players_list" -> plugin.getAdminMenuManager().openPlayersListMenu(player);
            case "players_add" -> plugin.getChatInputManager().beginAddPlayer(player);
            case "players_remove", "players_remove_menu" -> plugin.getAdminMenuManager().openRemovePlayerMenu(player);

            case "cubes" -> plugin.getAdminMenuManager().openCubesMenu(player);
            case "schematics" -> plugin.getAdminMenuManager().openSchematicsMenu(player);

            case "motd_toggle_dynamic" -> {
                // A missing key reads as true, so the first toggle on a fresh config turns the
                // dynamic MOTD off and saves false.
                boolean current = plugin.getConfig().getBoolean("server-list.dynamic-motd", true);
                plugin.getConfig().set("server-list.dynamic-motd", !current);
                plugin.saveConfig();
                player.sendMessage(TextUtil.color(!current ? "&aDynamische MOTD aktiviert." : "&cDynamische MOTD deaktiviert."));
                plugin.getAdminMenuManager().openStatusMenu(player);
            }
            case "motd_set_manual" -> plugin.getChatInputManager().beginManualMotdInput(player);
            // Setting the two manual lines to null removes those keys from the config section, and
            // manual-motd is switched off, before saving.
            case "motd_clear_manual" -> {
                plugin.getConfig().set("server-list.manual-motd", false);
                plugin.getConfig().set("server-list.manual-line1", null);
                plugin.getConfig().set("server-list.manual-line2", null);
                plugin.saveConfig();
                player.sendMessage(TextUtil.color("&aAutomatische MOTD mit Phase/Timer ist wieder aktiv."));
                plugin.getAdminMenuManager().openStatusMenu(player);
            }

            // Team count, team size and schedule actions are locked after setup; their arms only
            // send a message and reopen a menu.
            case "team_plus" -> {
                player.sendMessage(TextUtil.color("&cDie Teamanzahl wird nur in der Grundeinrichtung festgelegt."));
                plugin.getAdminMenuManager().openTeamsMenu(player);
            }

            case "set_lobby" -> {
                plugin.getPhaseManager().setLobbyCenter(player.getLocation());
                plugin.getAdminMenuManager().openTimesMenu(player);
            }
            case "set_time_lobby", "set_time_protection", "set_time_main", "set_time_finale" -> {
                player.sendMessage(TextUtil.color("&cDer automatische Zeitplan ist nach der Grundeinrichtung gesperrt."));
                plugin.getAdminMenuManager().openTimesMenu(player);
            }
            case "phase_lobby" -> {
                plugin.getPhaseManager().startLobbyPhase();
                plugin.getAdminMenuManager().openTimesMenu(player);
            }
            // "phase_glide" is an alias that starts the protection phase.
            case "phase_protection", "phase_glide" -> {
                plugin.getPhaseManager().startProtectionPhase();
                plugin.getAdminMenuManager().openTimesMenu(player);
            }
            case "phase_main" -> {
                plugin.getPhaseManager().startMainPhase();
                plugin.getAdminMenuManager().openTimesMenu(player);
            }
            case "phase_finale" -> {
                plugin.getPhaseManager().startFinalePhase();
                plugin.getAdminMenuManager().openTimesMenu(player);
            }
            case "phase_stop" -> {
                plugin.getPhaseManager().stopEvent();
                plugin.getAdminMenuManager().openTimesMenu(player);
            }
            case "team_size_next" -> {
                player.sendMessage(TextUtil.color("&cDie Teamgroesse ist nach der Grundeinrichtung gesperrt."));
                plugin.getAdminMenuManager().openTeamsMenu(player);
            }
            case "max_teams_next" -> {
                player.sendMessage(TextUtil.color("&cDie Teamanzahl ist nach der Grundeinrichtung gesperrt."));
                plugin.getAdminMenuManager().openTeamsMenu(player);
            }

            case "cubes_generate" -> {
                // The returned count is shown as the number of generated positions.
                int count = plugin.getCubeManager().generateCubePositions(player, false);
                player.sendMessage(TextUtil.color("&aCube-Positionen generiert: &f" + count));
                plugin.getAdminMenuManager().openCubesMenu(player);
            }
            case "cubes_preview" -> {
                int built = plugin.getCubeManager().buildAllPreviewCubes();
                // Zero built preview cubes is reported as no cube positions being found.
                player.sendMessage(TextUtil.color(built == 0 ? "&cKeine Cube-Positionen gefunden." : "&aVorschau-Cubes gebaut: &f" + built));
                plugin.getAdminMenuManager().openCubesMenu(player);
            }
            case "cubes_paste" -> {
                // The detailed result drives the messages. The return statements in this arm leave
                // handleAction at once when WorldEdit is missing or no team has a valid schematic.
                CubeManager.PasteBatchResult result = plugin.getCubeManager().pasteAllAssignedSchematicsDetailed();
                if (result.worldEditMissing()) {
                    player.sendMessage(TextUtil.color("&cWorldEdit fehlt oder ist nicht aktiviert."));
                    plugin.getAdminMenuManager().openCubesMenu(player);
                    return;
                }
                if (result.assigned() == 0) {
                    player.sendMessage(TextUtil.color("&cKeinem Team ist eine gültige Team-Schematic zugewiesen."));
                    if (result.reservedCleared() > 0) {
                        player.sendMessage(TextUtil.color("&e" + result.reservedCleared() + " alte Hauptinsel-Zuordnung(en) wurden entfernt."));
                    }
                    plugin.getAdminMenuManager().openCubesMenu(player);
                    return;
                }

                // Shows pasted out of assigned; each detail line below is sent only when its count
                // is above zero.
                player.sendMessage(TextUtil.color("&6Team-Schematic-Paste: &a" + result.pasted() + "&7/&f" + result.assigned() + " eingefügt."));
                if (result.generatedPositions() > 0) {
                    player.sendMessage(TextUtil.color("&7Fehlende Cube-Positionen erzeugt: &f" + result.generatedPositions()));
                }
                if (result.missingPositions() > 0) {
                    player.sendMessage(TextUtil.color("&cOhne gültige Cube-Position: &f" + result.missingPositions()));
                }
                if (result.missingFiles() > 0) {
                    player.sendMessage(TextUtil.color("&cSchematic-Datei fehlt: &f" + result.missingFiles()));
                }
                if (result.reservedCleared() > 0) {
                    player.sendMessage(TextUtil.color("&eReservierte Hauptinsel-Zuordnungen entfernt: &f" + result.reservedCleared()));
                }
                if (result.failed() > 0) {
                    player.sendMessage(TextUtil.color("&cWorldEdit-Pastefehler: &f" + result.failed() + " &7(Details in der Konsole)"));
                }
                // The full-success line is sent in addition to the counts.
                if (result.completelySuccessful()) {
                    player.sendMessage(TextUtil.color("&aAlle zugewiesenen Team-Schematics wurden erfolgreich eingefügt."));
                }

                plugin.getAdminMenuManager().openCubesMenu(player);
            }

            case "combat" -> plugin.getCombatFinaleMenuManager().openCombatMenu(player);
            case "finale" -> plugin.getCombatFinaleMenuManager().openFinaleMenu(player);

            case "combat_tag_plus" -> {
                // The tag duration moves in steps of 5 seconds and stays within 5 to 300.
                adjustInt("combat.tag-seconds", 5, 5, 300);
                plugin.getCombatFinaleMenuManager().openCombatMenu(player);
            }
            case "combat_tag_minus" -> {
                adjustInt("combat.tag-seconds", -5, 5, 300);
                plugin.getCombatFinaleMenuManager().openCombatMenu(player);
            }
            case "combat_logout_plus" -> {
                // The logout ban moves by one hour and never drops below 1.
                adjustInt("combat.logout-ban-hours", 1, 1, 9999);
                plugin.getCombatFinaleMenuManager().openCombatMenu(player);
            }
            case "combat_logout_minus" -> {
                adjustInt("combat.logout-ban-hours", -1, 1, 9999);
                plugin.getCombatFinaleMenuManager().openCombatMenu(player);
            }
            // Both the "main" and "pvp" names edit the same player-kill-hours key; a minimum of 0
            // allows this ban to be switched off.
            case "death_main_plus", "death_pvp_plus" -> {
                adjustInt("death-ban.player-kill-hours", 1, 0, 9999);
                plugin.getCombatFinaleMenuManager().openCombatMenu(player);
            }
            case "death_main_minus", "death_pvp_minus" -> {
                adjustInt("death-ban.player-kill-hours", -1, 0, 9999);
                plugin.getCombatFinaleMenuManager().openCombatMenu(player);
            }
            case "death_environment_plus" -> {
                adjustInt("death-ban.environment-death-hours", 1, 0, 9999);
                plugin.getCombatFinaleMenuManager().openCombatMenu(player);
            }
            case "death_environment_minus" -> {
                adjustInt("death-ban.environment-death-hours", -1, 0, 9999);
                plugin.getCombatFinaleMenuManager().openCombatMenu(player);
            }
            case "death_final_plus" -> {
                // The final-death ban moves in whole days. Example: 10 hours minus 24 gives -14,
                // which is clamped to the minimum of 1.
                adjustInt("death-ban.final-death-hours", 24, 1, 9999);
                plugin.getCombatFinaleMenuManager().openCombatMenu(player);
            }
            case "death_final_minus" -> {
                adjustInt("death-ban.final-death-hours", -24, 1, 9999);
                plugin.getCombatFinaleMenuManager().openCombatMenu(player);
            }
            case "combat_toggle_drop" -> {
                // A missing key reads as true, so the first toggle stores false.
                boolean value = !plugin.getConfig().getBoolean("combat.logout-drops-inventory", true);
                plugin.getConfig().set("combat.logout-drops-inventory", value);
                plugin.saveConfig();
                player.sendMessage(TextUtil.color("&aInventar-Drop bei Combat-Logout: &f" + value));
                plugin.getCombatFinaleMenuManager().openCombatMenu(player);
            }

            case "final_border_plus" -> {
                // The border size changes by 10 each click.
                plugin.getFinaleManager().adjustWorldBorderSize(10);
                plugin.getCombatFinaleMenuManager().openFinaleMenu(player);
            }
            case "final_border_minus" -> {
                plugin.getFinaleManager().adjustWorldBorderSize(-10);
                plugin.getCombatFinaleMenuManager().openFinaleMenu(player);
            }
            case "final_set_center" -> {
                plugin.getFinaleManager().setFinalCenter(player.getLocation());
                player.sendMessage(TextUtil.color("&aFinale-Mitte gesetzt."));
                plugin.getCombatFinaleMenuManager().openFinaleMenu(player);
            }
            case "final_border_next" -> {
                // The manager returns the new size, shown as a square edge, e.g. "100 x 100".
                int size = plugin.getFinaleManager().cycleWorldBorderSize();
                player.sendMessage(TextUtil.color("&aFinale-Worldborder gesetzt auf: &f" + size + " x " + size));
                plugin.getCombatFinaleMenuManager().openFinaleMenu(player);
            }
            case "final_toggle_teamwin" -> {
                boolean value = plugin.getFinaleManager().toggleTeamWin();
                player.sendMessage(TextUtil.color("&aTeam-Sieg: &f" + value));
                plugin.getCombatFinaleMenuManager().openFinaleMenu(player);
            }
            case "final_start" -> {
                plugin.getPhaseManager().startFinalePhase();
                plugin.getCombatFinaleMenuManager().openFinaleMenu(player);
            }
            case "final_check_winner" -> {
                plugin.getFinaleManager().checkWinner();
                plugin.getCombatFinaleMenuManager().openFinaleMenu(player);
            }
            case "cubes_inspect" -> plugin.getAdminMenuManager().openCubeInspectMenu(player);
            case "cube_inspect_exit" -> {
                // Leaving reports false when the player was not inspecting; the inspect menu is
                // reopened either way.
                boolean left = plugin.getCubeInspectionManager().leaveInspection(player);
                if (!left) {
                    player.sendMessage(TextUtil.color("&7Du bist aktuell nicht in der Cube-Kontrolle."));
                }
                plugin.getAdminMenuManager().openCubeInspectMenu(player);
            }
            case "worldborder_repair" -> {
                plugin.getPhaseManager().repairWorldBorderNow();
                player.sendMessage(TextUtil.color("&aWorldborder wurde passend zur aktuellen Phase neu gesetzt."));
                plugin.getAdminMenuManager().openStatusMenu(player);
            }
            case "team_guidance_beacons" -> {
                plugin.getTeamGuidanceManager().buildHomeBeacons();
                player.sendMessage(TextUtil.color("&aTeam-Strahlen wurden aktualisiert."));
                plugin.getAdminMenuManager().openStatusMenu(player);
            }
            case "cube_radius_minus" -> {
                // Each adjust call here returns the value after the change, which is what the
                // message shows: 100 m steps for the radius, 5 blocks for depth and 50 m for
                // minimum distance.
                int value = plugin.getCubeManager().adjustSpawnRadius(-100);
                player.sendMessage(TextUtil.color("&eBase-Suchradius: &f" + value + "m"));
                plugin.getAdminMenuManager().openCubesMenu(player);
            }
            case "cube_radius_plus" -> {
                int value = plugin.getCubeManager().adjustSpawnRadius(100);
                player.sendMessage(TextUtil.color("&eBase-Suchradius: &f" + value + "m"));
                plugin.getAdminMenuManager().openCubesMenu(player);
            }
            case "cube_depth_minus" -> {
                int value = plugin.getCubeManager().adjustUndergroundDepth(-5);
                player.sendMessage(TextUtil.color("&eUntergrund-Tiefe: &f" + value + " Blöcke"));
                plugin.getAdminMenuManager().openCubesMenu(player);
            }
            case "cube_depth_plus" -> {
                int value = plugin.getCubeManager().adjustUndergroundDepth(5);
                player.sendMessage(TextUtil.color("&eUntergrund-Tiefe: &f" + value + " Blöcke"));
                plugin.getAdminMenuManager().openCubesMenu(player);
            }
            case "cube_distance_minus" -> {
                int value = plugin.getCubeManager().adjustMinimumDistance(-50);
                player.sendMessage(TextUtil.color("&eMindestabstand: &f" + value + "m"));
                plugin.getAdminMenuManager().openCubesMenu(player);
            }
            case "cube_distance_plus" -> {
                int value = plugin.getCubeManager().adjustMinimumDistance(50);
                player.sendMessage(TextUtil.color("&eMindestabstand: &f" + value + "m"));
                plugin.getAdminMenuManager().openCubesMenu(player);
            }
            case "cubes_regenerate" -> {
                // Both keys default to false, so regeneration is only blocked after a recorded
                // paste and when regeneration after paste is not allowed.
                boolean alreadyPasted = plugin.getConfig().getBoolean("cubes.auto-paste-done", false);
                boolean allowAfterPaste = plugin.getConfig().getBoolean("cubes.allow-regenerate-after-paste", false);
                if (alreadyPasted && !allowAfterPaste) {
                    player.sendMessage(TextUtil.color("&cNeu-Generierung ist gesperrt, weil bereits Schematics eingefügt wurden."));
                    player.sendMessage(TextUtil.color("&7So entstehen keine doppelten verlassenen Cubes."));
                    plugin.getAdminMenuManager().openCubesMenu(player);
                    return;
                }
                int count = plugin.getCubeManager().regenerateCubePositions(player);
                player.sendMessage(TextUtil.color("&aCube-Positionen neu generiert: &f" + count));
                plugin.getAdminMenuManager().openCubesMenu(player);
            }

            case "main_island" -> plugin.getAdminMenuManager().openMainIslandMenu(player);
            case "main_island_set_center" -> {
                plugin.getMainIslandManager().setCenter(player);
                player.sendMessage(TextUtil.color("&aHauptinsel-Mittelpunkt wurde auf deine Position gesetzt."));
                plugin.getAdminMenuManager().openMainIslandMenu(player);
            }
            case "main_island_paste" -> {
                // paste(false) and paste(true) report through the same result; its success flag
                // chooses green or red for the message.
                MainIslandManager.PasteResult result = plugin.getMainIslandManager().paste(false);
                player.sendMessage(TextUtil.color(result.success() ? "&a" + result.message() : "&c" + result.message()));
                plugin.getAdminMenuManager().openMainIslandMenu(player);
            }
            case "main_island_force_paste" -> {
                MainIslandManager.PasteResult result = plugin.getMainIslandManager().paste(true);
                player.sendMessage(TextUtil.color(result.success() ? "&a" + result.message() : "&c" + result.message()));
                plugin.getAdminMenuManager().openMainIslandMenu(player);
            }
            case "main_island_teleport" -> {
                // No menu is reopened, so after the teleport the player is left without the menu
                // open; a message is sent only on failure.
                if (!plugin.getMainIslandManager().teleportToCenter(player)) {
                    player.sendMessage(TextUtil.color("&cHauptinsel-Mittelpunkt ist nicht gültig."));
                }
            }
            case "main_island_reset" -> {
                plugin.getMainIslandManager().resetPasteState();
                player.sendMessage(TextUtil.color("&eHauptinsel-Paste-Status wurde zurückgesetzt."));
                plugin.getAdminMenuManager().openMainIslandMenu(player);
            }
            case "cube_chunks_toggle" -> {
                // The toggle returns the new state, which selects the message.
                boolean enabled = plugin.getCubeManager().toggleKeepBaseChunksLoaded();
                player.sendMessage(TextUtil.color(enabled ? "&aBase-Chunks bleiben jetzt dauerhaft geladen." : "&7Base-Chunk-Tickets wurden entfernt."));
                plugin.getAdminMenuManager().openCubesMenu(player);
            }

            case "setup_wizard" -> plugin.getSetupWizardManager().open(player);
            case "back" -> plugin.getSetupWizardManager().handleBackOrMain(player);

            // Unknown actions only produce a message and leave the current menu as it is.
            default -> player.sendMessage(TextUtil.color("&cUnbekannte Menue-Aktion: &f" + action));
        }
    }

    /**
     * Title-based menu detection. Titles are compared after colour stripping, case-sensitively,
     * mostly by exact match; only "CCC:" and "Team: " are prefix matches, so any title starting
     * with them counts as a menu.
     */
    private boolean isBraneVanMenu(String title) {
        if (title == null) {
            return false;
        }

        return title.equals("Craft CUBE Clash")
                || title.startsWith("CCC:")
                || title.equals("Phasen & Timer")
                || title.equals("Teams")

                || title.equals("Spielerpool")
                || title.equals("Spieler entfernen")
                || title.startsWith("Team: ")
                || title.equals("Farbe")
                || title.equals("Biom wählen")
                || title.equals("Schematic wählen")
                || title.equals("Cubes")
                || title.equals("Cubes & Basen")
                || title.equals("Cube-Kontrolle")
                || title.equals("Hauptinsel")
                || title.equals("Schematics")
                || title.equals("Status")
                || title.equals("Combat & Bans")
                || title.equals("Finale & Gewinner");
    }

    /**
     * Never returns null, so the title checks above can call string methods safely; if stripColor
     * yields null, the raw title is used instead.
     */
    private String stripTitle(String title) {
        if (title == null) {
            return "";
        }
        String stripped = ChatColor.stripColor(title);
        return stripped == null ? title : stripped;
    }

    /**
     * A missing key reads as the minimum; the sum is clamped to min..max and saved at once.
     * Example: 298 plus 5 gives 303, which is stored as 300.
     */
    private void adjustInt(String path, int delta, int min, int max) {
        int current = plugin.getConfig().getInt(path, min);
        int next = Math.max(min, Math.min(max, current + delta));
        plugin.getConfig().set(path, next);
        plugin.saveConfig();
    }

    /**
     * "team_schematic_menu:blue" gives "blue" and "team_schematic:blue:file" also gives "blue".
     * With a positive limit, split keeps trailing empty strings, so "team_schematic:" gives "" and
     * the caller falls back to the teams menu.
     */
    private String extractLegacyTeamId(String action) {
        String[] parts = action.split(":", 3);
        return parts.length >= 2 ? parts[1] : "";
    }

    /**
     * Expects exactly "team_toggle:<teamId>:<uuid>". split without a limit drops trailing empty
     * strings, so "team_toggle:red:" gives two parts and is rejected.
     */
    private void handleTeamToggle(Player player, String action) {
        String[] parts = action.split(":");
        if (parts.length != 3) {
            player.sendMessage(TextUtil.color("&cInterner Fehler bei Team-Auswahl."));
            return;
        }

        String teamId = parts[1];

        try {
            UUID uuid = UUID.fromString(parts[2]);
            TeamAssignResult result = plugin.getTeamManager().togglePlayerInTeam(teamId, uuid);

            // Each named result gets its own message; any other result value sends nothing.
            switch (result) {
                case ADDED -> player.sendMessage(TextUtil.color("&aSpieler wurde dem Team hinzugefuegt."));
                case REMOVED -> player.sendMessage(TextUtil.color("&cSpieler wurde aus dem Team entfernt."));
                case TEAM_FULL -> player.sendMessage(TextUtil.color("&cDieses Team ist voll. Erhoehe Spieler pro Team oder nutze ein anderes Team."));
                case TEAM_NOT_FOUND -> player.sendMessage(TextUtil.color("&cTeam nicht gefunden."));
                case PLAYER_NOT_FOUND -> player.sendMessage(TextUtil.color("&cSpieler nicht gefunden."));
                default -> {
                }
            }

            // The detail page is reopened after every toggle result, but not when the UUID fails
            // to parse.
            plugin.getAdminMenuManager().openTeamDetail(player, teamId);
        } catch (IllegalArgumentException ex) {
            player.sendMessage(TextUtil.color("&cUngültige Spieler-ID."));
        }
    }

    /**
     * Expects exactly "team_color:<teamId>:<colour>"; the colour text is passed as-is to the team
     * manager, whose boolean result decides the message.
     */
    private void handleTeamColor(Player player, String action) {
        String[] parts = action.split(":");
        if (parts.length != 3) {
            player.sendMessage(TextUtil.color("&cInterner Fehler bei Farbauswahl."));
            return;
        }

        String teamId = parts[1];
        boolean ok = plugin.getTeamManager().setTeamColor(teamId, parts[2]);

        if (ok) {
            // Beam displays are refreshed only after a successful colour change, so they pick up
            // the new colour.
            plugin.getTeamGuidanceManager().refreshBeamDisplays();
            player.sendMessage(TextUtil.color("&aTeamfarbe und Strahlfarbe gesetzt."));
        } else {
            player.sendMessage(TextUtil.color("&cTeam nicht gefunden."));
        }

        // The detail page is reopened whether or not the colour was set.
        plugin.getAdminMenuManager().openTeamDetail(player, teamId);
    }
}
