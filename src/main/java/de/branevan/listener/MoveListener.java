package de.branevan.listener;

import de.branevan.BraneVanPlugin;
import de.branevan.lobby.LobbyRecoveryManager;
import de.branevan.phase.EventPhase;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Drives the per-move parts of the glider and of the lobby recovery. Island entry, inspection
 * bounds and the lobby fall counter are handled by their own listeners.
 */
public final class MoveListener implements Listener {
    private final BraneVanPlugin plugin;

    public MoveListener(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // The glider runs in every phase, because it also removes leftover items outside the
        // protection phase.
        plugin.getGliderManager().handleMove(player);

        if (plugin.getPhaseManager().getCurrentPhase() != EventPhase.LOBBY) return;
        // Lobby recovery is paused while a cube is inspected.
        if (plugin.getCubeInspectionManager() != null && plugin.getCubeInspectionManager().isInspecting(player)) return;

        LobbyRecoveryManager recovery = plugin.getLobbyRecoveryManager();
        if (recovery.isRecovering(player)) {
            recovery.tick(player);
            return;
        }

        Location center = plugin.getPhaseManager().getLobbyCenter();
        Location to = event.getTo();
        if (center == null || center.getWorld() == null || to == null || !center.getWorld().equals(to.getWorld())) return;
        // Same threshold as LobbyFallLimiterListener, which counts these falls.
        if (to.getY() < center.getY() - plugin.getConfig().getDouble("lobby.fall-distance", 4.0D)) {
            recovery.startRecovery(player, center);
        }
    }
}
