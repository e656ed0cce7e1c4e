// Stand-in server for this project: a biome, identified by its minecraft key.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Biome;

public final class StandInBiome implements Biome {

    private static final Map<String, StandInBiome> BY_KEY = new ConcurrentHashMap<>();

    // Biomes the terrain generator uses that the plug-in never names.
    public static final StandInBiome OCEAN = of("ocean");
    public static final StandInBiome RIVER = of("river");

    private final NamespacedKey key;

    private StandInBiome(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    public static StandInBiome of(String key) {
        return BY_KEY.computeIfAbsent(key, StandInBiome::new);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
