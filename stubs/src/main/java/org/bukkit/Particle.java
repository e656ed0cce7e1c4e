// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit;

public enum Particle {
    DUST;

    public static class DustOptions {
        private final Color color;
        private final float size;

        /**
         * A null color is accepted here; Bukkit's DustOptions rejects it.
         */
        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        @Override
        public String toString() {
            return "Dust(" + color + ", " + size + ")";
        }
    }
}
