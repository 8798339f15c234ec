/*
 * Builds random strings of lowercase letters and digits, and folder names that begin with the
 * current time. It also encodes an OpenCV Mat as PNG bytes in Base64 text.
 */
package com.hw.hanvonpentech;

import android.util.Base64;

import java.util.Random;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Random names for saved files and folders, and PNG images as Base64 text.
 */
public class RandomStrings {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    private static final Random random = new Random();

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    public static String randomDirName() {
        // Gives the milliseconds since the epoch followed by six of the 36 characters, so two
        // names made in the same millisecond still differ.
        return System.currentTimeMillis() + randomString(6);
    }

    public static String encodeMat(Mat mat) {
        MatOfByte png = new MatOfByte();
        Imgcodecs.imencode(".png", mat, png);
        // NO_WRAP keeps the whole encoding on one line, with no line breaks inserted.
        return Base64.encodeToString(png.toArray(), Base64.NO_WRAP);
    }
}
