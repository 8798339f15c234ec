/*
 * Keeps named ThreadPoolConfig entries in a map. initialize registers a DEFAULT config, and
 * destroy clears the map. createPool records a config and also builds a ThreadPoolExecutor for it,
 * stored under the pool name in a RequestManager's executor map. The DEFAULT config gets no
 * executor here.
 */
package com.hw.hanvonpentech;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager implements PoolManager {
    //线程池名称
    public static String DEFAULT_NAME = "DEFAULT";
    //核心线程数量
    public static int DEFAULT_CORE_SIZE = 2;
    //队列大小
    public static int DEFAULT_QUEUE_SIZE = 100;
    //最大线程数量
    public static int DEFAULT_MAX_SIZE = 5;
    //线程存活的时间
    public static int DEFAULT_KEEP_ALIVE = 10 * 1000;
    /**
     * Keyed by pool name; registering an existing name replaces its config.
     */
    protected Map<String, ThreadPoolConfig> pools = new HashMap<>();



    @Override
    public void initialize() {
        registerDefaultPool();

    }

    private void registerDefaultPool() {
        ThreadPoolConfig tc = new ThreadPoolConfig();
        tc.setName(DEFAULT_NAME);
        tc.setCoreSize(DEFAULT_CORE_SIZE);
        tc.setQueueSize(DEFAULT_QUEUE_SIZE);
        tc.setMaxSize(DEFAULT_MAX_SIZE);
        tc.setKeepAlive(DEFAULT_KEEP_ALIVE);
        pools.put(tc.getName(), tc);

    }

    public boolean hasPool(String name) {
        // A null name or an empty map gives false.
        return name != null && pools != null &&
                !pools.isEmpty() && pools.containsKey(name);
    }

    @Override
    public void destroy() {
        this.pools.clear();
    }

    public Collection<ThreadPoolConfig> getAllPools() {
        // Returns the map's live values view, which follows later changes to the map.
        return this.pools.values();
    }

    public ThreadPoolConfig getPool(String name) {
        return this.pools.get(name);
    }

    public void createPool(String poolName, int corePoolSize, int capacity, int maxPoolSize, int keepAlive) {

        ThreadPoolConfig tc = new ThreadPoolConfig();
        tc.setName(poolName);
        tc.setCoreSize(corePoolSize);
        tc.setQueueSize(capacity);
        tc.setMaxSize(maxPoolSize);
        tc.setKeepAlive(keepAlive);
        pools.put(tc.getName(), tc);

        ArrayBlockingQueue<Runnable> q = new ArrayBlockingQueue<Runnable>(tc.getQueueSize());

        // keepAlive is passed with TimeUnit.SECONDS. With core 2, max 5 and a queue of 100,
        // threads beyond 2 start only once the queue is full. A task arriving with 5 threads busy
        // and the queue full is rejected with RejectedExecutionException.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(tc.getCoreSize(),
                tc.getMaxSize(), tc.getKeepAlive(), TimeUnit.SECONDS, q,
                new NamedThreadFactory(tc.getName()));

        new RequestManager().getExecutors().put(tc.getName(), executor);

    }
}
