// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;

public interface Attribute {
    Attribute WAYPOINT_RECEIVE_RANGE = () -> NamespacedKey.minecraft("waypoint_receive_range");
    Attribute WAYPOINT_TRANSMIT_RANGE = () -> NamespacedKey.minecraft("waypoint_transmit_range");

    NamespacedKey getKey();
}
