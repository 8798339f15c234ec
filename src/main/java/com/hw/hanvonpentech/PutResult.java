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
