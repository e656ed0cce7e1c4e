// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;

/** A projectile hits a block or an entity. */
public class ProjectileHitEvent extends EntityEvent implements Cancellable {

    private final Block hitBlock;
    private final BlockFace hitFace;
    private boolean cancelled;

    /**
     * Unlike Bukkit, this stub records no hit entity, so it has no getHitEntity.
     */
    public ProjectileHitEvent(Projectile projectile, Block hitBlock, BlockFace hitFace) {
        super(projectile);
        this.hitBlock = hitBlock;
        this.hitFace = hitFace;
    }

    @Override
    public Projectile getEntity() {
        return (Projectile) entity;
    }

    public Block getHitBlock() {
        return hitBlock;
    }

    public BlockFace getHitBlockFace() {
        return hitFace;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
