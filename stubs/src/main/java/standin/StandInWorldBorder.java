// Stand-in server for this project: the world border of a stand-in world (a square around its centre).
package standin;

import org.bukkit.WorldBorder;

public final class StandInWorldBorder implements WorldBorder {

    public static final double DEFAULT_SIZE = 59999968.0D;

    private double centerX;
    private double centerZ;
    private double size = DEFAULT_SIZE;

    @Override
    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    /** How far x/z lies outside the border's square; 0 or less inside. */
    public double distanceOutside(double x, double z) {
        return Math.max(Math.abs(x - centerX), Math.abs(z - centerZ)) - size / 2.0D;
    }

    @Override
    public double getSize() {
        return size;
    }

    @Override
    public void setSize(double newSize) {
        size = newSize;
    }

    @Override
    public void reset() {
        centerX = 0.0D;
        centerZ = 0.0D;
        size = DEFAULT_SIZE;
    }
}
