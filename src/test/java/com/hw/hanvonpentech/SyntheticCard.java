package com.hw.hanvonpentech;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.milera.iasnative.AppConfig;
import com.sun.net.httpserver.HttpServer;

import course.CourseServer;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Draws the answer card of stubs/course/layouts/SC0001.json (800 x 1200 card px) at 1.5x with a
 * 100 px margin on a white 1400 x 2000 photo.
 */
public class SyntheticCard {

    /** A student ID and marks, and the option ids they read as (item n has 10(n-1)+1 .. +4). */
    public static final int[] ID = {4, 0, 7, 2};
    /**
     * Option ids follow 10(n-1) + mark + 1. Item 2 marked 1 (B) reads 12, and item 9 marked 3 (D)
     * reads 84.
     */
    public static final int[] MARKS = {0, 1, 2, 3, 0, 1, 2, 3, 3, 2};
    public static final String OPTIONS = "[[1],[12],[23],[34],[41],[52],[63],[74],[84],[93]]";

    static final Scalar BLACK = new Scalar(0, 0, 0);
    /**
     * Unmarked options use light grey outlines, so they read as empty.
     */
    static final Scalar GREY = new Scalar(230, 230, 230);

    /**
     * 100 + 1.5 x 1200 + 100 = 2000 rows, and 100 + 1.5 x 800 + 100 = 1400 columns.
     */
    final Mat img = new Mat(2000, 1400, CvType.CV_8UC3, new Scalar(255, 255, 255));

    /**
     * Starts the course server stand-in on a free 127.0.0.1 port, points the digit service at it and
     * clears what the recognizer keeps between cards, so that each test starts as the app does.
     */
    public static HttpServer startCourseServer() throws Exception {
        // Port 0 lets the system pick a free port. Callers read the port back from the server
        // address.
        HttpServer server = CourseServer.start(0, new File("stubs/course/layouts"));
        AppConfig.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/server.php";
        AnswerCardRecognizer.cardInfoCache.clear();
        // The blur mean is seeded at AppConfig.timeout + 10 as one sample, so the first card is
        // compared against this value.
        AnswerCardRecognizer.meanBlurry = AppConfig.timeout + 10;
        AnswerCardRecognizer.blurrySampleCount = 1;
        AnswerCardRecognizer.lastExamId = 0;
        return server;
    }

    /** A card with ID and MARKS. */
    public SyntheticCard(String qr) throws Exception {
        this(qr, ID, MARKS);
    }

