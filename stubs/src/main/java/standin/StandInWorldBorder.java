// Stand-in server for this project: the world border of a stand-in world (a square around its centre).
package standin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;

public final class StandInWorldBorder implements WorldBorder {

    public static final double DEFAULT_SIZE = 59999968.0D;

    private final World world;
    private double centerX;
    private double centerZ;
    private double size = DEFAULT_SIZE;
    private double damageAmount = 0.2D;
    private double damageBuffer = 5.0D;
    private int warningDistance = 5;

    public StandInWorldBorder(World world) {
        this.world = world;
    }

    @Override
    public Location getCenter() {
        return new Location(world, centerX, 0.0D, centerZ);
    }

    @Override
    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    @Override
    public void setCenter(Location location) {
        setCenter(location.getX(), location.getZ());
    }

    @Override
    public double getSize() {
        return size;
    }

    @Override
    public void setSize(double newSize) {
        size = newSize;
    }

    // The stand-in applies the new size at once instead of moving the border over the given seconds.
    @Override
    public void setSize(double newSize, long seconds) {
        size = newSize;
    }

    @Override
    public void reset() {
        centerX = 0.0D;
        centerZ = 0.0D;
        size = DEFAULT_SIZE;
        damageAmount = 0.2D;
        damageBuffer = 5.0D;
        warningDistance = 5;
    }

    @Override
    public boolean isInside(Location location) {
        if (location == null || (location.getWorld() != null && location.getWorld() != world)) {
            return false;
        }
        double half = size / 2.0D;
        return Math.abs(location.getX() - centerX) < half && Math.abs(location.getZ() - centerZ) < half;
    }

    @Override
    public void setDamageAmount(double damage) {
        damageAmount = damage;
    }

    @Override
    public void setDamageBuffer(double blocks) {
        damageBuffer = blocks;
    }

    @Override
    public void setWarningDistance(int distance) {
        warningDistance = distance;
    }

    public double damageAmount() {
        return damageAmount;
    }

    public double damageBuffer() {
        return damageBuffer;
    }

    public int warningDistance() {
        return warningDistance;
    }
}
