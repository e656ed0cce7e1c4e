/*
 * Builds the admin menus of the event plugin as chest inventories. Each open method creates an
 * inventory through BraneVanMenuHolder.create and covers every slot with a gray pane via
 * fillBackground. It then places buttons made by ItemUtil, each carrying a tag string such as
 * "teams" or "team_detail:" plus a team id, and opens the inventory for the player. The texts read
 * live state from the plugin's managers and config when the menu is built, so a menu shows a
 * snapshot until it is opened again. Several menus branch on the setup wizard: some redirect to it
 * until setup is completed, and others swap texts and back targets while a wizard session is
 * active.
 */
package de.branevan.gui;

import de.branevan.BraneVanPlugin;
import de.branevan.team.ClashTeam;
import de.branevan.team.RegisteredPlayer;
import de.branevan.util.ItemUtil;
import de.branevan.util.LocationUtil;
import de.branevan.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps no menu state of its own. Every open method builds its inventory from scratch, so calling
 * the same method again is how a view is refreshed after data changes.
 */
public final class AdminMenuManager {

    /**
     * The plugin instance through which the managers, the config, the language texts and the
     * WorldEdit hook are reached. It is also handed to every ItemUtil call.
     */
    private final BraneVanPlugin plugin;

    public AdminMenuManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds the five-row main hub. It shows the current phase, the locked finale settings and a
     * status summary, with a button for each sub-area.
     */
    public void openMainMenu(Player player) {
        // Until the setup wizard reports completion, the hub is never shown and the player lands
        // in the wizard instead, so the sub-menus reached from here only run after setup.
        if (!plugin.getSetupWizardManager().isCompleted()) {
            plugin.getSetupWizardManager().open(player);
            return;
        }

        // 45 slots means five rows of nine. Slot numbers run row by row from 0, so slot 10 is the
        // second column of the second row.
        Inventory inventory = BraneVanMenuHolder.create(
                45,
                TextUtil.color("&8Craft CUBE Clash")
        );

        // The panes must go in first, because fillBackground writes every slot and would overwrite
        // any button placed before it.
        fillBackground(inventory, 45);

        // The buttons sit at slots 10 to 13 and 15 to 16, so slot 14 keeps its background pane.
        // The phase name is read now and does not update while the menu stays open.
        inventory.setItem(10, ItemUtil.createMenuItem(
                plugin,
                Material.CLOCK,
                "&eEventplan & Notfallsteuerung",
                List.of(
                        "&7Phase: &f" + plugin.getPhaseManager().getCurrentPhase().getDisplayName(),
                        "&7Der Zeitplan wurde in der",
                        "&7Grundeinrichtung festgelegt."
                ),
                "zeiten"
        ));

        inventory.setItem(11, ItemUtil.createMenuItem(
                plugin,
                Material.PLAYER_HEAD,
                "&bTeams verwalten",
                List.of(
                        "&7Mitglieder und Farben koennen",
                        "&7weiterhin verwaltet werden.",
                        "&7Teamanzahl, Biome und Schematics",
                        "&7bleiben festgeschrieben."
                ),
                "teams"
        ));

        inventory.setItem(12, ItemUtil.createMenuItem(
                plugin,
                Material.STRUCTURE_BLOCK,
                "&aTeam-Cubes nachtragen",
                List.of(
                        "&7Fuegt nur noch fehlende",
                        "&7oder neue Team-Cubes ein.",
                        "&7Globale Generationsregeln",
                        "&7sind nach dem Setup gesperrt."
                ),
                "cubes"
        ));

        inventory.setItem(13, ItemUtil.createMenuItem(
                plugin,
                Material.NAME_TAG,
                "&bSpielerpool verwalten",
                List.of(
                        "&7Spieler koennen auch nach",
                        "&7der Grundeinrichtung noch",
                        "&7hinzugefuegt oder entfernt werden.",
                        "&7Danach im Team-Menue zuweisen."
                ),
                "players"
        ));

        inventory.setItem(15, ItemUtil.createMenuItem(
                plugin,
                Material.IRON_SWORD,
                "&cCombat & Death-Ban",
                List.of(
                        "&7Laufende Ban- und",
                        "&7Combat-Regeln anzeigen."
                ),
                "combat"
        ));

        // Only displays the finale settings; its tag is "info" like the panes, so this item is not
        // given an action of its own.
        inventory.setItem(16, ItemUtil.createMenuItem(
                plugin,
                Material.NETHER_STAR,
                "&6Finale-Regeln festgelegt",
                List.of(
                        "&7Siegesmodus: &f" + (plugin.getConfig().getBoolean("finale.team-win", true)
                                ? "Letztes Team" : "Letzter Spieler"),
                        "&7Startschutz-Border: &f" + plugin.getConfig().getInt("event.worldborder-size", 1000),
                        "&7Hauptphase: &aohne Worldborder",
                        "&7Finale-Border: &f" + plugin.getConfig().getInt("finale.worldborder-size", 1000),
                        "&7Finale dauerhaft Tag: &f" + plugin.getConfig().getBoolean("finale.lock-daylight", true),
                        "",
                        "&7Keine manuelle Finale-Schaltflaeche."
                ),
                "info"
        ));

        // The cube line puts pasted cubes over assigned schematics. For example, 3 pasted teams
        // with 5 assigned schematics reads "3/5".
        inventory.setItem(22, ItemUtil.createMenuItem(
                plugin,
                Material.COMPASS,
                "&6Status",
                List.of(
                        "&7Teams: &f" + plugin.getTeamManager().getTeamCount(),
                        "&7Spielerpool: &f" + plugin.getTeamManager().getRegisteredPlayers().size(),
                        "&7Cubes eingefuegt: &f" + plugin.getCubeManager().getPastedTeamCount()
                                + "/" + plugin.getCubeManager().countAssignedSchematics()
                ),
                "status"
        ));

        // The inventory is opened only after every slot has been set, so the player never sees a
        // half-built menu.
        player.openInventory(inventory);
    }