    /**
     * @param qr the QR text
     * @param studentId four digits, leftmost first
     * @param choices the marked option (0 = A .. 3 = D) of items 1-10
     */
    public SyntheticCard(String qr, int[] studentId, int[] choices) throws Exception {
        // frame and the orientation square in the bottom-right corner
        fill(0, 0, 800, 4);
        // The frame is 4 card px thick on every edge.
        fill(0, 1196, 800, 4);
        fill(0, 0, 4, 1200);
        fill(796, 0, 4, 1200);
        // This solid square sits only in the bottom-right corner, so it shows which way the photo
        // is turned.
        fill(770, 1170, 24, 24);

        // The QR is 225 photo px, or 150 card px. It is drawn straight in photo px at card (110,
        // 30), without rect().
        BitMatrix code = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 225, 225);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // BitMatrix is read as (x, y), but put takes (row, col).
                if (code.get(x, y)) img.put(100 + 45 + y, 100 + 165 + x, 0, 0, 0);
            }
        }

        // student ID (450, 40): marker column at crop x 260, digit k at crop x 225 - 30(3 - k)
        for (int j = 0; j < 10; j++) {
            // Row j marks digit j. The first ID digit, 4, fills the column at card x 585 on row y
            // 70 + 22 x 4 = 158.
            option(450 + 260, 40 + 30 + 22 * j, true);
            for (int k = 0; k < 4; k++) {
                option(450 + 225 - 30 * (3 - k), 40 + 30 + 22 * j, studentId[k] == j);
            }
        }

        // choices (40, 360): markers at crop y 20, items 1-5 left, 6-10 right, rows at 50 + 24r
        for (int i = 0; i < 4; i++) {
            // The marker row at card y 380 sits above both option columns.
            option(40 + 30 + 32 * i, 360 + 20, true);
            option(40 + 200 + 32 * i, 360 + 20, true);
        }
        for (int item = 0; item < 10; item++) {
            int x0 = item < 5 ? 30 : 200;
            for (int i = 0; i < 4; i++) {
                // Item 7 falls in the right column (x0 200) on row 6 % 5 = 1, at card y 410 + 24 =
                // 434.
                option(40 + x0 + 32 * i, 360 + 50 + 24 * (item % 5), choices[item] == i);
            }
        }

        outline(60, 800, 300, 100);
        // score cells of item 2001 (560, 960) with a handwritten 1 and 7
        outline(565, 964, 45, 36);
        outline(620, 964, 45, 36);
        // A 1 is drawn as a single stroke in the first score cell.
        fill(586, 970, 3, 24);
        // A 7 is drawn as a top bar and a right stroke in the second cell.
        fill(634, 970, 16, 3);
        fill(647, 970, 3, 24);
        // One filled and one outlined option form the option topic's choice. The first is chosen.
        fill(440, 794, 20, 12);
        outline(490, 794, 20, 12);
        outline(450, 850, 300, 80);
        outline(600, 1100, 30, 20);
    }

    /** A 20 x 12 option centred at card (cx, cy): solid when filled, else a thin grey outline. */
    void option(int cx, int cy, boolean filled) {
        // Options are centred, so the 20 x 12 box starts at cx - 10, cy - 6.
        if (filled) fill(cx - 10, cy - 6, 20, 12);
        else rect(cx - 10, cy - 6, 20, 12, GREY, 1);
    }

    void fill(int x, int y, int w, int h) {
        rect(x, y, w, h, BLACK, -1);
    }

    void outline(int x, int y, int w, int h) {
        rect(x, y, w, h, BLACK, 2);
    }

    void rect(int x, int y, int w, int h, Scalar color, int thickness) {
        // Card to photo is 100 + 1.5 v. The end point is inclusive, hence -1: fill(0, 0, 800, 4)
        // covers photo x 100..1299 and y 100..105.
        org.opencv.imgproc.Imgproc.rectangle(img, new Point(100 + 1.5 * x, 100 + 1.5 * y),
                new Point(100 + 1.5 * (x + w) - 1, 100 + 1.5 * (y + h) - 1), color, thickness);
    }

    /** Turns the photo by one of Core.ROTATE_90_CLOCKWISE, ROTATE_180, ROTATE_90_COUNTERCLOCKWISE. */
    public SyntheticCard rotate(int code) {
        // Rotation is in place. Quarter turns swap the photo's width and height.
        Core.rotate(img, img, code);
        return this;
    }

    /** Tilts the photo by a small angle (degrees) around its centre. */
    public SyntheticCard tilt(double degrees) {
        // (700, 1000) is the centre of the upright 1400 x 2000 photo. Corners turned out of view
        // are filled white.
        Mat m = org.opencv.imgproc.Imgproc.getRotationMatrix2D(new Point(700, 1000), degrees, 1);
        org.opencv.imgproc.Imgproc.warpAffine(img, img, m, img.size(), org.opencv.imgproc.Imgproc.INTER_LINEAR,
                Core.BORDER_CONSTANT, new Scalar(255, 255, 255));
        return this;
    }

    /** Blurs the photo (Gaussian, sigma in px). */
    public SyntheticCard blur(double sigma) {
        // Size(0, 0) lets OpenCV derive the kernel size from sigma.
        org.opencv.imgproc.Imgproc.GaussianBlur(img, img, new org.opencv.core.Size(0, 0), sigma);
        return this;
    }

    public File save(File file) {
        Imgcodecs.imwrite(file.getAbsolutePath(), img);
        return file;
    }

    /** The options a recognition result reads for items 1-10. */
    public static String options(JSONObject result) throws Exception {
        JSONArray exercises = result.getJSONObject("exam").getJSONArray("exercises");
        for (int i = 0; i < exercises.length(); i++) {
            JSONObject exercise = exercises.getJSONObject(i);
            // Only exercise 100, the choice area, is read. The result is null when it is absent.
            if (exercise.getInt("exerciseID") != 100) continue;
            JSONArray options = new JSONArray();
            JSONArray items = exercise.getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                options.put(items.getJSONObject(j).getJSONArray("option"));
            }
            return options.toString();
        }
        return null;
    }
}
