// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {
    public enum Type {
        BALL_LARGE
    }

    private final Type type;
    private final boolean flicker;
    private final boolean trail;
    private final List<Color> colors;
    private final List<Color> fadeColors;

    private FireworkEffect(Type type, boolean flicker, boolean trail, List<Color> colors, List<Color> fadeColors) {
        this.type = type;
        this.flicker = flicker;
        this.trail = trail;
        this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return type + "(colors=" + colors + ", fade=" + fadeColors + ", flicker=" + flicker + ", trail=" + trail + ")";
    }

    public static final class Builder {
        /**
         * Bukkit's builder defaults to BALL, which this stub's Type lacks.
         */
        private Type type = Type.BALL_LARGE;
        private boolean flicker;
        private boolean trail;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();

        Builder() {
        }

        public Builder with(Type type) {
            this.type = type;
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public Builder withColor(Color... colors) {
            this.colors.addAll(List.of(colors));
            return this;
        }

        public Builder withFade(Color... colors) {
            this.fadeColors.addAll(List.of(colors));
            return this;
        }

        public FireworkEffect build() {
            // Like the game, an effect needs at least one colour.
            if (colors.isEmpty()) {
                // Bukkit enforces the same rule but throws IllegalArgumentException, not
                // IllegalStateException.
                throw new IllegalStateException("Feuerwerkseffekt braucht mindestens eine Farbe");
            }
            return new FireworkEffect(type, flicker, trail, colors, fadeColors);
        }
    }
}