    /**
     * Shows the automatic schedule and the emergency phase triggers. Unlike the main menu, it has
     * no wizard-completion guard.
     */
    public void openTimesMenu(Player player) {
        Inventory inventory = BraneVanMenuHolder.create(
                54,
                TextUtil.color("&8Eventplan & Notfallsteuerung")
        );

        fillBackground(inventory, 54);

        // Each schedule entry is read as a raw config string and shown as stored. A missing key
        // shows "nicht gesetzt".
        inventory.setItem(4, ItemUtil.createMenuItem(
                plugin,
                Material.CLOCK,
                "&eAutomatischer Eventplan",
                List.of(
                        "&7Lobby: &f" + plugin.getConfig().getString("event.schedule.lobby", "nicht gesetzt"),
                        "&7Startschutz: &f" + plugin.getConfig().getString("event.schedule.protection", "nicht gesetzt"),
                        "&7Hauptphase: &f" + plugin.getConfig().getString("event.schedule.main", "nicht gesetzt"),
                        "&7Finale: &f" + plugin.getConfig().getString("event.schedule.finale", "nicht gesetzt"),
                        "",
                        "&7Das Event endet automatisch",
                        "&7durch die Gewinner-Erkennung."
                ),
                "info"
        ));

        // The four phase triggers use the odd slots 19, 21, 23 and 25 of the third row, leaving
        // panes between them as spacers.
        inventory.setItem(19, ItemUtil.createMenuItem(
                plugin,
                Material.LIME_DYE,
                "&aLobby manuell starten",
                List.of("&7Notfall-Ausloeser fuer die Lobbyphase."),
                "phase_lobby"
        ));

        inventory.setItem(21, ItemUtil.createMenuItem(
                plugin,
                Material.SHIELD,
                "&eStartschutz manuell starten",
                List.of("&7Notfall-Ausloeser fuer den Startschutz."),
                "phase_protection"
        ));

        inventory.setItem(23, ItemUtil.createMenuItem(
                plugin,
                Material.IRON_SWORD,
                "&cHauptphase manuell starten",
                List.of("&7Notfall-Ausloeser fuer die Hauptphase."),
                "phase_main"
        ));

        inventory.setItem(25, ItemUtil.createMenuItem(
                plugin,
                Material.END_CRYSTAL,
                "&5Finale manuell starten",
                List.of(
                        "&7Notfall-Ausloeser fuer das Finale.",
                        "&7Finale-Teleport und Worldborder",
                        "&7werden dabei normal vorbereitet."
                ),
                "phase_finale"
        ));

        // The stop button shares the fourth row with the locked-schedule note at slot 33. Its tag
        // "phase_stop" is separate from the four phase-start tags.
        inventory.setItem(31, ItemUtil.createMenuItem(
                plugin,
                Material.REDSTONE_BLOCK,
                "&cNotfall: Event stoppen",
                List.of(
                        "&7Bricht den laufenden Ablauf ab",
                        "&7und setzt die Phase auf Setup.",
                        "&cNur bei einem echten Fehler nutzen."
                ),
                "phase_stop"
        ));

        inventory.setItem(33, ItemUtil.createMenuItem(
                plugin,
                Material.PAPER,
                "&7Zeitplan gesperrt",
                List.of(
                        "&7Die automatischen Zeiten werden",
                        "&7nach der Grundeinrichtung nicht",
                        "&7mehr veraendert.",
                        "&7Manuelle Phasen bleiben fuer",
                        "&7Notfaelle weiterhin verfuegbar."
                ),
                "info"
        ));

        // Slot 49 is the middle of the bottom row, which most 54-slot menus here use for their
        // back button.
        inventory.setItem(49, ItemUtil.createMenuItem(
                plugin,
                Material.BARRIER,
                "&cZurueck",
                List.of("&7Zurueck zum Hauptmenue."),
                "back"
        ));

        player.openInventory(inventory);
    }

    /**
     * Lists every team as a head icon with its member overview. The header, the info book and the
     * back button all change while the player has a wizard session.
     */
    public void openTeamsMenu(Player player) {
        // Read once, so the header, the book at slot 46 and the back button always agree on wizard
        // versus normal mode.
        boolean wizard = plugin.getSetupWizardManager().isWizardSessionActive(player);

        Inventory inventory = BraneVanMenuHolder.create(
                54,
                plugin.getLanguageManager().text("menus.teams.title", "&8Teams")
        );

        fillBackground(inventory, 54);

        // In wizard mode the header shows the configured maximum team count. Otherwise it shows
        // the number of teams that actually exist.
        inventory.setItem(4, ItemUtil.createMenuItem(
                plugin,
                Material.WHITE_BANNER,
                wizard ? "&bTeams konfigurieren" : "&bTeams verwalten",
                wizard
                        ? List.of(
                                "&7Teamanzahl: &f" + plugin.getTeamManager().getMaxTeams(),
                                "&7Spieler pro Team: &f" + plugin.getTeamManager().getTeamSize(),
                                "",
                                "&7Teamanzahl und Teamgroesse",
                                "&7werden im Assistenten eingestellt."
                        )
                        : List.of(
                                "&7Teams: &f" + plugin.getTeamManager().getTeamCount(),
                                "&7Spieler pro Team: &f" + plugin.getTeamManager().getTeamSize(),
                                "",
                                "&7Nach der Generierung koennen",
                                "&7nur Mitglieder und Farben",
                                "&7geaendert werden."
                        ),
                "info"
        ));

        // Slot 10 is the first inner cell of the second row. The walk fills columns 1 to 7 of rows
        // 1 to 4, which is 28 cells. For example, after the 7th team lands in slot 16, slot
        // becomes 17 and jumps to 19, so the 8th team goes to the start of the next row.
        int slot = 10;

        // Icons appear in the order the team manager returns its teams.
        for (ClashTeam team : plugin.getTeamManager().getTeams()) {
            inventory.setItem(slot, createTeamMenuIcon(team));

            slot++;

            // skip the outer frame columns of each row
            if (slot == 17) {
                slot = 19;
            } else if (slot == 26) {
                slot = 28;
            } else if (slot == 35) {
                slot = 37;
            } else if (slot == 44) {
                // Reached right after slot 43 is filled, the 28th cell, so any team beyond the
                // 28th gets no icon. With exactly 28 teams the break only ends the loop early.
                break;
            }
        }

        // Slot 46 sits in the bottom row, outside the 28-cell grid, so it can never collide with a
        // team icon.
        inventory.setItem(46, ItemUtil.createMenuItem(
                plugin,
                Material.BOOK,
                wizard ? "&fEinrichtung im Assistenten" : "&7Konfiguration festgeschrieben",
                wizard
                        ? List.of(
                                "&7Zurueck im Assistenten kannst du",
                                "&7Teamanzahl und Teamgroesse aendern."
                        )
                        : List.of(
                                "&7Teamanzahl, Teamgroesse, Biome",
                                "&7und Schematics sind nach der",
                                "&7Generierung gesperrt."
                        ),
                "info"
        ));

        // The tag decides where the back click leads: "wizard_return" while the wizard session is
        // active, "back" otherwise. The lore text is picked with the same flag.
        inventory.setItem(49, ItemUtil.createMenuItem(
                plugin,
                Material.BARRIER,
                plugin.getLanguageManager().text("general.back", "&cZurueck"),
                List.of(
                        wizard
                                ? "&7Zurueck zur Grundeinrichtung."
                                : "&7Zurueck zum Hauptmenue."
                ),
                wizard ? "wizard_return" : "back"
        ));

        player.openInventory(inventory);
    }

    /**
     * Builds one team's icon. Both branches use the same name, the same lore from teamOverviewLore
     * and the same "team_detail:" tag, so only the picture differs.
     */
    private ItemStack createTeamMenuIcon(ClashTeam team) {
        UUID firstMember = plugin.getTeamManager().getFirstMember(team);

        // When the team has a first member, that player's head is shown, which lets admins
        // recognise teams by a face.
        if (firstMember != null) {
            return ItemUtil.createPlayerHeadMenuItem(
                    plugin,
                    firstMember,
                    team.getColor() + team.getDisplayName(),
                    teamOverviewLore(team),
                    "team_detail:" + team.getId()
            );
        }

        // A team with no members falls back to a plain player-head item, so every team still gets
        // a clickable icon.
        return ItemUtil.createMenuItem(
                plugin,
                Material.PLAYER_HEAD,
                team.getColor() + team.getDisplayName(),
                teamOverviewLore(team),
                "team_detail:" + team.getId()
        );
    }

