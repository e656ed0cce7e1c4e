// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BiomeSearchResult;

public interface World {

    String getName();

    UUID getUID();

    long getSeed();

    File getWorldFolder();

    Environment getEnvironment();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    Block getHighestBlockAt(int x, int z, HeightMap heightMap);

    int getHighestBlockYAt(int x, int z);

    int getHighestBlockYAt(int x, int z, HeightMap heightMap);

    int getMinHeight();

    int getMaxHeight();

    int getSeaLevel();

    Biome getBiome(int x, int y, int z);

    BiomeSearchResult locateNearestBiome(Location origin, int radius, int horizontalInterval, int verticalInterval, Biome... biomes);

    Chunk getChunkAt(int x, int z);

    Chunk getChunkAt(int x, int z, boolean generate);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate, boolean urgent);

    boolean isChunkLoaded(int x, int z);

    Chunk[] getLoadedChunks();

    boolean unloadChunkRequest(int x, int z);

    boolean regenerateChunk(int x, int z);

    Location getSpawnLocation();

    boolean setSpawnLocation(int x, int y, int z);

    long getTime();

    void setTime(long time);

    <T> T getGameRuleValue(GameRule<T> rule);

    <T> boolean setGameRule(GameRule<T> rule, T value);

    WorldBorder getWorldBorder();

    Entity getEntity(UUID uuid);

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);

    <T extends Entity> T spawn(Location location, Class<T> type);

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    Item dropItemNaturally(Location location, ItemStack item);

    LightningStrike strikeLightningEffect(Location location);

    /**
     * This stub's Environment has only NORMAL and THE_END, unlike Bukkit, whose enum also has
     * NETHER and CUSTOM. So code built against it cannot name or test for those two environments.
     */
    enum Environment {
        NORMAL,
        THE_END
    }
}
