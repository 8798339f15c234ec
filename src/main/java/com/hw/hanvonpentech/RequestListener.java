package com.hw.hanvonpentech;

/**
 * Listener that an UploadRequest can carry.
 */
public interface RequestListener {
}
