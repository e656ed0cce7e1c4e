// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit;

public interface WorldBorder {

    void setCenter(double x, double z);

    double getSize();

    void setSize(double newSize);

    void reset();
}
