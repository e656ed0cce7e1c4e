// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit;

public final class GameRules {
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time") { };
    public static final GameRule<Boolean> LOCATOR_BAR = new GameRule<>("locator_bar") { };
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keep_inventory") { };

    private GameRules() {
    }
}
