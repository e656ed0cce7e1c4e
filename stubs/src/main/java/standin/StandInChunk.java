// Stand-in server for this project: a chunk of a stand-in world (load state, force load flag, plug-in tickets).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class StandInChunk implements Chunk {

    private final StandInWorld world;
    private final int x;
    private final int z;
    private final Set<Plugin> tickets = ConcurrentHashMap.newKeySet();
    private volatile boolean loaded;
    private volatile boolean forceLoaded;

    public StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean load() {
        loaded = true;
        return true;
    }

    /** Unloads the chunk unless a plug-in ticket or the force load flag keeps it; true if it is unloaded now. */
    public boolean unloadIfUnused() {
        if (forceLoaded || !tickets.isEmpty()) {
            return false;
        }
        loaded = false;
        return true;
    }

    @Override
    public boolean isForceLoaded() {
        return forceLoaded;
    }

    @Override
    public void setForceLoaded(boolean forced) {
        forceLoaded = forced;
        if (forced) {
            loaded = true;
        }
    }

    /**
     * Adds the ticket without Bukkit's check, which throws IllegalStateException for a plug-in
     * that is not enabled; as in Bukkit, a second ticket from the same plug-in gives false.
     */
    @Override
    public boolean addPluginChunkTicket(Plugin plugin) {
        loaded = true;
        return tickets.add(plugin);
    }

    /**
     * Removing the last ticket leaves the chunk loaded until unloadIfUnused runs.
     */
    @Override
    public boolean removePluginChunkTicket(Plugin plugin) {
        return tickets.remove(plugin);
    }

    public Set<Plugin> tickets() {
        return Set.copyOf(tickets);
    }

    @Override
    public Entity[] getEntities() {
        List<Entity> found = new ArrayList<>();
        for (StandInEntity entity : world.entities()) {
            Location location = entity.getLocation();
            if (location.getBlockX() >> 4 == x && location.getBlockZ() >> 4 == z) {
                found.add(entity);
            }
        }
        return found.toArray(new Entity[0]);
    }

    @Override
    public String toString() {
        return "StandInChunk{" + world.getName() + " " + x + "," + z + (loaded ? " loaded" : "") + "}";
    }
}
