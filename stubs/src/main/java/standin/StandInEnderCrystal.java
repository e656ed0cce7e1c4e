// Stand-in server for this project: an end crystal.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EnderCrystal;

public class StandInEnderCrystal extends StandInEntity implements EnderCrystal {

    public StandInEnderCrystal(StandInWorld world, Location loc) {
        super(world, loc);
        width = 2.0D;
        height = 2.0D;
    }
}
