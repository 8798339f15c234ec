package com.hw.hanvonpentech;

import java.util.ArrayList;

/**
 * Progress and result of a firmware download: onFinish gets the write packages, empty on failure.
 */
public interface DownloadCallback {

    /**
     * A percent of the download, as HttpUtils computes it from the content length.
     */
    void onProgress(int progress);

    void onFinish(ArrayList result);
}
