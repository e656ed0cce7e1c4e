// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.potion;

public abstract class PotionEffectType {
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("SLOW_FALLING") { };

    private final String name;

    PotionEffectType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
