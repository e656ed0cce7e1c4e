// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.player;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player's game mode is about to change. */
public class PlayerGameModeChangeEvent extends PlayerEvent implements Cancellable {

    private final GameMode newGameMode;
    private boolean cancelled;

    public PlayerGameModeChangeEvent(Player who, GameMode newGameMode) {
        super(who);
        this.newGameMode = newGameMode;
    }

    public GameMode getNewGameMode() {
        return newGameMode;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
