package com.hw.hanvonpentech;

/**
 * 上传进度回调
 */
public interface ResponseCallback<T> {
    /**
     * @param request     the request being sent
     * @param currentSize bytes sent so far
     * @param totalSize   bytes to send in all
     */
    void onProgress(T request, long currentSize, long totalSize);
}
