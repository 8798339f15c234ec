package com.hw.hanvonpentech;

/**
 * Life cycle of a set of thread pools.
 */
public interface PoolManager {
    void initialize();

    void destroy();
}
