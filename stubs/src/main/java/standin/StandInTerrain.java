// Stand-in server for this project: the plain, deterministic terrain generator of every stand-in world.
package standin;

import org.bukkit.Material;
import org.bukkit.block.Biome;

public final class StandInTerrain {

    public static final int MIN_HEIGHT = -64;
    public static final int MAX_HEIGHT = 320;
    public static final int SEA_LEVEL = 63;
    public static final int LAND_SURFACE = 70;
    public static final int REGION_SIZE = 256;

    // Region (0,0) spans -128..127 on both axes and is plains, so the spawn at 0,0 is on land.
    // Within any 5x5 block of regions every biome of this cycle occurs once or twice.
    private static final Biome[] CYCLE = {
            Biome.PLAINS, Biome.FOREST, Biome.BIRCH_FOREST, Biome.DARK_FOREST, Biome.TAIGA, Biome.SNOWY_TAIGA,
            Biome.DESERT, Biome.SAVANNA, Biome.JUNGLE, Biome.BADLANDS, Biome.SWAMP, Biome.MANGROVE_SWAMP,
            Biome.CHERRY_GROVE, Biome.SNOWY_PLAINS, Biome.MUSHROOM_FIELDS, Biome.MEADOW,
            StandInBiome.OCEAN, StandInBiome.RIVER
    };

    private StandInTerrain() {
    }

    public static Biome biomeAt(int x, int z) {
        int regionX = Math.floorDiv(x + REGION_SIZE / 2, REGION_SIZE);
        int regionZ = Math.floorDiv(z + REGION_SIZE / 2, REGION_SIZE);
        return CYCLE[Math.floorMod(regionX * 5 + regionZ * 7, CYCLE.length)];
    }

    /** Y of the top ground block (the sea or river bed in water areas). */
    public static int surfaceY(int x, int z) {
        Biome biome = biomeAt(x, z);
        if (biome == StandInBiome.OCEAN) {
            return 50;
        }
        if (biome == StandInBiome.RIVER) {
            return 58;
        }
        return LAND_SURFACE;
    }

    /** Y of the highest non-air block of an untouched column (the water surface in water areas). */
    public static int topY(int x, int z) {
        int surface = surfaceY(x, z);
        return surface < SEA_LEVEL ? SEA_LEVEL : surface;
    }

    public static Material typeAt(int x, int y, int z) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) {
            return Material.AIR;
        }
        if (y == MIN_HEIGHT) {
            return Material.BEDROCK;
        }
        int surface = surfaceY(x, z);
        if (y < surface - 3) {
            return Material.STONE;
        }
        if (y < surface) {
            return Material.DIRT;
        }
        if (y == surface) {
            return surfaceBlock(biomeAt(x, z));
        }
        return y <= SEA_LEVEL ? Material.WATER : Material.AIR;
    }

    private static Material surfaceBlock(Biome biome) {
        if (biome == Biome.DESERT || biome == StandInBiome.OCEAN || biome == StandInBiome.RIVER) {
            return Material.SAND;
        }
        if (biome == Biome.BADLANDS) {
            return Material.RED_SAND;
        }
        if (biome == Biome.SNOWY_PLAINS || biome == Biome.SNOWY_TAIGA) {
            return Material.SNOW_BLOCK;
        }
        if (biome == Biome.MUSHROOM_FIELDS) {
            return Material.MYCELIUM;
        }
        return Material.GRASS_BLOCK;
    }
}
