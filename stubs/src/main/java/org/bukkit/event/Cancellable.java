// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event;

/** An event a handler can cancel. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
