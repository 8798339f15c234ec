/*
 * Holds a map from pool name to executor. Callers add and look up pools through the returned map
 * itself, which has no synchronization.
 */
package com.hw.hanvonpentech;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Executors by pool name.
 */
public class RequestManager {

    private final Map<String, ThreadPoolExecutor> executors = new HashMap<>();

    public Map<String, ThreadPoolExecutor> getExecutors() {
        return executors;
    }
}