    /**
     * Shows the whole player pool with each player's current team, plus buttons to add players and
     * to open the removal list.
     */
    public void openPlayersListMenu(Player player) {
        Inventory inventory = BraneVanMenuHolder.create(
                54,
                plugin.getLanguageManager().text("menus.player-pool.title", "&8Spielerpool")
        );

        fillBackground(inventory, 54);

        inventory.setItem(4, ItemUtil.createMenuItem(
                plugin,
                Material.PLAYER_HEAD,
                "&bSpielerpool",
                List.of(
                        "&7Gespeichert: &f" + plugin.getTeamManager().getRegisteredPlayers().size(),
                        "&7Auch nach dem Setup",
                        "&7weiterhin manuell editierbar."
                ),
                "info"
        ));

        int slot = 10;

        // Uses the same 28-cell slot walk as the teams menu. Players appear in the order the team
        // manager returns them.
        for (RegisteredPlayer registeredPlayer : plugin.getTeamManager().getRegisteredPlayers()) {
            // Looked up per player. A null result means the player is in no team and shows "Kein
            // Team".
            ClashTeam assigned = plugin.getTeamManager().getTeamOf(registeredPlayer.getUuid());

            String teamText = assigned == null
                    ? "&7Kein Team"
                    : assigned.getColor() + assigned.getDisplayName();

            // These heads carry the "info" tag like the background panes, so in this menu they
            // only show information. Assignment happens in the team detail menu.
            inventory.setItem(slot, ItemUtil.createPlayerHeadMenuItem(
                    plugin,
                    registeredPlayer.getUuid(),
                    "&f" + registeredPlayer.getName(),
                    List.of("&7Team: " + teamText),
                    "info"
            ));

            slot++;

            // skip the outer frame columns of each row
            if (slot == 17) {
                slot = 19;
            } else if (slot == 26) {
                slot = 28;
            } else if (slot == 35) {
                slot = 37;
            } else if (slot == 44) {
                // Players beyond the 28th get no head here.
                break;
            }
        }

        // Slots 45 and 46 sit in the bottom row outside the grid. Adding a player is done by
        // typing a Minecraft name in chat, as the lore says.
        inventory.setItem(45, ItemUtil.createMenuItem(
                plugin,
                Material.LIME_DYE,
                plugin.getLanguageManager().text("menus.player-pool.add", "&aSpieler in den Pool aufnehmen"),
                List.of("&7Minecraft-Namen im Chat eingeben."),
                "players_add"
        ));

        inventory.setItem(46, ItemUtil.createMenuItem(
                plugin,
                Material.RED_DYE,
                plugin.getLanguageManager().text("menus.player-pool.remove", "&cSpieler aus dem System entfernen"),
                List.of("&7Oeffnet eine Kopfliste."),
                "players_remove_menu"
        ));

        // Computed only for the back button. Inside a wizard session the player returns to the
        // wizard; otherwise the "teams" tag leads back to the team overview.
        boolean wizard = plugin.getSetupWizardManager().isWizardSessionActive(player);

        inventory.setItem(49, ItemUtil.createMenuItem(
                plugin,
                Material.BARRIER,
                plugin.getLanguageManager().text("general.back", "&cZur\u00fcck"),
                List.of(
                        wizard
                                ? "&7Direkt zu Grundeinrichtung 3."
                                : "&7Zur\u00fcck zur Team-\u00dcbersicht."
                ),
                wizard ? "wizard_return" : "teams"
        ));

        player.openInventory(inventory);
    }

    /**
     * Lists every pooled player as a removal button. Each head's tag carries that player's UUID.
     */
    public void openRemovePlayerMenu(Player player) {
        Inventory inventory = BraneVanMenuHolder.create(
                54,
                TextUtil.color("Spieler entfernen")
        );

        fillBackground(inventory, 54);

        int slot = 10;

        // Same 28-cell slot walk and player order as the pool list, with a different name, lore
        // and tag per head.
        for (RegisteredPlayer registeredPlayer : plugin.getTeamManager().getRegisteredPlayers()) {
            ClashTeam team = plugin.getTeamManager().getTeamOf(registeredPlayer.getUuid());

            // A player without a team shows "kein Team".
            String teamText = team == null
                    ? "kein Team"
                    : team.getColor() + team.getDisplayName();

            // The tag "player_remove_select:" plus the UUID string identifies exactly which player
            // the click refers to, independent of the head's slot.
            inventory.setItem(slot, ItemUtil.createPlayerHeadMenuItem(
                    plugin,
                    registeredPlayer.getUuid(),
                    "&cEntfernen: &f" + registeredPlayer.getName(),
                    List.of(
                            "&7Team: &f" + teamText,
                            "",
                            "&eKlick: aus Spielerpool,",
                            "&eTeam und System entfernen."
                    ),
                    "player_remove_select:" + registeredPlayer.getUuid()
            ));

            slot++;

            // skip the outer frame columns of each row
            if (slot == 17) {
                slot = 19;
            } else if (slot == 26) {
                slot = 28;
            } else if (slot == 35) {
                slot = 37;
            } else if (slot == 44) {
                break;
            }
        }

        // Slot 22 would hold the 11th head (10 to 16 is seven heads, then 19, 20, 21, 22), so the
        // overlay is placed only when the pool is empty and can never cover a real entry.
        if (plugin.getTeamManager().getRegisteredPlayers().isEmpty()) {
            inventory.setItem(22, ItemUtil.createMenuItem(
                    plugin,
                    Material.BARRIER,
                    "&cKeine Spieler im System",
                    List.of("&7Der Spielerpool ist leer."),
                    "info"
            ));
        }

        // There is no back button in this menu; slot 47 only carries an explanatory book.
        inventory.setItem(47, ItemUtil.createMenuItem(
                plugin,
                Material.BOOK,
                "&7Spielerpool separat",
                List.of(
                        "&7Der Spielerpool wird vor",
                        "&7der Team-Zuweisung eingerichtet.",
                        "&7Im Team-Menue werden nur",
                        "&7bereits gespeicherte Spieler verteilt."
                ),
                "info"
        ));

        player.openInventory(inventory);
    }

