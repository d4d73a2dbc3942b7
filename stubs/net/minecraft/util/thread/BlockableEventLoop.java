/* Stand-in for Minecraft (host program): a main thread whose queued work runs when the game pumps it. */
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

public abstract class BlockableEventLoop implements Executor {
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public boolean m_18695_() { return Thread.currentThread() == thread; }

    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /** Hands the work to the main thread; the future completes when it has run there. */
    public <V> CompletableFuture<V> m_18691_(Supplier<V> task) {
        return CompletableFuture.supplyAsync(task, this);
    }

    /** Runs the queued work; false when there was none. */
    public boolean runAllTasks() {
        boolean ran = false;
        for (Runnable task; (task = tasks.poll()) != null; ran = true) task.run();
        return ran;
    }
}
