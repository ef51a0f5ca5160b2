/*
 * One process-wide executor, reached through the single enum constant, that runs submitted
 * Runnables on a cached pool which creates threads on demand and reuses idle ones.
 */
package com.brameno.ad.sdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public enum JobRunner {
    instance;

    private final ExecutorService executorService = Executors.newCachedThreadPool();

    public final Future<?> submit(final Runnable runnable) {
        return executorService.submit(runnable);
    }

}