    /**
     * Shows one team: a header with member count, team head and colour, then every pooled player
     * as a toggle head, plus colour and biome controls.
     */
    public void openTeamDetail(Player player, String teamId) {
        ClashTeam team = plugin.getTeamManager().getTeam(teamId);

        // An unknown team id never opens an empty menu. The player gets a message and is sent back
        // to the wizard or to the team overview, depending on the wizard session.
        if (team == null) {
            player.sendMessage(TextUtil.color("&cTeam nicht gefunden."));

            if (plugin.getSetupWizardManager().isWizardSessionActive(player)) {
                plugin.getSetupWizardManager().open(player);
            } else {
                openTeamsMenu(player);
            }

            return;
        }

        // Read after the null check. It decides the header wording, whether the biome button is
        // active and where the back button leads.
        boolean wizard = plugin.getSetupWizardManager().isWizardSessionActive(player);

        Inventory inventory = BraneVanMenuHolder.create(
                54,
                TextUtil.color("&8" + team.getDisplayName())
        );

        fillBackground(inventory, 54);

        List<String> headerLore = new ArrayList<>();
        // For example, 2 members with a configured team size of 4 shows "2/4".
        headerLore.add("&7Mitglieder: &f" + team.getMemberCount() + "/" + plugin.getTeamManager().getTeamSize());
        headerLore.add("&7Teamkopf: &f" + firstMemberText(team));
        // Uses the colour's enum-style name, such as RED, whereas titles put the colour value
        // itself in front of the display name.
        headerLore.add("&7Farbe: &f" + team.getColor().name());

        // The biome line appears only in wizard mode, matching openTeamBiomeMenu, which refuses to
        // open outside a wizard session.
        if (wizard) {
            headerLore.add("&7Biom: &f" + plugin.getCubeManager()
                    .getBiomeDisplayName(plugin.getCubeManager().getTeamBiome(team.getId())));
            headerLore.add("");
            headerLore.add("&7Mitglieder, Farbe und Biom");
            headerLore.add("&7werden vor der Generierung gesetzt.");
        } else {
            headerLore.add("");
            headerLore.add("&7Nach der Generierung sind nur");
            headerLore.add("&7Mitglieder und Farbe aenderbar.");
        }

        inventory.setItem(4, ItemUtil.createMenuItem(
                plugin,
                Material.NAME_TAG,
                team.getColor() + team.getDisplayName(),
                headerLore,
                "info"
        ));

        int slot = 10;

        // Every pooled player gets a head, using the same 28-cell slot walk as the other list
        // menus.
        for (RegisteredPlayer registeredPlayer : plugin.getTeamManager().getRegisteredPlayers()) {
            // Membership in this team is checked first, so a player in this team always gets the
            // "[X]" entry, even though getTeamOf also finds a team for them.
            boolean selected = team.hasMember(registeredPlayer.getUuid());

            // Only consulted when the player is not in this team. A non-null result marks the
            // player as belonging to another team, which the click would move them out of.
            ClashTeam otherTeam = plugin.getTeamManager().getTeamOf(registeredPlayer.getUuid());

            List<String> lore = new ArrayList<>();
            String displayName;

            // Three cases: already in this team (red, remove on click), in another team (grey,
            // move on click) or unassigned (white, add on click).
            if (selected) {
                displayName = "&c[X] " + registeredPlayer.getName();
                lore.add("&cIst in diesem Team.");
                lore.add("&7Klick: aus Team entfernen.");
            } else if (otherTeam != null) {
                displayName = "&7" + registeredPlayer.getName();
                lore.add("&7Aktuell in: " + otherTeam.getColor() + otherTeam.getDisplayName());
                lore.add("&7Klick: in dieses Team verschieben.");
            } else {
                displayName = "&f" + registeredPlayer.getName();
                lore.add("&7Noch keinem Team zugewiesen.");
                lore.add("&7Klick: zu diesem Team hinzufuegen.");
            }

            // All three cases share one tag, "team_toggle:" plus team id and UUID, so the head's
            // text explains the effect but the tag itself does not encode it.
            inventory.setItem(slot, ItemUtil.createPlayerHeadMenuItem(
                    plugin,
                    registeredPlayer.getUuid(),
                    displayName,
                    lore,
                    "team_toggle:" + team.getId() + ":" + registeredPlayer.getUuid()
            ));

            slot++;

            // skip the outer frame columns of each row
            if (slot == 17) {
                slot = 19;
            } else if (slot == 26) {
                slot = 28;
            } else if (slot == 35) {
                slot = 37;
            } else if (slot == 44) {
                break;
            }
        }

        // The paper at slot 22 appears only with an empty pool, so it cannot cover a player head.
        if (plugin.getTeamManager().getRegisteredPlayers().isEmpty()) {
            inventory.setItem(22, ItemUtil.createMenuItem(
                    plugin,
                    Material.PAPER,
                    "&eNoch keine Spieler im Pool",
                    List.of(
                            "&7Fuege Teilnehmer zuerst",
                            "&7im Spielerpool hinzu."
                    ),
                    "info"
            ));
        }

        // Slot 47 holds either the live biome button or a locked notice. The notice's "info" tag
        // keeps it from naming a biome action after generation.
        if (wizard) {
            inventory.setItem(47, ItemUtil.createMenuItem(
                    plugin,
                    Material.GRASS_BLOCK,
                    "&aBase-Biom waehlen",
                    List.of(
                            "&7Aktuell: &f" + plugin.getCubeManager()
                                    .getBiomeDisplayName(plugin.getCubeManager().getTeamBiome(team.getId())),
                            "",
                            "&eKlick: Biom auswaehlen"
                    ),
                    "team_biome_menu:" + team.getId()
            ));
        } else {
            inventory.setItem(47, ItemUtil.createMenuItem(
                    plugin,
                    Material.BARRIER,
                    "&cBiom und Schematic gesperrt",
                    List.of(
                            "&7Diese Werte wurden vor der",
                            "&7Cube-Generierung festgelegt",
                            "&7und koennen jetzt nicht mehr",
                            "&7geaendert werden."
                    ),
                    "info"
            ));
        }

        // Outside the wizard the "teams" tag returns to the team overview rather than to the main
        // menu.
        inventory.setItem(49, ItemUtil.createMenuItem(
                plugin,
                Material.BARRIER,
                "&cZurueck",
                List.of(
                        wizard
                                ? "&7Zurueck zur Grundeinrichtung."
                                : "&7Zurueck zur Team-Uebersicht."
                ),
                wizard ? "wizard_return" : "teams"
        ));

        inventory.setItem(52, ItemUtil.createMenuItem(
                plugin,
                Material.BOOK,
                "&bMitglieder aus dem Spielerpool",
                List.of(
                        "&7Klicke oben auf einen Kopf,",
                        "&7um den Spieler zuzuweisen",
                        "&7oder zu verschieben."
                ),
                "info"
        ));

        // Slot 53 is the bottom-right corner. Its tag carries the team id so the colour menu knows
        // which team it edits.
        inventory.setItem(53, ItemUtil.createMenuItem(
                plugin,
                Material.RED_DYE,
                "&cTeamfarbe aendern",
                List.of("&7Klick: Farbmenue oeffnen."),
                "team_color_menu:" + team.getId()
        ));

        player.openInventory(inventory);
    }

    /**
     * Offers seven wool colours for one team. The team id is not looked up here; it is only passed
     * through into the tags.
     */
    public void openTeamColorMenu(Player player, String teamId) {
        Inventory inventory = BraneVanMenuHolder.create(
                27,
                TextUtil.color("Farbe")
        );

        fillBackground(inventory, 27);

        // The seven buttons fill slots 10 to 16, exactly the inner columns of the middle row. The
        // last argument is the colour constant written into the tag, for example "LIGHT_PURPLE"
        // for purple and "GREEN" for lime wool.
        addColorItem(inventory, 10, Material.RED_WOOL, "&cRot", teamId, "RED");
        addColorItem(inventory, 11, Material.BLUE_WOOL, "&9Blau", teamId, "BLUE");
        addColorItem(inventory, 12, Material.LIME_WOOL, "&aGruen", teamId, "GREEN");
        addColorItem(inventory, 13, Material.YELLOW_WOOL, "&eGelb", teamId, "YELLOW");
        addColorItem(inventory, 14, Material.PURPLE_WOOL, "&dLila", teamId, "LIGHT_PURPLE");
        addColorItem(inventory, 15, Material.CYAN_WOOL, "&bAqua", teamId, "AQUA");
        addColorItem(inventory, 16, Material.WHITE_WOOL, "&fWeiss", teamId, "WHITE");

        // Returns to the same team's detail view through a "team_detail:" tag, which also handles
        // the case of an unknown id.
        inventory.setItem(22, ItemUtil.createMenuItem(
                plugin,
                Material.BARRIER,
                "&cZur\u00fcck",
                List.of("&7Zur\u00fcck zum Team."),
                "team_detail:" + teamId
        ));

        player.openInventory(inventory);
    }

