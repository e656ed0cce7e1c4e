// Stand-in server for this project: the scoreboard manager holding the main scoreboard.
package standin;

import org.bukkit.scoreboard.ScoreboardManager;

public class StandInScoreboardManager implements ScoreboardManager {

    private final StandInScoreboard main = new StandInScoreboard();

    @Override
    public StandInScoreboard getMainScoreboard() {
        return main;
    }
}
