// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.entity;

/** An armour stand, used as an invisible marker. */
public interface ArmorStand extends LivingEntity {

    void setVisible(boolean visible);

    void setSmall(boolean small);

    void setMarker(boolean marker);

    void setBasePlate(boolean basePlate);

    void setArms(boolean arms);

    void setCanTick(boolean tick);
}
