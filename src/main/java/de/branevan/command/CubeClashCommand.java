/*
 * Handles the /cc command and its tab completion, passing each subcommand to the plugin's
 * managers. With no arguments, an admin player gets the setup wizard while it is unfinished and
 * the admin menu once it is done. The subcommands admin, setup, unban, revive and clearbans are
 * checked before the shared permission check, so each one applies its own sender rules. unban and
 * clearbans accept only the console and never look at permissions. Every other subcommand, unknown
 * ones included, first needs the branevan.admin permission.
 */
package de.branevan.command;

import de.branevan.BraneVanPlugin;
import de.branevan.finale.FinaleManager;
import de.branevan.team.RegisteredPlayer;
import de.branevan.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Keeps the plugin instance so that each branch can fetch the manager it needs at call time.
 */
public final class CubeClashCommand implements CommandExecutor, TabCompleter {
    private final BraneVanPlugin plugin;

    public CubeClashCommand(BraneVanPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            // A console sender with no arguments gets only a usage hint, because both menus need a
            // player.
            if (sender instanceof Player player) {
                if (!player.hasPermission("branevan.admin")) {
                    player.sendMessage(TextUtil.color("&cDafür hast du keine Rechte."));
                } else if (plugin.getSetupWizardManager() != null && !plugin.getSetupWizardManager().isCompleted()) {
                    plugin.getSetupWizardManager().open(player);
                } else {
                    plugin.getAdminMenuManager().openMainMenu(player);
                }
                return true;
            }
            sender.sendMessage("Nutze in der Konsole: cc unban <Spieler>");
            return true;
        }

