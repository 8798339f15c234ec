package com.hw.hanvonpentech;

/**
 * Answer of a firmware version check: state 1 with the download site, 0 up to date, 400 no network.
 */
public interface VersionCallback {

    /**
     * Check state first; downloadSite goes with state 1.
     */
    void onResult(int state, String downloadSite, String message);
}
