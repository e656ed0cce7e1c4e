// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.util;

import org.bukkit.Location;

public interface BiomeSearchResult {
    Location getLocation();
}