        // The subcommand is lowercased, so "Status" and "STATUS" match the lowercase cases below.
        String sub = args[0].toLowerCase();
        // This branch only prints a hint, and it comes before the permission check, so any sender
        // gets it.
        if (sub.equals("admin")) {
            sender.sendMessage(TextUtil.color("&eHinweis: &7Das Admin-Menue oeffnest du direkt mit &f/cc&7."));
            return true;
        }
        if (sub.equals("setup")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("Der Setup-Assistent ist nur im Spiel verfuegbar.");
                return true;
            }
            if (!player.hasPermission("branevan.admin")) {
                player.sendMessage(TextUtil.color("&cDafuer hast du keine Rechte."));
                return true;
            }
            // A second argument of "reset", in any case, resets the wizard; any other second
            // argument, or none, just opens it.
            if (args.length >= 2 && args[1].equalsIgnoreCase("reset")) plugin.getSetupWizardManager().reset(player);
            else plugin.getSetupWizardManager().open(player);
            return true;
        }
        if (sub.equals("unban")) {
            // Console-only, so the permission check is not needed here.
            if (!(sender instanceof ConsoleCommandSender)) {
                sender.sendMessage(TextUtil.color("&cDieser Befehl geht nur in der Server-Konsole."));
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage("Nutzung: cc unban <Spielername oder UUID>");
                return true;
            }
            // The raw second argument, a name or a UUID string, goes unchanged to both managers;
            // combat tags are cleared only when a ban was actually removed.
            boolean removed = plugin.getBanManager().removeBan(args[1]);
            if (removed) {
                int clearedCombatTags = plugin.getCombatManager().clearTagsFor(args[1]);
                sender.sendMessage("Craft CUBE Clash: Ban entfernt für " + args[1] + "; Combat-Zustand zurueckgesetzt: " + clearedCombatTags);
            } else {
                sender.sendMessage("Craft CUBE Clash: Kein Ban gefunden für " + args[1]);
            }
            return true;
        }

        if (sub.equals("revive")) {
            if (!sender.hasPermission("branevan.admin")) {
                sender.sendMessage(TextUtil.color("&cDafuer hast du keine Rechte."));
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage("Nutzung: cc revive <Spielername oder UUID>");
                return true;
            }
            UUID targetUuid = null;
            // A UUID string is tried first; a parse failure leaves targetUuid null so the name
            // lookup below runs.
            try { targetUuid = UUID.fromString(args[1]); } catch (IllegalArgumentException ignored) {}
            if (targetUuid == null) {
                // Names match case-insensitively and the first match wins, so "steve" finds a
                // registered "Steve".
                for (RegisteredPlayer registered : plugin.getTeamManager().getRegisteredPlayers()) {
                    if (registered.getName().equalsIgnoreCase(args[1])) {
                        targetUuid = registered.getUuid();
                        break;
                    }
                }
            }
            if (targetUuid == null) {
                sender.sendMessage("Craft CUBE Clash: Spieler nicht im Spielerpool gefunden: " + args[1]);
                return true;
            }
            // Each outcome gets its own console or chat message; the command returns true whatever
            // the result.
            FinaleManager.ReviveResult result = plugin.getFinaleManager().revivePlayer(targetUuid);
            switch (result) {
                case REVIVED -> sender.sendMessage("Craft CUBE Clash: Spieler wurde ins laufende Finale zurueckgeholt: " + args[1]);
                case NOT_IN_FINALE -> sender.sendMessage("Craft CUBE Clash: revive funktioniert nur waehrend des laufenden Finales.");
                case NO_TEAM -> sender.sendMessage("Craft CUBE Clash: Spieler hat kein Team und kann nicht ins Finale zurueckgeholt werden.");
                case NOT_ELIMINATED -> sender.sendMessage("Craft CUBE Clash: Spieler ist aktuell nicht als ausgeschieden markiert.");
            }
            return true;
        }
        if (sub.equals("clearbans")) {
            if (!(sender instanceof ConsoleCommandSender)) {
                sender.sendMessage(TextUtil.color("&cDieser Befehl geht nur in der Server-Konsole."));
                return true;
            }
            // clearAll returns how many bans were removed, and all combat tags are cleared even
            // when that count is zero.
            int amount = plugin.getBanManager().clearAll();
            plugin.getCombatManager().clearAllTags();
            sender.sendMessage("Craft CUBE Clash: Alle Event-Bans geloescht. Anzahl: " + amount + "; alle Combat-Zustaende wurden ebenfalls zurueckgesetzt.");
            return true;
        }

        // Unknown subcommands reach this check too, so a non-admin sees the permission message and
        // not the unknown-command message.
        if (!sender.hasPermission("branevan.admin")) {
            sender.sendMessage(TextUtil.color("&cDafür hast du keine Rechte."));
            return true;
        }

        switch (sub) {
            // All status lines are joined with newlines into one string and colored in a single
            // call.
            case "status" -> sender.sendMessage(TextUtil.color("&6Craft CUBE Clash Status\n" +
                    "&7Phase: &f" + plugin.getPhaseManager().getCurrentPhase().getDisplayName() + "\n" +
                    "&7Teams: &f" + plugin.getTeamManager().getTeamCount() + "/" + plugin.getTeamManager().getMaxTeams() + "\n" +
                    "&7Base-Chunk-Tickets: &f" + plugin.getCubeManager().getLoadedBaseChunkCount() + "\n" +
                    "&7Event-Bans: &f" + plugin.getBanManager().getBanCount()));
            case "reload" -> {
                plugin.reloadPluginFiles();
                sender.sendMessage(TextUtil.color("&aCraft CUBE Clash und settings.toml wurden neu geladen."));
            }
            case "start" -> plugin.getPhaseManager().startLobbyPhase();
            case "stop" -> plugin.getPhaseManager().stopEvent();
            case "phase" -> {
                if (args.length < 2) {
                    sender.sendMessage(TextUtil.color("&cNutzung: /cc phase <1|2|3|4>"));
                    return true;
                }
                // The phase argument must match exactly, so "01" or "one" falls to the default
                // message.
                switch (args[1]) {
                    case "1" -> plugin.getPhaseManager().startLobbyPhase();
                    case "2" -> plugin.getPhaseManager().startProtectionPhase();
                    case "3" -> plugin.getPhaseManager().startMainPhase();
                    case "4" -> plugin.getPhaseManager().startFinalePhase();
                    default -> sender.sendMessage(TextUtil.color("&cUnbekannte Phase."));
                }
            }
            case "setlobby" -> {
                // The lobby center is set from the player's location, and this branch sends no
                // confirmation.
                if (sender instanceof Player player) plugin.getPhaseManager().setLobbyCenter(player.getLocation());
                else sender.sendMessage("Nur als Spieler m\u00f6glich.");
            }
            case "setfinalcenter" -> {
                if (sender instanceof Player player) {
                    plugin.getFinaleManager().setFinalCenter(player.getLocation());
                    player.sendMessage(TextUtil.color("&aFinale-Mitte gesetzt."));
                } else sender.sendMessage("Nur als Spieler m\u00f6glich.");
            }
            // Only an admin who types an unknown subcommand reaches this message.
            default -> sender.sendMessage(TextUtil.color("&cUnbekannter Befehl. Nutze &f/cc&c."));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> list = new ArrayList<>();
        // The full list of first words is returned without filtering by what has been typed;
        // "admin" and "setup" are never suggested.
        if (args.length == 1) {
            list.add("status");
            list.add("reload");
            list.add("start");
            list.add("stop");
            list.add("phase");
            list.add("setlobby");
            list.add("setfinalcenter");
            list.add("revive");
            // unban and clearbans are suggested only to the console, in line with their
            // console-only checks.
            if (sender instanceof ConsoleCommandSender) {
                list.add("unban");
                list.add("clearbans");
            }
        }
        // Every registered player name is offered, whether or not that player is eliminated.
        if (args.length == 2 && args[0].equalsIgnoreCase("revive")) {
            for (RegisteredPlayer registered : plugin.getTeamManager().getRegisteredPlayers()) {
                list.add(registered.getName());
            }
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("phase")) {
            // These are the four phase numbers that the phase subcommand accepts.
            list.add("1"); list.add("2"); list.add("3"); list.add("4");
        }
        // For any other argument position the list stays empty rather than null.
        return list;
    }
}
