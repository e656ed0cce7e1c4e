// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.scoreboard;

/** Gives access to the server's scoreboards. */
public interface ScoreboardManager {

    Scoreboard getMainScoreboard();
}
