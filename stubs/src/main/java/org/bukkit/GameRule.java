// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit;

public abstract class GameRule<T> {
    private final String name;

    GameRule(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
