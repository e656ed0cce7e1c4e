// Stand-in server for this project: a firework rocket (meta kept on a rocket item, optional rider).
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.projectiles.ProjectileSource;

public class StandInFirework extends StandInEntity implements Firework {

    private final ItemStack rocket = new ItemStack(Material.FIREWORK_ROCKET);
    private LivingEntity attachedTo;
    private ProjectileSource shooter;
    // Ticks of flight before the rocket explodes (power 1, as the server gives it about 1.5 s).
    private int life = 30;

    public StandInFirework(StandInWorld world, Location loc) {
        super(world, loc);
        width = 0.25D;
        height = 0.25D;
        onGround = false;
    }

    @Override
    public FireworkMeta getFireworkMeta() {
        return (FireworkMeta) rocket.getItemMeta();
    }

    @Override
    public void setFireworkMeta(FireworkMeta meta) {
        rocket.setItemMeta(meta);
    }

    @Override
    public LivingEntity getAttachedTo() {
        return attachedTo;
    }

    /** A rocket boosting a gliding player is attached to that player. */
    public void setAttachedTo(LivingEntity entity) {
        attachedTo = entity;
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }

    public void setShooter(ProjectileSource shooter) {
        this.shooter = shooter;
    }

    /** One tick of flight; the rocket explodes at the end of it. */
    public void tick() {
        if (--life <= 0) {
            detonate();
        }
    }

    /** Explodes at once: the rocket is gone. */
    public void detonate() {
        remove();
    }
}
