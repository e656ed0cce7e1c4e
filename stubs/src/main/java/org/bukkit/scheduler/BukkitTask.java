// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {

    void cancel();
}
