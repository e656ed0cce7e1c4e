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
