// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

/** A player fills a bucket. */
public class PlayerBucketFillEvent extends PlayerBucketEvent {

    public PlayerBucketFillEvent(Player who, Block blockClicked, BlockFace blockFace) {
        super(who, blockClicked, blockFace);
    }
}
