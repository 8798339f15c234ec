/*
 * Stand-in for the object-storage (OSS) SDK that FileUpload drives (no registry serves it): a small
 * working client with only the members the code calls; it does a signed OSS V1 PUT.
 */
package com.hw.hanvonpentech;

/**
 * Result of a put: the ETag the server gave the stored object.
 */
public class PutResult {
    private final String eTag;

    public PutResult(String eTag) {
        this.eTag = eTag;
    }
}
