/*
 * A singleton over one fixed thread pool. submitReturnFuture cuts a task's items into copies of at
 * most BATCH_SIZE items, submits task.call once per copy and returns the futures in batch order.
 */
package kd.taxc.tctrc.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Shared pool of the element calculations. Each task's items are cut into batches of BATCH_SIZE,
 * one future a batch.
 */
public class ThreadPoolsService {
    private static final int BATCH_SIZE = 10;
    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    /**
     * Uses at least two threads, otherwise one per processor. Daemon threads never keep the JVM
     * from exiting.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()), r -> {
        Thread thread = new Thread(r, "tctrc-element-pool");
        thread.setDaemon(true);
        return thread;
    });

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    public <T> List<Future<Object>> submitReturnFuture(BatchTask<T> task) {
        List<T> items = task.getItems();
        List<Future<Object>> futures = new ArrayList<>(items.size() / BATCH_SIZE + 1);
        // For example, 25 items give batches 0-9, 10-19 and 20-24, which makes three futures; an
        // empty list gives no futures.
        for (int i = 0; i < items.size(); i += BATCH_SIZE) {
            // Copied rather than kept as a subList view, so the batch stays valid if the task's
            // list changes later.
            List<T> batch = new ArrayList<>(items.subList(i, Math.min(items.size(), i + BATCH_SIZE)));
            futures.add(pool.submit(() -> task.call(batch)));
        }
        return futures;
    }
}
