// Stand-in for Bukkit's org.bukkit.scheduler.BukkitScheduler: a queue of tasks that the main thread runs in order.
package org.bukkit.scheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private record Task(Plugin plugin, Runnable runnable) {
    }

    private final BlockingQueue<Task> queue = new LinkedBlockingQueue<>();
    private final Consumer<String> log;

    public BukkitScheduler(Consumer<String> log) {
        this.log = log;
    }

    /** Queues a task for the main thread; the server's own tasks pass a null plugin. */
    public void runTask(Plugin plugin, Runnable task) {
        if (plugin != null && !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        queue.add(new Task(plugin, task));
    }

    public void cancelTasks(Plugin plugin) {
        queue.removeIf(task -> task.plugin() == plugin);
    }

    /** Runs the next task on the calling thread; false when none came within the timeout. */
    public boolean runNext(long timeoutMillis) throws InterruptedException {
        Task task = queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        if (task == null) {
            return false;
        }
        try {
            task.runnable().run();
        } catch (RuntimeException | LinkageError exception) {
            log.accept("WARNING: Task of " + (task.plugin() == null ? "the server" : task.plugin().getName()) + " generated an exception: " + exception);
            exception.printStackTrace();
        }
        return true;
    }
}
