// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.potion;

public final class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    /**
     * Accepts a null type, which Bukkit rejects; equals is not overridden, unlike Bukkit's
     * PotionEffect.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    // Needed by the stand-in's LivingEntity.removePotionEffect.
    public PotionEffectType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + ":" + duration + "t-x" + amplifier;
    }
}