    /**
     * Builds one colour button. For team id alpha and colour BLUE the tag becomes
     * "team_color:alpha:BLUE", so team and colour are joined by colons.
     */
    private void addColorItem(
            Inventory inventory,
            int slot,
            Material material,
            String name,
            String teamId,
            String colorName
    ) {
        inventory.setItem(slot, ItemUtil.createMenuItem(
                plugin,
                material,
                name,
                List.of("&7Klick: Farbe setzen."),
                "team_color:" + teamId + ":" + colorName
        ));
    }

    /**
     * Lets a wizard session pick a base biome for one team. The current choice is marked in the
     * list.
     */
    public void openTeamBiomeMenu(Player player, String teamId) {
        // Checked before the team lookup. Outside a wizard session the player is bounced to the
        // team detail view, which in turn handles an unknown id.
        if (!plugin.getSetupWizardManager().isWizardSessionActive(player)) {
            player.sendMessage(TextUtil.color("&cBiome koennen nur vor der Cube-Generierung geaendert werden."));
            openTeamDetail(player, teamId);
            return;
        }

        // Reached only inside a wizard session. An unknown id goes back to the team overview.
        ClashTeam team = plugin.getTeamManager().getTeam(teamId);

        if (team == null) {
            player.sendMessage(TextUtil.color("&cTeam nicht gefunden."));
            openTeamsMenu(player);
            return;
        }

        Inventory inventory = BraneVanMenuHolder.create(
                54,
                TextUtil.color("Biom w\u00e4hlen")
        );

        fillBackground(inventory, 54);

        // Read once for the header. Each biome button reads it again through addBiomeItem to
        // decide whether it is the selected one.
        String current = plugin.getCubeManager().getTeamBiome(teamId);

        inventory.setItem(4, ItemUtil.createMenuItem(
                plugin,
                Material.COMPASS,
                team.getColor() + team.getDisplayName(),
                List.of(
                        "&7Aktuelles Biom: &f" + plugin.getCubeManager().getBiomeDisplayName(current),
                        "&7Die Base wird trotzdem",
                        "&7immer unter der Erde gesetzt.",
                        "",
                        "&eNach der Auswahl Positionen",
                        "&eneu generieren."
                ),
                "info"
        ));

        // Seventeen options in slots 10 to 16, 19 to 25 and 28 to 30, all inside the inner grid.
        // The fourth argument is the biome key placed in the tag and compared with the current
        // choice.
        addBiomeItem(inventory, 10, Material.GRASS_BLOCK, teamId, "ANY", "&fBeliebig");
        addBiomeItem(inventory, 11, Material.SHORT_GRASS, teamId, "PLAINS", "&aEbene");
        addBiomeItem(inventory, 12, Material.OAK_SAPLING, teamId, "FOREST", "&2Wald");
        addBiomeItem(inventory, 13, Material.BIRCH_SAPLING, teamId, "BIRCH_FOREST", "&fBirkenwald");
        addBiomeItem(inventory, 14, Material.DARK_OAK_SAPLING, teamId, "DARK_FOREST", "&8Dunkler Wald");
        addBiomeItem(inventory, 15, Material.SPRUCE_SAPLING, teamId, "TAIGA", "&2Taiga");
        addBiomeItem(inventory, 16, Material.SNOW_BLOCK, teamId, "SNOWY_TAIGA", "&bVerschneite Taiga");

        addBiomeItem(inventory, 19, Material.SAND, teamId, "DESERT", "&eW\u00fcste");
        addBiomeItem(inventory, 20, Material.ACACIA_SAPLING, teamId, "SAVANNA", "&6Savanne");
        addBiomeItem(inventory, 21, Material.JUNGLE_SAPLING, teamId, "JUNGLE", "&2Dschungel");
        addBiomeItem(inventory, 22, Material.RED_SAND, teamId, "BADLANDS", "&6Badlands");
        addBiomeItem(inventory, 23, Material.LILY_PAD, teamId, "SWAMP", "&2Sumpf");
        addBiomeItem(inventory, 24, Material.MANGROVE_PROPAGULE, teamId, "MANGROVE_SWAMP", "&aMangrovensumpf");
        addBiomeItem(inventory, 25, Material.CHERRY_SAPLING, teamId, "CHERRY_GROVE", "&dKirschhain");

        addBiomeItem(inventory, 28, Material.SNOWBALL, teamId, "SNOWY_PLAINS", "&fSchnee-Ebene");
        addBiomeItem(inventory, 29, Material.MYCELIUM, teamId, "MUSHROOM_FIELDS", "&dPilzinsel");
        addBiomeItem(inventory, 30, Material.MOSS_BLOCK, teamId, "MEADOW", "&aWiese");

        // Back returns to this team's detail view rather than the overview.
        inventory.setItem(49, ItemUtil.createMenuItem(
                plugin,
                Material.BARRIER,
                "&cZur\u00fcck",
                List.of("&7Zur\u00fcck zum Team."),
                "team_detail:" + teamId
        ));

        player.openInventory(inventory);
    }

    /**
     * Builds one biome button and marks it when it matches the team's current biome.
     */
    private void addBiomeItem(
            Inventory inventory,
            int slot,
            Material material,
            String teamId,
            String biome,
            String name
    ) {
        // The match ignores case, so a stored "plains" still marks the "PLAINS" button as
        // selected.
        boolean selected = plugin.getCubeManager().getTeamBiome(teamId).equalsIgnoreCase(biome);

        List<String> lore = new ArrayList<>();
        lore.add("&7Biom: &f" + plugin.getCubeManager().getBiomeDisplayName(biome));
        lore.add(selected ? "&aAktuell ausgew\u00e4hlt." : "&eKlick: f\u00fcr dieses Team setzen.");

        // "ANY" has no target biome, so the hint about searching the rarest biome first and
        // keeping distances fair is added only for concrete biomes.
        if (!biome.equalsIgnoreCase("ANY")) {
            lore.add("");
            lore.add("&eHinweis:");
            lore.add("&7Das seltenste Biom wird zuerst gesucht");
            lore.add("&7und legt die faire Wegdistanz fest.");
            lore.add("&7Alle weiteren Bases bleiben moeglichst");
            lore.add("&7in einem aehnlichen Abstand.");
        }

        // For team alpha and DESERT the tag is "team_biome:alpha:DESERT". A selected entry gets
        // the "[Ausgewählt]" prefix in front of its name.
        inventory.setItem(slot, ItemUtil.createMenuItem(
                plugin,
                material,
                selected ? "&a[Ausgew\u00e4hlt] " + name : name,
                lore,
                "team_biome:" + teamId + ":" + biome
        ));
    }

    /**
     * Opens no menu of its own. It tells the player that schematics are assigned in the wizard and
     * then reopens either the wizard or the team detail view.
     */
    public void openTeamSchematicMenu(Player player, String teamId) {
        player.sendMessage(TextUtil.color("&eSchematics werden in Grundeinrichtung 5 zugewiesen."));

        if (plugin.getSetupWizardManager().isWizardSessionActive(player)) {
            plugin.getSetupWizardManager().open(player);
        } else {
            openTeamDetail(player, teamId);
        }
    }

