package com.hw.hanvonpentech;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs background work (file replay, HTTP) on one shared worker thread.
 */
public class TaskExecutor2 {

    private static final TaskExecutor2 instance = new TaskExecutor2();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static TaskExecutor2 getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
