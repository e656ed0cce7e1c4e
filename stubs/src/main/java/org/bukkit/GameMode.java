// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    CREATIVE,
    SPECTATOR
}
