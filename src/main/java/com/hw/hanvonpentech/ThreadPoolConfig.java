/*
 * Holds one pool's settings as mutable fields behind plain getters and setters. No value is
 * checked, so zero or negative sizes pass through unchanged.
 */
package com.hw.hanvonpentech;

/**
 * Name and sizes of one thread pool; keepAlive is in seconds.
 */
public class ThreadPoolConfig {
    private String name;
    private int coreSize;
    private int queueSize;
    /**
     * Nothing here checks that maxSize is at least coreSize.
     */
    private int maxSize;
    private int keepAlive;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCoreSize() {
        return coreSize;
    }

    public void setCoreSize(int coreSize) {
        this.coreSize = coreSize;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
    }
}
