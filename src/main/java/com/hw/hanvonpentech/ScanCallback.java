/*
 * Receives scan outcomes: failures with a code and detail, per-page results, and completion.
 */
package com.hw.hanvonpentech;

public interface ScanCallback {
        void onFailure(int code, String detailInfo);
        void onResult(int pageNumber, String logicalCardPage, int showBorder);
        void onComplete();
    }
