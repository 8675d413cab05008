// Stand-in for the Paper server's scheduler (stubs/, not in the jar).
package standin;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Main-thread tasks wait in a queue that each {@link #tick()} runs; asynchronous tasks run on a
 * pool of daemon threads. A timer counts ticks, so a test can move time on by calling tick.
 */
public final class StandInScheduler implements BukkitScheduler {
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Stand-in async worker");
        thread.setDaemon(true);
        return thread;
    });
    private final Queue<Runnable> mainQueue = new ConcurrentLinkedQueue<>();
    private final Map<Integer, Timer> timers = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final Object idle = new Object();
    private int inFlight;
    private long currentTick;

    private final class Timer implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Runnable task;
        private final long period;
        private long next;

        private Timer(Runnable task, long next, long period) {
            this.task   = task;
            this.next   = next;
            this.period = period;
        }

        @Override
        public int getTaskId() { return id; }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        mainQueue.add(task);
        synchronized (idle) { idle.notifyAll(); }
        return new Timer(task, 0, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        submit(task);
        return new Timer(task, 0, 0);
    }

    @Override
    public synchronized BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task,
                                                              long delay, long period) {
        Timer timer = new Timer(task, currentTick + Math.max(1, delay), Math.max(1, period));
        timers.put(timer.id, timer);
        return timer;
    }

    @Override
    public void cancelTask(int taskId) { timers.remove(taskId); }

    /**
     * One 50 ms tick of the main thread: queued tasks run, then due timers start.
     */
    public synchronized void tick() {
        runQueued();
        currentTick++;
        for (Timer timer : timers.values()) {
            if (timer.next > currentTick) continue;
            timer.next = currentTick + timer.period;
            submit(timer.task);
        }
    }

    /**
     * Runs main-thread tasks until no asynchronous task is running and none is queued.
     */
    public void settle() {
        while (true) {
            runQueued();
            synchronized (idle) {
                if (inFlight == 0 && mainQueue.isEmpty()) return;
                try {
                    idle.wait(50);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Stops all timers, as the server does when it stops.
     */
    public void cancelAll() { timers.clear(); }

    private void runQueued() {
        for (Runnable task; (task = mainQueue.poll()) != null; ) task.run();
    }

    private void submit(Runnable task) {
        synchronized (idle) { inFlight++; }
        pool.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            } finally {
                synchronized (idle) {
                    inFlight--;
                    idle.notifyAll();
                }
            }
        });
    }
}
