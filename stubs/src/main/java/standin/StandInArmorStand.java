// Stand-in server for this project: an armour stand (the plug-in's locator markers).
package standin;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;

public class StandInArmorStand extends StandInLivingEntity implements ArmorStand {

    private boolean visible = true;
    private boolean small;
    private boolean marker;
    private boolean basePlate = true;
    private boolean arms;
    private boolean canTick = true;

    public StandInArmorStand(StandInWorld world, Location loc) {
        super(world, loc);
        width = 0.5D;
        height = 1.975D;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isSmall() {
        return small;
    }

    /**
     * Small and marker only set flags in this stub and the 0.5 by 1.975 box stays; on the server a
     * small stand shrinks and a marker has no box.
     */
    @Override
    public void setSmall(boolean small) {
        this.small = small;
    }

    public boolean isMarker() {
        return marker;
    }

    @Override
    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public boolean hasBasePlate() {
        return basePlate;
    }

    @Override
    public void setBasePlate(boolean basePlate) {
        this.basePlate = basePlate;
    }

    public boolean hasArms() {
        return arms;
    }

    @Override
    public void setArms(boolean arms) {
        this.arms = arms;
    }

    public boolean canTick() {
        return canTick;
    }

    @Override
    public void setCanTick(boolean tick) {
        canTick = tick;
    }
}
