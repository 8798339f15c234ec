package com.hw.hanvonpentech;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared executor for the score tasks of one card, sized by ThreadPoolManager.DEFAULT_CORE_SIZE.
 */
public class ConfigManager {

    private static ConfigManager instance;

    private ExecutorService executorService;

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Shuts the executor down; the next getExecutorService call makes a new one with the current
     * core size.
     */
    public synchronized void reset() {
        if (executorService != null) {
            // shutdown lets queued tasks finish; anyone still holding the old executor can no
            // longer submit to it.
            executorService.shutdown();
            executorService = null;
        }
    }

    public synchronized ExecutorService getExecutorService() {
        if (executorService == null) {
            // The core size is read only here; a later change to DEFAULT_CORE_SIZE applies after
            // reset.
            executorService = Executors.newFixedThreadPool(ThreadPoolManager.DEFAULT_CORE_SIZE,
                    new NamedThreadFactory("config"));
        }
        return executorService;
    }
}
