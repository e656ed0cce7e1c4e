// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

/** A living entity is about to be spawned. */
public class CreatureSpawnEvent extends EntitySpawnEvent {

    private final SpawnReason spawnReason;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        super(spawnee);
        this.spawnReason = spawnReason;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public SpawnReason getSpawnReason() {
        return spawnReason;
    }

    public enum SpawnReason {
        NATURAL, CUSTOM, COMMAND, SPAWNER, TRIAL_SPAWNER, SPAWNER_EGG
    }
}
