// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Event;

/** Base of events about a hanging entity (painting, item frame). */
public abstract class HangingEvent extends Event {

    protected Hanging hanging;

    public HangingEvent(Hanging hanging) {
        this.hanging = hanging;
    }

    public final Hanging getEntity() {
        return hanging;
    }
}
