// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.block;

import org.bukkit.Location;

public interface BlockState {

    Block getBlock();

    Location getLocation();
}