    /**
     * Post-setup cube maintenance. It counts assigned, pasted and force-loaded base chunks and
     * offers paste, inspect and schematic overview.
     */
    public void openCubesMenu(Player player) {
        // The same guard as the main menu: before setup is completed the player is sent to the
        // wizard instead.
        if (!plugin.getSetupWizardManager().isCompleted()) {
            plugin.getSetupWizardManager().open(player);
            return;
        }

        Inventory inventory = BraneVanMenuHolder.create(
                54,
                TextUtil.color("&8Team-Cubes nachtragen")
        );

        fillBackground(inventory, 54);

        inventory.setItem(4, ItemUtil.createMenuItem(
                plugin,
                Material.STRUCTURE_BLOCK,
                "&aNachtraegliche Cube-Verwaltung",
                List.of(
                        "&7Zugewiesen: &f" + plugin.getCubeManager().countAssignedSchematics(),
                        "&7Eingefuegt: &f" + plugin.getCubeManager().getPastedTeamCount(),
                        "&7Dauerhaft geladene Chunks: &f" + plugin.getCubeManager().getLoadedBaseChunkCount(),
                        "",
                        "&7Globale Werte wie Radius, Tiefe,",
                        "&7Abstand und Chunk-Laden sind",
                        "&7nach dem Setup gesperrt."
                ),
                "info"
        ));

        // The paste, inspect and schematics buttons sit at slots 20, 22 and 24 of the third row,
        // with panes between them.
        inventory.setItem(20, ItemUtil.createMenuItem(
                plugin,
                Material.EMERALD_BLOCK,
                "&aFehlende Team-Cubes einfuegen",
                List.of(
                        "&7Verwendet die bei der",
                        "&7Grundeinrichtung festgelegten",
                        "&7Generationsregeln.",
                        "&7Bereits fertige Cubes bleiben erhalten."
                ),
                "cubes_paste"
        ));

        inventory.setItem(22, ItemUtil.createMenuItem(
                plugin,
                Material.ENDER_EYE,
                "&bEingefuegte Cubes kontrollieren",
                List.of(
                        "&7Teleportiert im sicheren",
                        "&7Spectator-Kontrollmodus."
                ),
                "cubes_inspect"
        ));

        inventory.setItem(24, ItemUtil.createMenuItem(
                plugin,
                Material.WRITABLE_BOOK,
                "&eSchematic-Uebersicht",
                List.of(
                        "&7Zeigt erkannte Dateien",
                        "&7und Team-Zuordnungen."
                ),
                "schematics"
        ));

        // Slot 40 is the middle of the fifth row and carries only an explanation, tagged "info".
        inventory.setItem(40, ItemUtil.createMenuItem(
                plugin,
                Material.BARRIER,
                "&cGenerationsregeln gesperrt",
                List.of(
                        "&7Aenderungen nach dem ersten Paste",
                        "&7waeren gegenueber vorhandenen",
                        "&7Teams unfair."
                ),
                "info"
        ));

        inventory.setItem(49, ItemUtil.createMenuItem(
                plugin,
                Material.ARROW,
                "&eZurueck",
                List.of("&7Zurueck zum Hauptmenue."),
                "back"
        ));

        player.openInventory(inventory);
    }

    /**
     * Three rows for the shared centre point used by the main island, lobby and finale: status,
     * teleport and two paste buttons.
     */
    public void openMainIslandMenu(Player player) {
        Inventory inventory = BraneVanMenuHolder.create(
                27,
                TextUtil.color("&8Hauptinsel")
        );

        fillBackground(inventory, 27);

        // Status and centre texts come straight from the main island manager and are shown as
        // returned.
        inventory.setItem(4, ItemUtil.createMenuItem(
                plugin,
                Material.NETHER_STAR,
                "&6Automatische Hauptinsel",
                List.of(
                        "&7Status: &f" + plugin.getMainIslandManager().getStatusText(),
                        "&7Gemeinsame Mitte: &f" + plugin.getMainIslandManager().getCenterText(),
                        "",
                        "&7Hauptinsel, Lobby und Finale",
                        "&7verwenden immer denselben Punkt.",
                        "&7Die Mitte wird nicht mehr",
                        "&7manuell gesetzt."
                ),
                "info"
        ));

        inventory.setItem(11, ItemUtil.createMenuItem(
                plugin,
                Material.ENDER_PEARL,
                "&bZur gemeinsamen Mitte teleportieren",
                List.of("&7Teleportiert dich \u00fcber", "&7die automatische Inselmitte."),
                "main_island_teleport"
        ));

        inventory.setItem(13, ItemUtil.createMenuItem(
                plugin,
                Material.EMERALD_BLOCK,
                "&aHauptinsel reparieren/einf\u00fcgen",
                List.of(
                        "&7Nur f\u00fcr Reparaturen nach",
                        "&7abgeschlossener Grundeinrichtung.",
                        "&cKann den Server kurz belasten."
                ),
                "main_island_paste"
        ));

        // The forced paste has its own tag, separate from the normal repair paste at slot 13.
        inventory.setItem(15, ItemUtil.createMenuItem(
                plugin,
                Material.REDSTONE_BLOCK,
                "&cErneut einf\u00fcgen erzwingen",
                List.of(
                        "&cNur bei einer besch\u00e4digten Insel.",
                        "&7Die Mitte bleibt automatisch."
                ),
                "main_island_force_paste"
        ));

        inventory.setItem(22, ItemUtil.createMenuItem(
                plugin,
                Material.BARRIER,
                "&cZur\u00fcck",
                List.of("&7Zur\u00fcck zum Hauptmen\u00fc."),
                "back"
        ));

        player.openInventory(inventory);
    }

