/*
 * Builds two 54-slot chest menus for a player: an editable combat and death-ban screen, and a
 * read-only finale summary. Both read their current values from the plugin config. Each menu is
 * first covered in grey panes, then specific slots are overwritten with items whose action string
 * is handed to ItemUtil.createMenuItem, and only then is it opened for the player. Numeric
 * settings share one layout helper that places an increase button one row above and a decrease
 * button one row below an info item.
 */
package de.branevan.gui;

import de.branevan.BraneVanPlugin;
import de.branevan.util.ItemUtil;
import de.branevan.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class CombatFinaleMenuManager {
    private final BraneVanPlugin plugin;

    public CombatFinaleMenuManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    public void openCombatMenu(Player player) {
        Inventory inventory = BraneVanMenuHolder.create(54, plugin.getLanguageManager().text("menus.combat.title", "&8Combat & Death-Ban"));
        // Must run before any setItem call below, because it writes every slot from 0 to 53 and
        // would otherwise cover the real buttons.
        fillBackground(inventory, 54);

        inventory.setItem(4, ItemUtil.createMenuItem(plugin, Material.IRON_SWORD,
                plugin.getLanguageManager().text("menus.combat.header", "&cCombat & Death-Ban"),
                List.of("&7Vier getrennte Einstellungen", "&7fuer Kampf, Logout und Tod.", "&7Ein Wert von &f0 Stunden", "&7deaktiviert den jeweiligen Ban."), "info"));

        // The tag uses a step of 5 while the three ban settings step by 1. Centre slots 19, 21, 23
        // and 25 put the four columns in the third row, with their buttons in slots 10 to 16 and
        // 28 to 34.
        addNumberSetting(inventory, 19, Material.REDSTONE, plugin.getLanguageManager().text("menus.combat.combat-tag", "&cCombat-Tag"),
                "combat.tag-seconds", " Sekunden", "combat_tag_minus", "combat_tag_plus", 5,
                "&7Kampfstatus nach PvP.");

        addNumberSetting(inventory, 21, Material.ENDER_PEARL, plugin.getLanguageManager().text("menus.combat.logout-ban", "&cCombat-Logout-Ban"),
                "combat.logout-ban-hours", " Stunden", "combat_logout_minus", "combat_logout_plus", 1,
                "&7Ban beim Ausloggen im Kampf.");

        addNumberSetting(inventory, 23, Material.PLAYER_HEAD, plugin.getLanguageManager().text("menus.combat.player-death", "&4Tod durch einen Spieler"),
                "death-ban.player-kill-hours", " Stunden", "death_pvp_minus", "death_pvp_plus", 1,
                "&7Gilt bei erkanntem Spielerkiller.");

        addNumberSetting(inventory, 25, Material.FEATHER, plugin.getLanguageManager().text("menus.combat.environment-death", "&6Umwelt- oder eigener Tod"),
                "death-ban.environment-death-hours", " Stunden", "death_environment_minus", "death_environment_plus", 1,
                "&7Fallschaden, Lava, Monster,", "&7Ertrinken und andere Tode.");

        // Reads the flag with a default of true, so an absent key shows as true in the lore. This
        // toggle is the only non-numeric setting in the combat menu.
        inventory.setItem(38, ItemUtil.createMenuItem(plugin, Material.CHEST,
                plugin.getLanguageManager().text("menus.combat.inventory-drop", "&eInventar-Drop bei Combat-Logout"),
                List.of("&7Aktuell: &f" + plugin.getConfig().getBoolean("combat.logout-drops-inventory", true), "&eKlick: umschalten"),
                "combat_toggle_drop"));

        inventory.setItem(42, ItemUtil.createMenuItem(plugin, Material.PAPER,
                plugin.getLanguageManager().text("menus.combat.hint", "&fHinweis"),
                List.of("&7Death-Bans werden sofort", "&7in bans.yml gespeichert.", "&7Finale-Tode bedeuten nur", "&7Ausscheiden bis zum Eventende.", "", "&7Entbannen: &fcc unban <Name>"),
                "info"));

        // Only the lore text depends on whether a wizard session is active; the action string
        // stays back in both cases.
        inventory.setItem(49, ItemUtil.createMenuItem(plugin, Material.BARRIER,
                plugin.getLanguageManager().text("general.back", "&cZurueck"),
                List.of(plugin.getSetupWizardManager().isWizardSessionActive(player) ? "&7Zurueck zur Grundeinrichtung." : "&7Zurueck zum Hauptmenue."), "back"));

        player.openInventory(inventory);
    }

    public void openFinaleMenu(Player player) {
        // Unlike the combat menu, this title is colored directly rather than fetched through the
        // language manager.
        Inventory inventory = BraneVanMenuHolder.create(54, TextUtil.color("&8Finale & Gewinner"));
        fillBackground(inventory, 54);

        // Both keys fall back to defaults when absent: team-win to true and the border size to
        // 1000, which the item below would render as 1000 x 1000.
        boolean teamWin = plugin.getConfig().getBoolean("finale.team-win", true);
        int border = plugin.getConfig().getInt("finale.worldborder-size", 1000);

        inventory.setItem(4, ItemUtil.createMenuItem(plugin, Material.END_CRYSTAL,
                "&5Finale-Konfiguration",
                List.of("&7Diese Regeln wurden in der", "&7Grundeinrichtung festgelegt.", "&7Sie werden waehrend des", "&7Events automatisch angewendet."),
                "info"));

        inventory.setItem(20, ItemUtil.createMenuItem(plugin, Material.OBSIDIAN,
                "&bWorldborder: &f" + border + " x " + border,
                List.of("&7Gilt ausschliesslich im Finale.", "&7Die Hauptphase hat keine Worldborder."),
                "info"));

        // teamWin chooses both the icon and the label: true gives a white banner with Letztes
        // Team, false gives a player head with Letzter Spieler.
        inventory.setItem(22, ItemUtil.createMenuItem(plugin, teamWin ? Material.WHITE_BANNER : Material.PLAYER_HEAD,
                "&6Siegesmodus: &f" + (teamWin ? "Letztes Team" : "Letzter Spieler"),
                List.of("&7Team-Schaden wird", "&7automatisch geregelt."),
                "info"));

        inventory.setItem(24, ItemUtil.createMenuItem(plugin, Material.SUNFLOWER,
                "&eFinale dauerhaft Tag: &f" + plugin.getConfig().getBoolean("finale.lock-daylight", true),
                List.of("&7Nach dem Finale wird der", "&7vorherige Tageszustand", "&7wiederhergestellt."),
                "info"));

        inventory.setItem(40, ItemUtil.createMenuItem(plugin, Material.PAPER,
                "&7Keine manuelle Finale-Schaltflaeche",
                List.of("&7Das Finale startet nur noch", "&7ueber den gueltigen Zeitplan.", "&7Dadurch bleibt der Ablauf", "&7fuer alle Teams fair."),
                "info"));

        inventory.setItem(49, ItemUtil.createMenuItem(plugin, Material.BARRIER,
                plugin.getLanguageManager().text("general.back", "&cZurueck"),
                List.of("&7Zurueck zum Hauptmenue."), "back"));

        player.openInventory(inventory);
    }

    /**
     * Draws a vertical column of three items around centerSlot. Callers must pick a centre at
     * least one row away from the top and bottom so that centerSlot minus 9 and plus 9 stay within
     * 0 to 53; for example, centre 19 puts plus at 10 and minus at 28.
     */
    private void addNumberSetting(Inventory inventory, int centerSlot, Material material, String name,
                                  String configPath, String suffix, String minusAction, String plusAction, int step,
                                  String... description) {
        List<String> lore = new ArrayList<>();
        // A missing config key reads as 0, so the lore would show Aktuell: 0 Stunden. The varargs
        // description lines sit between the two blank spacer lines.
        lore.add("&7Aktuell: &f" + plugin.getConfig().getInt(configPath, 0) + suffix);
        lore.add("");
        for (String line : description) lore.add(line);
        lore.add("");
        lore.add("&aOben: vergrößern");
        lore.add("&cUnten: verkleinern");
        lore.add("&8Schrittweite: " + step);

        // step is used here only for display text; this method changes no config value and just
        // attaches the plus and minus action strings.
        inventory.setItem(centerSlot - 9, ItemUtil.createMenuItem(plugin, Material.LIME_DYE,
                "&a+ " + step, List.of("&7Wert erhöhen"), plusAction));
        inventory.setItem(centerSlot, ItemUtil.createMenuItem(plugin, material, name, lore, "info"));
        inventory.setItem(centerSlot + 9, ItemUtil.createMenuItem(plugin, Material.RED_DYE,
                "&c- " + step, List.of("&7Wert senken"), minusAction));
    }

    /**
     * Places the same pane, with a blank dark name and the info action, in every slot from 0 to
     * size minus 1.
     */
    private void fillBackground(Inventory inventory, int size) {
        for (int i = 0; i < size; i++) {
            inventory.setItem(i, ItemUtil.createMenuItem(plugin, Material.GRAY_STAINED_GLASS_PANE, "&8", List.of(), "info"));
        }
    }
}
