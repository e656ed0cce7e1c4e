// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import io.papermc.paper.entity.TeleportFlag;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;

/** Anything that lives in a world: players, mobs, markers, items, projectiles. */
public interface Entity extends CommandSender {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause, TeleportFlag... flags);

    void remove();

    boolean isValid();

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    List<Entity> getNearbyEntities(double x, double y, double z);

    List<Entity> getPassengers();

    Vector getVelocity();

    void setVelocity(Vector velocity);

    boolean isOnGround();

    float getFallDistance();

    void setFallDistance(float distance);

    void setFireTicks(int ticks);

    double getWidth();

    double getHeight();

    boolean isInvulnerable();

    void setInvulnerable(boolean flag);

    void setCustomNameVisible(boolean flag);

    void setGlowing(boolean flag);

    void setGravity(boolean gravity);

    void setInvisible(boolean invisible);

    void setNoPhysics(boolean noPhysics);

    void setPersistent(boolean persistent);

    void setSilent(boolean flag);

    void setVisibleByDefault(boolean visible);
}
