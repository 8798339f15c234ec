/*
 * Stand-in for the object-storage (OSS) SDK that FileUpload drives (no registry serves it): a small
 * working client with only the members the code calls; it does a signed OSS V1 PUT.
 */
package com.hw.hanvonpentech;

/**
 * 上传进度回调
 */
public interface ProgressCallback<T> {
    /**
     * @param request     the request being sent
     * @param currentSize bytes sent so far
     * @param totalSize   bytes to send in all
     */
    void onProgress(T request, long currentSize, long totalSize);
}
