/*
 * Keeps mobs off players during the protection phase and, by default, in the lobby. A mob
 * targeting a player has the event cancelled and its target cleared in protection, and also in the
 * lobby unless mob-control.disable-targeting-in-lobby is false. Damage to a player is cancelled
 * only in protection, and only when it comes from an Enemy or from a projectile shot by one. Both
 * handlers run at HIGHEST with ignoreCancelled false, so they still run when an earlier handler
 * already cancelled the event.
 */
package de.branevan.listener;

import de.branevan.BraneVanPlugin;
import de.branevan.phase.EventPhase;

import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.projectiles.ProjectileSource;

public final class ProtectionMobListener implements Listener {

    private final BraneVanPlugin plugin;

    public ProtectionMobListener(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onTarget(EntityTargetLivingEntityEvent event) {
        if (!(event.getTarget() instanceof Player)) {
            return;
        }

        EventPhase phase = plugin.getPhaseManager().getCurrentPhase();
        if (phase == EventPhase.PROTECTION) {
            cancelTarget(event);
            return;
        }

        if (phase == EventPhase.LOBBY && plugin.getConfig().getBoolean("mob-control.disable-targeting-in-lobby", true)) {
            cancelTarget(event);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onHostileDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        if (plugin.getPhaseManager().getCurrentPhase() == EventPhase.PROTECTION && isHostileSource(event.getDamager())) {
            event.setCancelled(true);
        }
    }

    private void cancelTarget(EntityTargetLivingEntityEvent event) {
        event.setCancelled(true);
        // Cancelling stops this target change; clearing the target also drops a target the mob may
        // already hold.
        if (event.getEntity() instanceof Mob mob) {
            mob.setTarget(null);
        }
    }

    private boolean isHostileSource(Entity damager) {
        if (damager instanceof Enemy) {
            return true;
        }
        // A projectile counts as hostile only through its shooter, so a skeleton's arrow is
        // blocked while a player's arrow or a projectile with no shooter is not.
        if (damager instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            return shooter instanceof Enemy;
        }
        return false;
    }
}
