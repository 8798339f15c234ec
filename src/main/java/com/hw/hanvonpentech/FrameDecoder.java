/*
 * Contract that turns an OpenCV Mat frame into an int.
 */
package com.hw.hanvonpentech;

import org.opencv.core.Mat;

public interface FrameDecoder {
    int decode(Mat frame);
}
