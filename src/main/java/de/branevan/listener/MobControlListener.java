/*
 * Cancels natural spawns of hostile Enemy creatures: always during PROTECTION, and during SETUP or
 * LOBBY unless the matching config flag is set to false. Spawns from custom, command, spawner,
 * trial spawner or spawn egg reasons are never blocked.
 */
package de.branevan.listener;

import de.branevan.BraneVanPlugin;
import de.branevan.phase.EventPhase;

import org.bukkit.entity.Enemy;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;

public final class MobControlListener implements Listener {

    private final BraneVanPlugin plugin;

    public MobControlListener(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        EventPhase phase = plugin.getPhaseManager().getCurrentPhase();
        if (!shouldBlockHostileMobs(phase)) return;
        if (event.getEntity() instanceof Enemy) {
            // Spawns with one of the listed deliberate reasons pass even in blocked phases.
            if (isIntentionalFarmOrPasteSpawn(event.getSpawnReason())) return;
            event.setCancelled(true);
        }
    }

    private boolean isIntentionalFarmOrPasteSpawn(CreatureSpawnEvent.SpawnReason reason) {
        return reason == CreatureSpawnEvent.SpawnReason.CUSTOM
                || reason == CreatureSpawnEvent.SpawnReason.COMMAND
                || reason == CreatureSpawnEvent.SpawnReason.SPAWNER
                || reason == CreatureSpawnEvent.SpawnReason.TRIAL_SPAWNER
                || reason == CreatureSpawnEvent.SpawnReason.SPAWNER_EGG;
    }

    private boolean shouldBlockHostileMobs(EventPhase phase) {
        if (phase == EventPhase.PROTECTION) return true;
        if (phase == EventPhase.SETUP) {
            return plugin.getConfig().getBoolean("mob-control.disable-hostile-in-setup", true);
        }
        if (phase == EventPhase.LOBBY) {
            return plugin.getConfig().getBoolean("mob-control.disable-hostile-in-lobby", true);
        }
        // Every other phase allows hostile mobs.
        return false;
    }
}
