// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit;

import java.util.UUID;

/** A player known to the server, online or not. */
public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();

    boolean isOp();
}
