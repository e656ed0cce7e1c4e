// Stand-in server for this project: base of every entity (position, tags, flags, passengers).
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import io.papermc.paper.entity.TeleportFlag;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;

public class StandInEntity implements Entity {

    protected final UUID id;
    protected StandInWorld world;
    protected Location location;
    private boolean valid = true;
    private final Set<String> tags = new HashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    private StandInEntity vehicle;
    private Vector velocity = new Vector();
    /** Set by the server's move action; entities start standing. */
    public boolean onGround = true;
    private float fallDistance;
    private int fireTicks;
    private String customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean glowing;
    private boolean gravity = true;
    private boolean invisible;
    private boolean noPhysics;
    private boolean persistent = true;
    private boolean silent;
    private boolean visibleByDefault = true;
    /** The entity type the console shows; the console names the mobs it spawns. */
    public String kind = getClass().getSimpleName().replace("StandIn", "");
    protected double width = 0.6D;
    protected double height = 1.8D;

    public StandInEntity(StandInWorld world, Location loc) {
        this(UUID.randomUUID(), world, loc);
    }

    protected StandInEntity(UUID id, StandInWorld world, Location loc) {
        this.id = id;
        this.world = world;
        this.location = new Location(world, loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
    }

    // --- identity and position ---

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean teleport(Location loc) {
        return teleport(loc, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    @Override
    public boolean teleport(Location loc, PlayerTeleportEvent.TeleportCause cause) {
        return teleport(loc, cause, new TeleportFlag[0]);
    }

    /** As on the server, an entity carrying passengers moves only when they are kept, and they move along. */
    @Override
    public boolean teleport(Location loc, PlayerTeleportEvent.TeleportCause cause, TeleportFlag... flags) {
        if (loc == null || !valid || !passengers.isEmpty() && !List.of(flags).contains(TeleportFlag.EntityState.RETAIN_PASSENGERS)) {
            return false;
        }
        moveTo(loc);
        for (Entity passenger : passengers) {
            ((StandInEntity) passenger).moveTo(loc);
        }
        return true;
    }

    /** Moves without events; switches the world registry when the world changes. */
    public void moveTo(Location loc) {
        StandInWorld target = loc.getWorld() == null ? world : (StandInWorld) loc.getWorld();
        if (target != world) {
            boolean registered = world.entities().contains(this);
            if (registered) {
                world.removeEntity(this);
            }
            world = target;
            if (registered) {
                world.addEntity(this);
            }
        }
        location = new Location(world, loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
    }

    @Override
    public void remove() {
        valid = false;
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
        world.removeEntity(this);
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    public boolean isDead() {
        return !valid;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (StandInEntity other : new ArrayList<>(world.entities())) {
            if (other == this || !other.isValid()) {
                continue;
            }
            // Compares centre positions on each axis, so width and height play no part; the server
            // instead tests bounding boxes grown by x, y and z. Two entities 1.2 apart in x
            // therefore miss with x = 1 here, though their boxes of width 0.6 would meet.
            if (Math.abs(other.location.getX() - location.getX()) <= x
                    && Math.abs(other.location.getY() - location.getY()) <= y
                    && Math.abs(other.location.getZ() - location.getZ()) <= z) {
                nearby.add(other);
            }
        }
        return nearby;
    }

    // --- tags, passengers ---

    @Override
    public Set<String> getScoreboardTags() {
        return tags;
    }

    @Override
    public boolean addScoreboardTag(String tag) {
        // There is no cap on the number of tags here; the server refuses a new tag once an entity
        // holds 1024.
        return tags.add(tag);
    }

    @Override
    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    public boolean addPassenger(StandInEntity passenger) {
        if (passenger.vehicle != null) {
            passenger.vehicle.passengers.remove(passenger);
        }
        passenger.vehicle = this;
        return passengers.add(passenger);
    }

    public boolean removePassenger(StandInEntity passenger) {
        if (passenger.vehicle == this) {
            passenger.vehicle = null;
        }
        return passengers.remove(passenger);
    }

    public Entity getVehicle() {
        return vehicle;
    }

    // --- motion and state ---

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public boolean isOnGround() {
        return onGround;
    }

    @Override
    public float getFallDistance() {
        return fallDistance;
    }

    @Override
    public void setFallDistance(float distance) {
        fallDistance = distance;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    @Override
    public double getWidth() {
        return width;
    }

    @Override
    public double getHeight() {
        return height;
    }

    @Override
    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        invulnerable = flag;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String name) {
        customName = name;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        customNameVisible = flag;
    }

    public boolean isGlowing() {
        return glowing;
    }

    @Override
    public void setGlowing(boolean flag) {
        glowing = flag;
    }

    public boolean hasGravity() {
        return gravity;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean hasNoPhysics() {
        return noPhysics;
    }

    @Override
    public void setNoPhysics(boolean noPhysics) {
        this.noPhysics = noPhysics;
    }

    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isSilent() {
        return silent;
    }

    @Override
    public void setSilent(boolean flag) {
        silent = flag;
    }

    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    @Override
    public void setVisibleByDefault(boolean visible) {
        visibleByDefault = visible;
    }

    // --- command sender: entities other than players neither read messages nor hold permissions ---

    public String getName() {
        // Without a custom name this gives the class name minus its prefix, such as Mob, not the
        // type's name as the server gives it, and the kind field plays no part.
        return customName != null ? customName : getClass().getSimpleName().replace("StandIn", "");
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public boolean hasPermission(String permission) {
        return false;
    }

    @Override
    public String toString() {
        return getName() + "[" + id + "]";
    }
}
