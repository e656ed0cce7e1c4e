// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A player places several blocks at once (e.g. a bed); the first state is the placed block. */
public class BlockMultiPlaceEvent extends BlockPlaceEvent {

    private final List<BlockState> states;

    public BlockMultiPlaceEvent(List<BlockState> states, Block clicked, ItemStack itemInHand, Player player, boolean canBuild) {
        super(states.get(0).getBlock(), states.get(0), clicked, itemInHand, player, canBuild);
        this.states = List.copyOf(states);
    }

    public List<BlockState> getReplacedBlockStates() {
        return states;
    }
}
