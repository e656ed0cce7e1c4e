// Stand-in server for this project: a block display entity.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.BlockDisplay;

public class StandInBlockDisplay extends StandInEntity implements BlockDisplay {

    public StandInBlockDisplay(StandInWorld world, Location loc) {
        super(world, loc);
        width = 0.0D;
        height = 0.0D;
    }
}
