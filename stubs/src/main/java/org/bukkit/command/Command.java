// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.command;

import java.util.List;

/** A command with its name, usage, permission and aliases. */
public abstract class Command {

    private final String name;
    private final String usage;
    private final String permission;
    private final List<String> aliases;

    protected Command(String name, String usage, String permission, List<String> aliases) {
        this.name = name;
        this.usage = usage;
        this.permission = permission;
        this.aliases = List.copyOf(aliases);
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    public String getPermission() {
        return permission;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
