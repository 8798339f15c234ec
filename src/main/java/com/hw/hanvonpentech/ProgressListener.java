package com.hw.hanvonpentech;

/**
 * Progress listener that an UploadRequest can carry; the upload reports progress through the
 * request's ResponseCallback.
 */
public interface ProgressListener {
}
