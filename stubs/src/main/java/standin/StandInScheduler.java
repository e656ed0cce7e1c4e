// Stand-in server for this project: the tick-driven scheduler with an async pool.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sync tasks run in tick() on the caller's thread, due tasks in order of scheduling; a task runs at the
 * earliest one tick after it was scheduled. Async tasks run on a daemon thread pool.
 */
public final class StandInScheduler implements BukkitScheduler {

    private static final int MEASURED_TICKS = 100;

    private final AtomicInteger ids = new AtomicInteger();
    private final Queue<StandInTask> incoming = new ConcurrentLinkedQueue<>();
    private final List<StandInTask> pending = new ArrayList<>();
    private final Set<StandInTask> live = ConcurrentHashMap.newKeySet();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "StandIn Async Task");
        thread.setDaemon(true);
        return thread;
    });
    private final Object asyncLock = new Object();
    private int asyncRunning;
    private final long[] tickNanos = new long[MEASURED_TICKS];
    private int measured;
    private volatile long currentTick;

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period makes the task repeat every tick here; Bukkit's scheduler runs a task
        // with a period below zero only once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        StandInTask scheduled = new StandInTask(ids.incrementAndGet(), plugin, task, currentTick, -1, true);
        live.add(scheduled);
        synchronized (asyncLock) {
            asyncRunning++;
        }
        // The body is handed to the pool at once; Bukkit passes an async task to its pool only on
        // the next tick.
        asyncPool.execute(() -> {
            try {
                if (!scheduled.isCancelled()) scheduled.body.run();
            } catch (Throwable throwable) {
                logFailure(scheduled, throwable);
            } finally {
                live.remove(scheduled);
                synchronized (asyncLock) {
                    asyncRunning--;
                    asyncLock.notifyAll();
                }
            }
        });
        return scheduled;
    }

    private StandInTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        // A disabled plug-in can still schedule here; Bukkit throws IllegalPluginAccessException
        // for it.
        StandInTask scheduled = new StandInTask(ids.incrementAndGet(), plugin, task, currentTick + Math.max(1, delay), period, false);
        live.add(scheduled);
        incoming.add(scheduled);
        return scheduled;
    }

    /** Runs one server tick: every due sync task, in order of scheduling. */
    public void tick() {
        long start = System.nanoTime();
        long now = ++currentTick;
        for (StandInTask task; (task = incoming.poll()) != null; ) pending.add(task);
        List<StandInTask> due = new ArrayList<>();
        for (StandInTask task : pending) {
            if (!task.isCancelled() && task.nextRun <= now) due.add(task);
        }
        due.sort(Comparator.comparingInt(task -> task.id));
        for (StandInTask task : due) {
            if (task.isCancelled()) continue;
            try {
                task.body.run();
            } catch (Throwable throwable) {
                logFailure(task, throwable);
            }
            if (task.period > 0) task.nextRun = now + task.period;
            else task.cancel();
        }
        pending.removeIf(task -> {
            if (!task.isCancelled()) return false;
            live.remove(task);
            return true;
        });
        tickNanos[measured++ % MEASURED_TICKS] = System.nanoTime() - start;
    }

    public void runTicks(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    public long currentTick() {
        return currentTick;
    }

    /** Waits until every async task scheduled so far (and those they scheduled) has finished. */
    public void awaitAsync() {
        synchronized (asyncLock) {
            while (asyncRunning > 0) {
                try {
                    asyncLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Average duration of the last 100 ticks in milliseconds. */
    public double averageTickMillis() {
        int count = Math.min(measured, MEASURED_TICKS);
        if (count == 0) return 0;
        long sum = 0;
        for (int i = 0; i < count; i++) sum += tickNanos[i];
        return sum / (double) count / 1_000_000.0;
    }

    /** Cancels every task of the plug-in (on disable). */
    public void cancelAll(Plugin plugin) {
        for (StandInTask task : live) {
            if (task.owner == plugin) task.cancel();
        }
    }

    private static void logFailure(StandInTask task, Throwable throwable) {
        Out.line("[LOG] WARNING Task #" + task.id + " of " + task.owner.getName() + " threw an exception");
        StandInPluginManager.logStack("WARNING", throwable);
    }
}
