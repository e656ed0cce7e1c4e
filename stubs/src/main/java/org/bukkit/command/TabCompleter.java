// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.command;

import java.util.List;

/** Suggests the next argument of a command. */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
