// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit;

public interface WorldBorder {

    Location getCenter();

    void setCenter(double x, double z);

    void setCenter(Location location);

    double getSize();

    void setSize(double newSize);

    void setSize(double newSize, long seconds);

    void reset();

    boolean isInside(Location location);

    void setDamageAmount(double damage);

    void setDamageBuffer(double blocks);

    void setWarningDistance(int distance);
}
