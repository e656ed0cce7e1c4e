// Stand-in server for this project: a player known from earlier sessions who is not online.
package standin;

import java.util.UUID;
import org.bukkit.OfflinePlayer;

/**
 * Values are fixed when built; Bukkit reads isOp from the live operator list.
 */
public class StandInOfflinePlayer implements OfflinePlayer {

    private final UUID id;
    private final String name;
    private final boolean op;
    private final boolean playedBefore;

    public StandInOfflinePlayer(UUID id, String name, boolean op, boolean playedBefore) {
        this.id = id;
        this.name = name;
        this.op = op;
        this.playedBefore = playedBefore;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isOp() {
        return op;
    }
}
