// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.scoreboard;

import java.util.Set;

/** A scoreboard; only its team registry is used. */
public interface Scoreboard {

    Team getTeam(String name);

    Set<Team> getTeams();

    Team registerNewTeam(String name);
}
