// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(255, 255, 255);
    public static final Color AQUA = fromRGB(0, 255, 255);
    public static final Color LIME = fromRGB(0, 255, 0);
    public static final Color YELLOW = fromRGB(255, 255, 0);

    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
            throw new IllegalArgumentException("Farbwert ausserhalb 0-255: " + red + "," + green + "," + blue);
        }
        return new Color(red, green, blue);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.red == red && c.green == green && c.blue == blue;
    }

    @Override
    public int hashCode() {
        return (red << 16) | (green << 8) | blue;
    }

    @Override
    public String toString() {
        // AQUA prints as #00FFFF; Bukkit's Color prints a Color:[...] form instead, so text built
        // from colours differs.
        return String.format("#%02X%02X%02X", red, green, blue);
    }
}
