// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event;

/** Base of every event; handlers get it through the plug-in manager. */
public abstract class Event {

    public Event() {
    }
}
