// Stand-in of the Paper/WorldEdit API, written for this project.
package io.papermc.paper.connection;

/** A client connection before the player has joined. */
public interface PlayerConnection {
}
