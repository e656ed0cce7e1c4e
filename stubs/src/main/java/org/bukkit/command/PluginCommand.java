// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A command declared in a plug-in's plugin.yml. */
public final class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, String permission, List<String> aliases) {
        super(name, usage, permission, aliases);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Checks the permission, runs the executor and shows the usage when it returns false. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!testPermission(sender)) {
            sender.sendMessage("§cDu hast keine Berechtigung fuer diesen Befehl.");
            return true;
        }
        if (executor == null) return false;
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled && getUsage() != null && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return handled;
    }

    /** Suggestions of the tab completer; empty without permission or completer. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (completer == null || !testPermission(sender)) return new ArrayList<>();
        List<String> result = completer.onTabComplete(sender, this, alias, args);
        return result == null ? new ArrayList<>() : result;
    }

    private boolean testPermission(CommandSender sender) {
        return getPermission() == null || getPermission().isEmpty() || sender.hasPermission(getPermission());
    }
}
