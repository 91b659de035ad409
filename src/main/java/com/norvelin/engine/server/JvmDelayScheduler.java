/*
 * Runs delayed guest AI tasks on one daemon thread, so they run one at a time and never keep the
 * JVM from exiting.
 */
package com.norvelin.engine.server;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class JvmDelayScheduler implements DelayScheduler {
    private final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(
                    task -> {
                        final Thread thread =
                                new Thread(task, "norvelin-java-guest-ai");
                        thread.setDaemon(true);
                        return thread;
                    });

    @Override
    public Cancellable schedule(
            final Runnable action,
            final long delayMilliseconds) {
        final ScheduledFuture<?> future = executor.schedule(
                action,
                delayMilliseconds,
                TimeUnit.MILLISECONDS);
        // Cancelling with false removes a pending task but lets one already running finish.
        return () -> future.cancel(false);
    }

    @Override
    public void close() {
        // Queued tasks are dropped and a running one is interrupted; later schedule calls are
        // refused by the executor.
        executor.shutdownNow();
    }
}
