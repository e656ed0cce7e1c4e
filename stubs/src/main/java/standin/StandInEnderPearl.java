// Stand-in server for this project: a thrown ender pearl.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EnderPearl;
import org.bukkit.projectiles.ProjectileSource;

public class StandInEnderPearl extends StandInEntity implements EnderPearl {

    private ProjectileSource shooter;

    public StandInEnderPearl(StandInWorld world, Location loc) {
        super(world, loc);
        width = 0.25D;
        height = 0.25D;
        onGround = false;
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }

    public void setShooter(ProjectileSource shooter) {
        this.shooter = shooter;
    }
}
