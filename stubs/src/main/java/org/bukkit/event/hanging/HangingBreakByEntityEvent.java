// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;

/** A hanging entity is broken by an entity. */
public class HangingBreakByEntityEvent extends HangingBreakEvent {

    public HangingBreakByEntityEvent(Hanging hanging) {
        super(hanging);
    }
}
