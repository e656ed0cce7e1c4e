// Stand-in server for this project: the result of World.locateNearestBiome.
package standin;

import org.bukkit.Location;
import org.bukkit.block.Biome;
import org.bukkit.util.BiomeSearchResult;

public final class StandInBiomeSearchResult implements BiomeSearchResult {

    private final Biome biome;
    private final Location location;

    public StandInBiomeSearchResult(Biome biome, Location location) {
        this.biome = biome;
        this.location = location;
    }

    public Biome getBiome() {
        return biome;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }
}
