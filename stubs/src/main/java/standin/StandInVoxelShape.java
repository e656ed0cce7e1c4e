// Stand-in server for this project: a block's collision shape as boxes relative to the block.
package standin;

import java.util.List;

import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public class StandInVoxelShape implements VoxelShape {
    private final List<BoundingBox> boxes;

    public StandInVoxelShape(BoundingBox... boxes) {
        this(List.of(boxes));
    }

    public StandInVoxelShape(List<BoundingBox> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public List<BoundingBox> boxes() {
        return boxes;
    }

    @Override
    public boolean overlaps(BoundingBox other) {
        for (BoundingBox box : boxes) {
            if (overlaps(box, other)) {
                return true;
            }
        }
        return false;
    }

    // True if the two boxes share volume; touching faces do not count.
    public static boolean overlaps(BoundingBox a, BoundingBox b) {
        return a.getMinX() < b.getMaxX() && a.getMaxX() > b.getMinX()
                && a.getMinY() < b.getMaxY() && a.getMaxY() > b.getMinY()
                && a.getMinZ() < b.getMaxZ() && a.getMaxZ() > b.getMinZ();
    }
}
