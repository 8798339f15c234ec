package com.hw.hanvonpentech;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * AsyncResult represents the result of an asynchronous scan with recognition operation.
 * <p>This class provides methods to check if the computation is complete or not, to wait for its
 * completion, retrieve the result of the computation and cancel the task if still running.</p>
 */
public class AsyncResult<T extends BaseRecord> {

    private volatile boolean cancelled;
    private Future<T> future;
    private Canceller controller;

    /**
     * Controller may be null; cancel then only sets the flag.
     */
    public static AsyncResult create(Future future, Canceller controller) {
        AsyncResult result = new AsyncResult();
        result.future = future;
        result.controller = controller;
        return result;
    }

    /**
     * Attempts to cancel the execution of this scan operation.
     */
    public void cancel() {
        // The flag is set first and is volatile, so isCancelled reports true on any thread even
        // when there is no controller.
        cancelled = true;
        if (null != controller)
            controller.getTask().cancel();
    }

    /**
     * Return computation result if completed, otherwise blocks and returns the result when it is ready.
     *
     * @return recognition result
     * @throws ScanException      if error occurs during scan operation
     * @throws OperationException if error occurs during recognition operation
     */
    public T getResult() throws ScanException, OperationException {
        try {
            return future.get();
        } catch (InterruptedException e) {
            throw new ScanException(" InterruptedException and message : " + e.getMessage(), e);
        } catch (ExecutionException e) {
            // ScanException and OperationException from the task are rethrown unchanged. Any other
            // cause becomes a new ScanException that keeps only its message, not the cause itself.
            Throwable cause = e.getCause();
            if (cause instanceof ScanException) {
                throw (ScanException) cause;
            } else if (cause instanceof OperationException) {
                throw (OperationException) cause;
            } else {
                cause.printStackTrace();
                throw new ScanException("Unexpected exception!" + cause.getMessage());
            }
        }
    }

    /**
     * Checks if the scan task was cancelled.
     *
     * @return true if {@link #cancel()} was called
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * @return <tt>true</tt> if this computation completed. Completion may be due to successful computaion of the result,
     * an exception, or via cancellation
     */
    public boolean isDone() {
        return future.isDone();
    }

    /**
     * Await scan complete without any exception.
     */
    public void awaitQuietly() {
        // Blocks until the task finishes. Interruption, failure and cancellation are all ignored.
        try {
            future.get();
        } catch (Exception e) {
            // Ignore
        }
    }
}
