// Stand-in server for this project: a hostile mob with a target.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;

public class StandInMob extends StandInLivingEntity implements Mob, Enemy {

    private LivingEntity target;

    public StandInMob(StandInWorld world, Location loc) {
        super(world, loc);
        height = 1.95D;
    }

    public LivingEntity getTarget() {
        return target;
    }

    @Override
    public void setTarget(LivingEntity target) {
        this.target = target;
    }
}
