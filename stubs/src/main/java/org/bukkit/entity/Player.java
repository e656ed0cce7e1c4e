// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;

/** A connected player. */
public interface Player extends HumanEntity, OfflinePlayer {

    boolean isOnline();

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    int getPing();

    void kick(Component message);

    void kickPlayer(String message);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(Location location, Sound sound, float volume, float pitch);

    <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                           double offsetX, double offsetY, double offsetZ, double extra, T data, boolean force);

    void hideEntity(Plugin plugin, Entity entity);

    void showEntity(Plugin plugin, Entity entity);

    void setPlayerListName(String name);

    void setPlayerListHeaderFooter(String header, String footer);

    void setSpectatorTarget(Entity entity);

    boolean wouldCollideUsing(BoundingBox boundingBox);
}
