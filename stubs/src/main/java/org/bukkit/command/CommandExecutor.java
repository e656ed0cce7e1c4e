// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.command;

/** Handles a command; false makes the server show the usage. */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
