// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.attribute;

public interface AttributeInstance {
    double getBaseValue();

    void setBaseValue(double value);
}
