// Stand-in server for this project: a scoreboard team (entries, colour, prefix, options).
package standin;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.scoreboard.Team;

public class StandInTeam implements Team {

    private final StandInScoreboard scoreboard;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private ChatColor color = ChatColor.RESET;
    private String prefix = "";
    private boolean registered = true;

    StandInTeam(StandInScoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    // As on the server, an unregistered team refuses to be read.
    @Override
    public String getName() {
        if (!registered) throw new IllegalStateException("Unregistered scoreboard component");
        return name;
    }

    @Override
    public void addEntry(String entry) {
        scoreboard.removeEntryFromOthers(entry, this);
        synchronized (this) {
            entries.add(entry);
        }
    }

    @Override
    public synchronized boolean removeEntry(String entry) {
        return entries.remove(entry);
    }

    @Override
    public synchronized boolean hasEntry(String entry) {
        return entries.contains(entry);
    }

    @Override
    public synchronized Set<String> getEntries() {
        return Set.copyOf(entries);
    }

    @Override
    public void setColor(ChatColor color) {
        this.color = color;
    }

    @Override
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public synchronized void setOption(Option option, OptionStatus status) {
        options.put(option, status);
    }

    @Override
    public void unregister() {
        if (!registered || !scoreboard.remove(this)) throw new IllegalStateException("Unregistered scoreboard component");
        registered = false;
    }

    public ChatColor color() {
        return color;
    }

    public String prefix() {
        return prefix;
    }

    public synchronized OptionStatus option(Option option) {
        return options.get(option);
    }
}