    /**
     * Lists every team that has a cube position as a teleport target, plus preview, paste and exit
     * buttons. This menu has no wizard guard.
     */
    public void openCubeInspectMenu(Player player) {
        Inventory inventory = BraneVanMenuHolder.create(
                54,
                TextUtil.color("Cube-Kontrolle")
        );

        fillBackground(inventory, 54);

        inventory.setItem(4, ItemUtil.createMenuItem(
                plugin,
                Material.SPYGLASS,
                "&dEingef\u00fcgte Cubes",
                List.of(
                        "&7Klick auf ein Team:",
                        "&7Spectator-Kontrolle beim Cube.",
                        "&7Du bleibst im Kontrollbereich.",
                        "",
                        "&7Cube-Positionen: &f" + plugin.getCubeManager().countTeamsWithCubePosition(),
                        "&7Schematics zugewiesen: &f" + plugin.getCubeManager().countAssignedSchematics()
                ),
                "info"
        ));

        int slot = 10;

        // Iterates only teams with a stored cube position, in the order the cube manager returns
        // them, through the usual 28-cell slot walk.
        for (ClashTeam team : plugin.getCubeManager().getTeamsWithCubePosition()) {
            // The cube line formats the team's cube centre with LocationUtil.shortText. A null or
            // blank schematic name shows "nicht gesetzt" through valueOrNotSet.
            inventory.setItem(slot, ItemUtil.createMenuItem(
                    plugin,
                    Material.ENDER_EYE,
                    team.getColor() + team.getDisplayName(),
                    List.of(
                            "&7Cube: &f" + LocationUtil.shortText(team.getCubeCenter()),
                            "&7Schematic: &f" + valueOrNotSet(team.getSchematicName()),
                            "",
                            "&eKlick: zu diesem Cube teleportieren"
                    ),
                    "cube_inspect:" + team.getId()
            ));

            slot++;

            // skip the outer frame columns of each row
            if (slot == 17) {
                slot = 19;
            } else if (slot == 26) {
                slot = 28;
            } else if (slot == 35) {
                slot = 37;
            } else if (slot == 44) {
                break;
            }
        }

        // Uses the manager's count rather than the list just walked. The overlay's "cubes" tag
        // sends the player to the cube menu to create positions first.
        if (plugin.getCubeManager().countTeamsWithCubePosition() == 0) {
            inventory.setItem(22, ItemUtil.createMenuItem(
                    plugin,
                    Material.BARRIER,
                    "&cKeine Cube-Positionen",
                    List.of(
                            "&7Gehe zu Cubes/Schematics",
                            "&7und generiere erst Cube-Positionen."
                    ),
                    "cubes"
            ));
        }

        // Slots 45, 47, 49 and 53 all sit in the bottom row, outside the team grid.
        inventory.setItem(45, ItemUtil.createMenuItem(
                plugin,
                Material.OBSIDIAN,
                "&6Vorschau-Cubes bauen",
                List.of(
                        "&7Baut sichtbare Markierungen",
                        "&7bei allen gespeicherten Cubes."
                ),
                "cubes_preview"
        ));

        inventory.setItem(47, ItemUtil.createMenuItem(
                plugin,
                Material.EMERALD_BLOCK,
                "&aSchematics einf\u00fcgen",
                List.of(
                        "&7Fuegt alle zugewiesenen",
                        "&7Schematics an den Cubes ein."
                ),
                "cubes_paste"
        ));

        inventory.setItem(49, ItemUtil.createMenuItem(
                plugin,
                Material.BARRIER,
                "&cZur\u00fcck",
                List.of("&7Zur\u00fcck zum Hauptmenue."),
                "back"
        ));

        // The exit button at slot 53 is separate from the back button, since leaving inspection is
        // its own action.
        inventory.setItem(53, ItemUtil.createMenuItem(
                plugin,
                Material.RED_BED,
                "&cKontrolle verlassen",
                List.of(
                        "&7Teleportiert dich zur\u00fcck",
                        "&7und stellt deinen alten Modus wieder her."
                ),
                "cube_inspect_exit"
        ));

        player.openInventory(inventory);
    }

    /**
     * Lists the schematic files found by the schematic manager, together with the WorldEdit
     * status.
     */
    public void openSchematicsMenu(Player player) {
        Inventory inventory = BraneVanMenuHolder.create(
                54,
                TextUtil.color("Schematics")
        );

        fillBackground(inventory, 54);

        // Fetched once and reused for the count, the grid and the empty check, so all three agree
        // within one build of the menu.
        List<String> schematics = plugin.getSchematicManager().listSchematics();

        inventory.setItem(4, ItemUtil.createMenuItem(
                plugin,
                Material.PAPER,
                "&fSchematics",
                List.of(
                        "&7Lege .schem Dateien in:",
                        "&fplugins/BraneVan/schematics",
                        "&7Gefunden: &f" + schematics.size(),
                        "&7WorldEdit: " + worldEditStatusText()
                ),
                "info"
        ));

        int slot = 10;

        // Every file entry carries "info", so this list only shows names; assigning happens
        // elsewhere, as the lore says.
        for (String schematic : schematics) {
            inventory.setItem(slot, ItemUtil.createMenuItem(
                    plugin,
                    Material.MAP,
                    "&f" + schematic,
                    List.of(
                            "&7Datei erkannt.",
                            "&7Zuweisen ueber Team-Menue."
                    ),
                    "info"
            ));

            slot++;

            // skip the outer frame columns of each row
            if (slot == 17) {
                slot = 19;
            } else if (slot == 26) {
                slot = 28;
            } else if (slot == 35) {
                // Unlike the other lists, this walk stops at slot 35, so at most 21 files show
                // (rows 1 to 3, columns 1 to 7) and the fourth inner row stays panes.
                break;
            }
        }

        // Slot 22 would be the 11th file slot, so the notice appears only for an empty list.
        if (schematics.isEmpty()) {
            inventory.setItem(22, ItemUtil.createMenuItem(
                    plugin,
                    Material.BARRIER,
                    "&cKeine Schematics gefunden",
                    List.of(
                            "&7Lege Dateien hier rein:",
                            "&fplugins/BraneVan/schematics"
                    ),
                    "info"
            ));
        }

        // Back leads to the cube menu, which again requires completed setup.
        inventory.setItem(49, ItemUtil.createMenuItem(
                plugin,
                Material.BARRIER,
                "&cZur\u00fcck",
                List.of("&7Zur\u00fcck zum Cube-Menue."),
                "cubes"
        ));

        player.openInventory(inventory);
    }

    /**
     * Combines a status overview with maintenance buttons: worldborder repair, beam refresh and
     * server-list MOTD controls.
     */
    public void openStatusMenu(Player player) {
        Inventory inventory = BraneVanMenuHolder.create(
                27,
                TextUtil.color("Status")
        );

        fillBackground(inventory, 27);

        // The version comes from the plugin description. The team line puts existing teams over
        // the maximum, for example 4 of 8 as "4/8".
        inventory.setItem(10, ItemUtil.createMenuItem(
                plugin,
                Material.LIME_DYE,
                "&aPlugin l\u00e4uft",
                List.of(
                        "&7Version: &f" + plugin.getDescription().getVersion(),
                        "&7Phase: &f" + plugin.getPhaseManager().getCurrentPhase().getDisplayName(),
                        "&7Teams: &f"
                        + plugin.getTeamManager().getTeamCount()
                        + "/" + plugin.getTeamManager().getMaxTeams(),
                        "&7Spielerpool: &f" + plugin.getTeamManager().getRegisteredPlayers().size()
                ),
                "info"
        ));

        // Counts schematic files by listing them again, separate from the schematics menu.
        inventory.setItem(12, ItemUtil.createMenuItem(
                plugin,
                Material.OBSIDIAN,
                "&6Cubes",
                List.of(
                        "&7Cube-Positionen: &f" + plugin.getCubeManager().countTeamsWithCubePosition(),
                        "&7Schematics: &f" + plugin.getSchematicManager().listSchematics().size()
                ),
                "info"
        ));

        inventory.setItem(13, ItemUtil.createMenuItem(
                plugin,
                Material.NETHER_STAR,
                "&6Hauptinsel",
                List.of(
                        "&7Gebundelte BedWars-Spawninsel.",
                        "&7Status: &f" + plugin.getMainIslandManager().getStatusText(),
                        "&7Mitte: &f" + plugin.getMainIslandManager().getCenterText()
                ),
                "main_island"
        ));

        inventory.setItem(14, ItemUtil.createMenuItem(
                plugin,
                Material.WOODEN_AXE,
                "&bWorldEdit",
                List.of("&7Status: " + worldEditStatusText()),
                "info"
        ));

        inventory.setItem(19, ItemUtil.createMenuItem(
                plugin,
                Material.BARRIER,
                "&bWorldborder reparieren",
                List.of(
                        "&7Setzt die Worldborder passend",
                        "&7zur aktuellen Phase neu.",
                        "",
                        "&eKlick: sofort reparieren"
                ),
                "worldborder_repair"
        ));

        inventory.setItem(20, ItemUtil.createMenuItem(
                plugin,
                Material.BEACON,
                "&eTeam-Strahlen aktualisieren",
                List.of(
                        "&7Aktualisiert Partikel-Strahlen",
                        "&7an Team-Homepoints/Cubes.",
                        "",
                        "&eKlick: Strahlen bauen"
                ),
                "team_guidance_beacons"
        ));

        inventory.setItem(22, ItemUtil.createMenuItem(
                plugin,
                Material.BARRIER,
                "&cZur\u00fcck",
                List.of("&7Zur\u00fcck zum Hauptmenue."),
                "back"
        ));

        // Both flags are read once per build. Dynamic MOTD defaults to on and manual MOTD to off
        // when the keys are missing.
        boolean dynamicMotd = plugin.getConfig().getBoolean("server-list.dynamic-motd", true);
        boolean manualMotd = plugin.getConfig().getBoolean("server-list.manual-motd", false);

        // Placed after slot 22 but at its own slot, so the order of setItem calls does not matter
        // here. Dye colour and label both follow the dynamic flag.
        inventory.setItem(15, ItemUtil.createMenuItem(
                plugin,
                dynamicMotd ? Material.LIME_DYE : Material.GRAY_DYE,
                dynamicMotd ? "&aDynamische MOTD: AN" : "&cDynamische MOTD: AUS",
                List.of(
                        "&7Ueberschreibt die Serverliste",
                        "&7mit Phase, Timer und Eventstatus.",
                        "",
                        "&eKlick: umschalten"
                ),
                "motd_toggle_dynamic"
        ));

        // Only the first lore line reflects the manual flag. The click tag stays "motd_set_manual"
        // in both states.
        inventory.setItem(16, ItemUtil.createMenuItem(
                plugin,
                Material.WRITABLE_BOOK,
                "&6MOTD manuell eingeben",
                List.of(
                        manualMotd ? "&aAktuell: manuell" : "&7Aktuell: automatisch",
                        "&7Format im Chat:",
                        "&fZeile 1 | Zeile 2",
                        "",
                        "&eKlick: eingeben"
                ),
                "motd_set_manual"
        ));

        inventory.setItem(17, ItemUtil.createMenuItem(
                plugin,
                Material.PAPER,
                "&eAutomatische MOTD nutzen",
                List.of(
                        "&7Loescht die manuelle MOTD",
                        "&7und nutzt wieder Phase/Timer.",
                        "",
                        "&eKlick: automatisch"
                ),
                "motd_clear_manual"
        ));

        player.openInventory(inventory);
    }

