package com.hw.hanvonpentech;

/**
 * Steps of a firmware update: onResult(step, message, percent), onFailure(step, message).
 */
public interface UpdateCallback {

    void onComplete();

    void onResult(int step, String message, int progress);

    /**
     * step says which stage failed, numbered as in onResult.
     */
    void onFailure(int step, String message);
}
