// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.scoreboard;

import java.util.Set;

import org.bukkit.ChatColor;

/** A scoreboard team; entries are player names. */
public interface Team {

    String getName();

    void addEntry(String entry);

    boolean removeEntry(String entry);

    boolean hasEntry(String entry);

    Set<String> getEntries();

    void setColor(ChatColor color);

    void setPrefix(String prefix);

    void setOption(Option option, OptionStatus status);

    void unregister();

    enum Option {
        NAME_TAG_VISIBILITY
    }

    enum OptionStatus {
        ALWAYS
    }
}
