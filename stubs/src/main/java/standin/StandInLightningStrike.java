// Stand-in server for this project: a lightning strike (effect only, it never damages).
package standin;

import org.bukkit.Location;
import org.bukkit.entity.LightningStrike;

public class StandInLightningStrike extends StandInEntity implements LightningStrike {

    public StandInLightningStrike(StandInWorld world, Location loc) {
        super(world, loc);
        width = 0.0D;
        height = 0.0D;
    }
}
