/*
 * Stand-in for the object-storage (OSS) SDK that FileUpload drives (no registry serves it): a small
 * working client with only the members the code calls; it does a signed OSS V1 PUT.
 */
package com.hw.hanvonpentech;

/**
 * Progress listener that an UploadRequest can carry; the upload reports progress through the
 * request's ProgressCallback.
 */
public interface ProgressListener {
}
