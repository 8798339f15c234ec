/*
 * Contract for running Runnable and Callable work, either directly or on a pool chosen by name. It
 * includes variants with a fallback, bulk invocation bounded by a timeout, and queries for whether
 * a named pool exists and what its configuration is.
 */
package com.hw.hanvonpentech;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public interface TaskExecutor {
    Future<?> submit(Runnable command);
    <T> Future<T> submit(Callable<T> task);
    <T> List<Future<T>> invokeAll(Collection<Callable<T>> tasks,
                                  long timeout, TimeUnit unit);
    <T> List<Future<T>> invokeAllNamed(Collection<Callable<T>> tasks,
                                       long timeout, TimeUnit unit, String name);
    Future<?> submitRunnableWithFallback(Runnable command, String name, TaskFallback<Runnable> fallback);
    <T> Future<T> submitCallableWithFallback(Callable<T> task, String name, TaskFallback<Callable<T>> fallback);

    <T> Future<T> submitCallable(Callable<T> task, String name);
    Future<?> submitRunnable(Runnable command, String name);
    boolean hasPool(String name);
    ThreadPoolConfig getPoolConfig(String name);
}
