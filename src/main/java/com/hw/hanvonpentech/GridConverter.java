package com.hw.hanvonpentech;

import com.google.zxing.Result;

import java.io.File;

import org.opencv.core.Mat;

/**
 * Loads, decodes, converts and saves card images; BarcodeDecoder is the implementation.
 */
public interface GridConverter {
    Mat loadMatFromFile(String imagePath, int maxWidth, int maxHeight);

    Mat loadMatFromBytes(byte[] bytes, int maxWidth, int maxHeight);

    Result decodeQrCode(Mat m);

    Result decodeCode128(Mat m);

    int[][] toGrayMatrix(Mat m);

    int[] toPixelArray(Mat m);

    /**
     * Reports whether the file was written; quality is passed on from ImageSaveTask.
     */
    boolean saveMatToFile(Mat m, File file, int quality);
}
