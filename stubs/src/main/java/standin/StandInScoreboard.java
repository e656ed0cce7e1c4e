// Stand-in server for this project: a scoreboard with a team registry.
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class StandInScoreboard implements Scoreboard {

    private final Map<String, StandInTeam> teams = new LinkedHashMap<>();

    @Override
    public synchronized Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public synchronized Set<Team> getTeams() {
        return Set.copyOf(new LinkedHashSet<Team>(teams.values()));
    }

    @Override
    public synchronized Team registerNewTeam(String name) {
        // A null name is accepted here; Bukkit rejects it with IllegalArgumentException.
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        StandInTeam team = new StandInTeam(this, name);
        teams.put(name, team);
        return team;
    }

    synchronized boolean remove(StandInTeam team) {
        return teams.remove(team.getName(), team);
    }

    // An entry belongs to at most one team of a scoreboard.
    synchronized void removeEntryFromOthers(String entry, StandInTeam keep) {
        for (StandInTeam team : teams.values()) {
            if (team != keep) team.removeEntry(entry);
        }
    }
}
