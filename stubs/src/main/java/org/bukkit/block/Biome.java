// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.block;

import org.bukkit.NamespacedKey;
import standin.StandInBiome;

/**
 * Only sixteen biomes are defined, far fewer than Bukkit's Biome, which lists every vanilla biome.
 */
public interface Biome {

    Biome PLAINS = StandInBiome.of("plains");
    Biome FOREST = StandInBiome.of("forest");
    Biome BIRCH_FOREST = StandInBiome.of("birch_forest");
    Biome DARK_FOREST = StandInBiome.of("dark_forest");
    Biome TAIGA = StandInBiome.of("taiga");
    Biome SNOWY_TAIGA = StandInBiome.of("snowy_taiga");
    Biome DESERT = StandInBiome.of("desert");
    Biome SAVANNA = StandInBiome.of("savanna");
    Biome JUNGLE = StandInBiome.of("jungle");
    Biome BADLANDS = StandInBiome.of("badlands");
    Biome SWAMP = StandInBiome.of("swamp");
    Biome MANGROVE_SWAMP = StandInBiome.of("mangrove_swamp");
    Biome CHERRY_GROVE = StandInBiome.of("cherry_grove");
    Biome SNOWY_PLAINS = StandInBiome.of("snowy_plains");
    Biome MUSHROOM_FIELDS = StandInBiome.of("mushroom_fields");
    Biome MEADOW = StandInBiome.of("meadow");

    NamespacedKey getKey();
}
