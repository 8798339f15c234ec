/*
 * Locates score cells in a crop. It converts the crop to gray, binarizes it, and takes the
 * bounding box of each contour. It keeps only the boxes close to the expected cell size, then
 * picks from them left to right, skipping overlaps.
 */
package com.hw.hanvonpentech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Finds the printed score cells in a mark crop.
 */
public class MarkSegmenter {

    /**
     * Boxes about one cell in size (70% to 130% on each side), left to right, without overlaps,
     * at most total. The boxes do not depend on sheetType.
     */
    public List<Rect> segment(Mat mark, Size cellSize, int total, int sheetType) {
        Mat gray = mark;
        // A single-channel crop is used as it is; any other crop is converted as BGR.
        if (gray.channels() != 1) {
            gray = new Mat();
            Imgproc.cvtColor(mark, gray, Imgproc.COLOR_BGR2GRAY);
        }
        Mat binary = new Mat();
        // THRESH_OTSU picks the level itself, so the 0 passed here is ignored. INV makes dark ink
        // nonzero, which is what findContours traces.
        Imgproc.threshold(gray, binary, 0, 255, Imgproc.THRESH_BINARY_INV | Imgproc.THRESH_OTSU);
        List<MatOfPoint> contours = new ArrayList<>();
        // RETR_LIST returns inner and outer contours alike, so one printed frame can give two
        // boxes of nearly the same size. The overlap check below keeps the leftmost of them.
        Imgproc.findContours(binary, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

        List<Rect> boxes = new ArrayList<>();
        for (MatOfPoint contour : contours) {
            Rect r = Imgproc.boundingRect(contour);
            if (r.width >= cellSize.width * 0.7 && r.width <= cellSize.width * 1.3
                    && r.height >= cellSize.height * 0.7 && r.height <= cellSize.height * 1.3) {
                boxes.add(r);
            }
        }
        Collections.sort(boxes, new Comparator<Rect>() {
            @Override
            public int compare(Rect a, Rect b) {
                return a.x - b.x;
            }
        });
        List<Rect> result = new ArrayList<>();
        for (Rect r : boxes) {
            if (result.size() >= total) break;
            // A box is kept only if it starts no more than 2 px left of the right edge of the last
            // kept box. Example: the last box has x 10 and width 20, so br.x is 30; a box at x 28
            // is kept and a box at x 12 is skipped.
            if (result.isEmpty() || r.x >= result.get(result.size() - 1).br().x - 2) {
                result.add(r);
            }
        }
        return result;
    }
}
