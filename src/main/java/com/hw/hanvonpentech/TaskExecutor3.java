/*
 * Lazily created single instance that forwards main-thread posting, main-thread checks and disk
 * I/O work to a replaceable BaseTaskExecutor, which starts out as a DefaultTaskExecutor. The two
 * static Executor wrappers look up the instance on each call, so they follow any later
 * setDelegate() change.
 */
package com.hw.hanvonpentech;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;

import java.util.concurrent.Executor;

/**
 * 单例任务执行器，将任务转交给可替换的委托执行器
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class TaskExecutor3 extends BaseTaskExecutor {

    private static volatile TaskExecutor3 sInstance;
    @NonNull
    private BaseTaskExecutor mDelegate;
    @NonNull
    private BaseTaskExecutor mDefaultTaskExecutor;

    @NonNull
    private static final Executor sMainThreadExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            TaskExecutor3.getInstance().postToMainThread(command);
        }
    };

    @NonNull
    private static final Executor sDiskIOExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            TaskExecutor3.getInstance().executeOnDiskIO(command);
        }
    };

    private TaskExecutor3() {
        // The default is kept in its own field so that setDelegate(null) can return to it.
        mDefaultTaskExecutor = new DefaultTaskExecutor();
        mDelegate = mDefaultTaskExecutor;
    }

    /**
     * Returns an Executor that runs on the main thread.
     *
     * @return Executor which runs on main thread
     */
    @NonNull
    public static Executor getMainThreadExecutor() {
        return sMainThreadExecutor;
    }

    /**
     * Returns the singleton TaskExecutor3 instance.
     *
     * @return TaskExecutor3
     */
    @NonNull
    public static TaskExecutor3 getInstance() {
        // Double-checked locking: the volatile field lets this unlocked path see only a fully
        // built instance, and the second check inside the lock stops two threads from each
        // creating one.
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (TaskExecutor3.class) {
            if (sInstance == null) {
                sInstance = new TaskExecutor3();
            }
        }
        return sInstance;
    }

    @Override
    public void postToMainThread(Runnable runnable) {
        mDelegate.postToMainThread(runnable);
    }

    @Override
    public boolean isMainThread() {
        return mDelegate.isMainThread();
    }


    @Override
    public void executeOnDiskIO(Runnable runnable) {
        mDelegate.executeOnDiskIO(runnable);
    }

    /**
     * @param delegate a delegate to use for the TaskExecutor3. If null is given, TaskExecutor3 will reset itself to
     * default delegate.
     */
    public void setDelegate(@Nullable BaseTaskExecutor delegate) {
        mDelegate = delegate == null ? mDefaultTaskExecutor : delegate;
    }


    @NonNull
    public static Executor getDiskIOExecutor() {
        return sDiskIOExecutor;
    }
}
