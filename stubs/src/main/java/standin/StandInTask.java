// Stand-in server for this project: a task of the stand-in scheduler.
package standin;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** One scheduled task; period is -1 for a task that runs once. */
public final class StandInTask implements BukkitTask {

    final int id;
    final Plugin owner;
    final Runnable body;
    final long period;
    final boolean async;
    volatile long nextRun;
    private volatile boolean cancelled;

    StandInTask(int id, Plugin owner, Runnable body, long nextRun, long period, boolean async) {
        this.id = id;
        this.owner = owner;
        this.body = body;
        this.nextRun = nextRun;
        this.period = period;
        this.async = async;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public int getTaskId() {
        return id;
    }

    public Plugin getOwner() {
        return owner;
    }
}
