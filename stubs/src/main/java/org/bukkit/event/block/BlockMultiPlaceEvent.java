// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

/** A player places several blocks at once (e.g. a bed); the first state is the placed block. */
public class BlockMultiPlaceEvent extends BlockPlaceEvent {

    private final List<BlockState> states;

    public BlockMultiPlaceEvent(List<BlockState> states, Player player) {
        super(states.get(0).getBlock(), player);
        this.states = List.copyOf(states);
    }

    public List<BlockState> getReplacedBlockStates() {
        return states;
    }
}
