/*
 * Filters damage to players by event state. One handler cancels all player damage once a winner is
 * announced or while the lobby phase runs. A second handler looks at player-versus-player hits,
 * tracing projectiles back to the player who shot them. It blocks those hits while PvP is off or
 * between teammates, and otherwise hands attacker and victim to the combat manager. Teammates may
 * still hurt each other in the finale when team wins are disabled and only one group is left
 * alive.
 */
package de.branevan.listener;

import de.branevan.BraneVanPlugin;
import de.branevan.phase.EventPhase;
import de.branevan.team.ClashTeam;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.projectiles.ProjectileSource;

public final class DamageListener implements Listener {
    private final BraneVanPlugin plugin;

    public DamageListener(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) return;

        // After a winner has been announced, players take no more damage.
        if (plugin.getFinaleManager().hasWinnerAnnounced()) {
            event.setCancelled(true);
            return;
        }

        // During the lobby phase players take no damage of any kind.
        if (plugin.getPhaseManager().isLobbyPhase()) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDamagePlayer(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;

        Player attacker = resolveAttacker(event.getDamager());
        // Damage from non-players, from projectiles without a player shooter, and self-inflicted
        // hits is left untouched.
        if (attacker == null || attacker.equals(victim)) return;

        if (!plugin.getPhaseManager().isPvpEnabled()) {
            event.setCancelled(true);
            return;
        }

        if (sameTeam(attacker, victim) && !isLastPlayerFriendlyFireUnlocked()) {
            event.setCancelled(true);
            return;
        }
        // An earlier handler may already have cancelled the event, so only hits that still go
        // through are tagged.
        if (!event.isCancelled()) plugin.getCombatManager().tag(attacker, victim);
    }

    private Player resolveAttacker(Entity damager) {
        if (damager instanceof Player player) return player;
        if (damager instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Player shooterPlayer) return shooterPlayer;
        }
        return null;
    }

    private boolean sameTeam(Player first, Player second) {
        ClashTeam firstTeam = plugin.getTeamManager().getTeamOf(first.getUniqueId());
        ClashTeam secondTeam = plugin.getTeamManager().getTeamOf(second.getUniqueId());
        return firstTeam != null && secondTeam != null && firstTeam.getId().equals(secondTeam.getId());
    }

    /**
     * Returns true only in the FINALE phase with "finale.team-win" set to false; that setting
     * defaults to true. Alive players are those not spectating, eliminated or banned. Each one is
     * grouped by team id, or by its own UUID when it has no team, so two teamless players never
     * share a group. Example: three alive players all in team "red" give groups {team:red}, and 3
     * > 1 with size 1 returns true. Two teamless players give two groups and false.
     */
    private boolean isLastPlayerFriendlyFireUnlocked() {
        if (plugin.getPhaseManager().getCurrentPhase() != EventPhase.FINALE || plugin.getConfig().getBoolean("finale.team-win", true)) {
            return false;
        }

        int alive = 0;
        Set<String> groups = new HashSet<>();
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online.getGameMode() == GameMode.SPECTATOR
                    || plugin.getFinaleManager().isEliminated(online.getUniqueId())
                    || plugin.getBanManager().isBanned(online.getUniqueId())) {
                continue;
            }

            alive++;
            ClashTeam team = plugin.getTeamManager().getTeamOf(online.getUniqueId());
            groups.add(team == null ? "solo:" + online.getUniqueId() : "team:" + team.getId());
        }

        return alive > 1 && groups.size() <= 1;
    }
}