    /**
     * A generic three-row menu for areas without a view of their own. The caller supplies the
     * title, colour-coded through TextUtil, and a description shown in grey.
     */
    public void openPlaceholderMenu(Player player, String title, String description) {
        Inventory inventory = BraneVanMenuHolder.create(
                27,
                TextUtil.color(title)
        );

        fillBackground(inventory, 27);

        // The description is prefixed with "&7", so any colour code it contains after that prefix
        // overrides the grey.
        inventory.setItem(13, ItemUtil.createMenuItem(
                plugin,
                Material.PAPER,
                "&eNoch nicht fertig",
                List.of(
                        "&7" + description,
                        "&8Kommt im n\u00e4chsten Block."
                ),
                "info"
        ));

        // The same two maintenance buttons as the status menu, at the same slots 19 and 20 and
        // with the same tags.
        inventory.setItem(19, ItemUtil.createMenuItem(
                plugin,
                Material.BARRIER,
                "&bWorldborder reparieren",
                List.of(
                        "&7Setzt die Worldborder passend",
                        "&7zur aktuellen Phase neu.",
                        "",
                        "&eKlick: sofort reparieren"
                ),
                "worldborder_repair"
        ));

        inventory.setItem(20, ItemUtil.createMenuItem(
                plugin,
                Material.BEACON,
                "&eTeam-Strahlen aktualisieren",
                List.of(
                        "&7Aktualisiert Partikel-Strahlen",
                        "&7an Team-Homepoints/Cubes.",
                        "",
                        "&eKlick: Strahlen bauen"
                ),
                "team_guidance_beacons"
        ));

        inventory.setItem(22, ItemUtil.createMenuItem(
                plugin,
                Material.BARRIER,
                "&cZur\u00fcck",
                List.of("&7Zur\u00fcck zum Hauptmenue."),
                "back"
        ));

        player.openInventory(inventory);
    }

    /**
     * Covers slots 0 to size minus 1 with gray panes named "&8", a colour code with no text, all
     * tagged "info". Callers must run it before placing buttons.
     */
    private void fillBackground(Inventory inventory, int size) {
        // The size passed in always matches the size given to BraneVanMenuHolder.create in the
        // same method; a larger value would address slots the inventory does not have.
        for (int i = 0; i < size; i++) {
            inventory.setItem(i, ItemUtil.createMenuItem(
                    plugin,
                    Material.GRAY_STAINED_GLASS_PANE,
                    "&8",
                    List.of(),
                    "info"
            ));
        }
    }

    /**
     * Builds the lore for a team icon: member count, team head, a member list, colour, then either
     * a locked note or the biome.
     */
    private List<String> teamOverviewLore(ClashTeam team) {
        List<String> lore = new ArrayList<>();
        // For a team of 2 with team size 4 the lines run: "Mitglieder: 2/4", team head, blank, two
        // member names, blank, colour, biome line, blank, click hint.
        lore.add("&7Mitglieder: &f" + team.getMemberCount() + "/" + plugin.getTeamManager().getTeamSize());
        lore.add("&7Teamkopf: &f" + firstMemberText(team));

        // The blank spacer and names appear only when there are members, so an empty team does not
        // get two blank lines in a row.
        if (!team.getMembers().isEmpty()) {
            lore.add("");

            for (UUID uuid : team.getMembers()) {
                // Names come from the team manager for each UUID in the team's member order.
                lore.add("&8- &f" + plugin.getTeamManager().getPlayerName(uuid));
            }
        }

        lore.add("");
        lore.add("&7Farbe: &f" + team.getColor().name());

        // Depends on setup completion, not on the viewer's wizard session as the teams menu header
        // does. The two can differ, since they are separate checks.
        if (plugin.getSetupWizardManager().isCompleted()) {
            lore.add("&7Biome und Schematics: &8gesperrt");
        } else {
            lore.add("&7Biom: &f" + plugin.getCubeManager()
                    .getBiomeDisplayName(plugin.getCubeManager().getTeamBiome(team.getId())));
        }

        lore.add("");
        lore.add("&eKlick: Team oeffnen");
        return lore;
    }

    /**
     * Returns the first member's name through the team manager, or "noch keiner" when the team has
     * no first member.
     */
    private String firstMemberText(ClashTeam team) {
        UUID first = plugin.getTeamManager().getFirstMember(team);
        return first == null ? "noch keiner" : plugin.getTeamManager().getPlayerName(first);
    }

    /**
     * Only reports whether the hook sees WorldEdit installed, as a colour-coded word.
     */
    private String worldEditStatusText() {
        return plugin.getWorldEditHook().isWorldEditInstalled()
                ? "&aInstalliert"
                : "&cFehlt";
    }

    /**
     * Treats null and whitespace-only values alike. For example, " " shows "nicht gesetzt", while
     * "base.schem" is returned unchanged.
     */
    private String valueOrNotSet(String value) {
        return value == null || value.isBlank() ? "nicht gesetzt" : value;
    }
}
