/*
 * Tests the image steps beneath card recognition on small synthetic Mats and Bitmaps: scale ratios
 * under a comma-decimal locale, preprocessing of a sheet that is almost blank, channel order when
 * loading a large photo, warping of a framed area, grid conversion and trimming of blank margins.
 * setUp loads OpenCV before each test. The one photo written to disk goes to the temporary folder,
 * and the tests share no other state.
 */
package com.hw.hanvonpentech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The image rules under card recognition: loading, preprocessing, line-based correction, grids and
 * margin trimming.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardImageProcessingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        assertTrue(OpenCVLoader.initDebug());
    }

    @Test
    public void scaleRatiosAreReadUnderACommaLocale() {
        // The default locale is global, so it is put back in finally whether or not the assertions
        // pass.
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // Only the size of this photo, 3024 rows by 4032 columns, is used; its pixels are
            // never set.
            Mat photo = new Mat(3024, 4032, CvType.CV_8UC1);
            // A delta of 0 requires exactly 0.29 from both classes under a locale that writes
            // decimals with a comma.
            assertEquals(0.29, new AnswerSheetCorrector(photo, null, 0).computeScaleRatio(900), 0);
            assertEquals(0.29, new AnswerSheetScanner(photo, null, 0).roundRatio(900), 0);
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void aBorderOfOneFaintMarkDoesNotStopPreprocessing() {
        // A 3 x 9 px mark just darker than the paper leaves one black run after blur and binarizing.
        Mat sheet = new Mat(600, 600, CvType.CV_8UC3, new Scalar(255, 255, 255));
        // The mark is grey 240 on white 255, which is barely darker than the paper.
        Imgproc.rectangle(sheet, new Point(300, 60), new Point(302, 68), new Scalar(240, 240, 240), -1);
        assertNotNull(new AnswerSheetScanner(sheet, null, 0).preprocessImage());
    }

    @Test
    public void largePhotosLoadInTheSameChannelOrderAsSmallOnes() {
        // 2600 x 2000 is over the five megapixels that OpenCV reads itself.
        Mat photo = new Mat(2000, 2600, CvType.CV_8UC3, new Scalar(0, 0, 255));
        String path = new File(tmp.getRoot(), "red.png").getPath();
        Imgcodecs.imwrite(path, photo);
        Mat m = BarcodeDecoder.decodeScaledMatFile(path, 1920, 2560);
        // OpenCV stores Scalar(0, 0, 255) as BGR red, so the loaded pixel must come back in the
        // same B, G, R order as a small image does.
        assertArrayEquals(new double[]{0, 0, 255}, m.get(10, 10), 0);
    }

    @Test
    public void detectAndCorrectWarpsTheFramedAreaUpright() {
        // A black frame with a dot inside near its top-left corner.
        Mat card = new Mat(300, 400, CvType.CV_8UC4, new Scalar(255, 255, 255, 255));
        Imgproc.rectangle(card, new Point(50, 40), new Point(350, 260), new Scalar(0, 0, 0, 255), 3);
        Imgproc.rectangle(card, new Point(70, 60), new Point(77, 67), new Scalar(0, 0, 0, 255), -1);
        // The output size equals the frame's inner span, 300 x 220.
        Mat out = CardImageProcessor.detectAndCorrect(card, new Size(300, 220));
        // Mat.get takes row then column; the dot lies 20 to 27 px right of and below the frame's
        // corner, so (23, 23) falls on it and must be black, while the centre and a point near the
        // bottom-right stay white.
        assertEquals(0, out.get(23, 23)[0], 0);
        assertEquals(255, out.get(110, 150)[0], 0);
        assertEquals(255, out.get(197, 277)[0], 0);
    }

    @Test
    public void toGridYXIsIndexedRowThenColumn() {
        Mat m = new Mat(2, 3, CvType.CV_8UC1);
        m.put(0, 0, new byte[]{0, 1, 2, 3, 4, 5});
        // Row 0 holds 0, 1, 2 and row 1 holds 3, 4, 5, so the result is indexed [y][x].
        assertArrayEquals(new int[][]{{0, 1, 2}, {3, 4, 5}}, CardImageProcessor.toGridYX(m));
    }

    @Test
    public void trimmingABlankPageKeepsASmallWhitePage() {
        Bitmap blank = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // An all-white page is expected to come back as a small white bitmap, 23 px wide, not an
        // empty one.
        Bitmap trimmed = BitmapUtils.trimBlankMargins(blank);
        assertEquals(9 + 14, trimmed.getWidth());
        assertEquals(Color.WHITE, trimmed.getPixel(20, 20));
    }
}
