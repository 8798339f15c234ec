/*
 * Checks answer-card recognition on rendered SyntheticCard photos, with a course server started on
 * a free local port for each test. setUp loads OpenCV and calls startCourseServer, which also
 * resets the recognizer's static card cache, running blur mean, sample count and last exam id, so
 * each test begins from the same state; tearDown stops the server. The recognize helpers save a
 * card as a PNG in the temporary folder and run a fresh AnswerCardRecognizer on its path. Other
 * tests call SheetRecognizer, ChoiceRecognizer and DigitExtractor directly on a grid in card
 * pixels cut from the same drawing.
 */
package com.hw.hanvonpentech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milera.iasnative.AppConfig;
import com.milera.iasnative.entity.CardCode;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.Mark;
import com.milera.iasnative.entity.Result;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules card recognition rests on, with photos of SyntheticCard and the course server
 * stand-in on 127.0.0.1 (the job itself, a second card and the failure statuses in IasPluginTest).
 */
@RunWith(RobolectricTestRunner.class)
public class AnswerCardRecognizerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String host;

    @Before
    public void setUp() throws Exception {
        // Every Mat below needs the native library, so a failed load stops the test here rather
        // than at the first Mat.
        assertTrue(OpenCVLoader.initDebug());
        // Port 0 lets the system pick a free port; startCourseServer also points
        // AppConfig.serverUrl at that port.
        server = SyntheticCard.startCourseServer();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Result recognize(SyntheticCard card) {
        // nanoTime keeps each photo in its own file; the blur test instead reuses one file on
        // purpose.
        return recognize(card.save(new File(tmp.getRoot(), System.nanoTime() + ".png")));
    }

    private Result recognize(File photo) {
        // A new recognizer is built for each call, so anything that carries over from one photo to
        // the next must live in AnswerCardRecognizer's static fields, which the blur test depends
        // on.
        return new AnswerCardRecognizer(new BarcodeDecoder(), null, "key", host, 1, new ActivityHolder(null))
                .recognizeFromPath(photo.getAbsolutePath());
    }

    @Test
    public void readsPhotosTakenUpsideDownOrSideways() throws Exception {
        // A 90 degree turn also swaps the photo's 1400 x 2000 size to 2000 x 1400, so both a
        // flipped and a sideways photo are covered.
        for (int turn : new int[]{Core.ROTATE_180, Core.ROTATE_90_CLOCKWISE}) {
            Result result = recognize(new SyntheticCard("SC0001").rotate(turn));
            // result.msg is shown as the failure message when the status is not 0.
            assertEquals(result.msg, 0, result.status);
            assertEquals("4072", result.resultJson.getString("studentID"));
            // Item n reads 10(n-1) plus its mark plus 1, e.g. item 2 with mark 1 gives 12 and item
            // 10 with mark 2 gives 93.
            assertEquals(SyntheticCard.OPTIONS, SyntheticCard.options(result.resultJson));
        }
    }

    @Test
    public void aCardMuchSofterThanTheRunningMeanIsBlurry() throws Exception {
        // Gaussian blur with sigma 1.5 px over the whole photo.
        SyntheticCard soft = new SyntheticCard("SC0001").blur(1.5);
        File softPhoto = soft.save(new File(tmp.getRoot(), "soft.png"));
        // The same soft photo passes here but gets status 7 after a sharp card has been read, so
        // the verdict depends on the static running mean and not on the photo alone; the three
        // calls must stay in this order.
        assertEquals(0, recognize(softPhoto).status);
        assertEquals(0, recognize(new SyntheticCard("SC0001")).status);
        assertEquals(7, recognize(softPhoto).status);
    }

    /** The card of SyntheticCard in card px, as the recognizer sees it after straightening. */
    private static Mat cardGrid() throws Exception {
        // The card sits at 1.5x with a 100 px margin, so the Rect (100, 100, 1200, 1800) is
        // exactly the 800 x 1200 card, and the resize brings it back to card pixels (Size takes
        // width first).
        Mat grid = new Mat();
        Imgproc.resize(new Mat(new SyntheticCard("SC0001").img, new Rect(100, 100, 1200, 1800)), grid,
                new Size(800, 1200));
        return grid;
    }

    @Test
    public void theChosenOptionTopicIsCroppedAndScoredWithoutLogging() throws Exception {
        Mat grid = cardGrid();
        // The layout's coordinates match what SyntheticCard draws: the option at (440, 794) is a
        // solid block and the one at (490, 794) only an outline, the two rects are the outlined
        // answer areas, and the mark rect covers the two score cells at (560, 960).
        CardCode card = new CardCode(new JSONObject().put("cardCode", "{\"card\":{},\"topic\":[{\"type\":3,"
                + "\"optionWidth\":20,\"optionHeight\":12,\"optionRects\":[{\"x\":440,\"y\":794,\"width\":20,"
                + "\"height\":12},{\"x\":490,\"y\":794,\"width\":20,\"height\":12}],\"rects\":[{\"x\":450,"
                + "\"y\":850,\"width\":300,\"height\":80},{\"x\":60,\"y\":800,\"width\":300,\"height\":100}],"
                + "\"mark\":{\"rect\":{\"x\":560,\"y\":960,\"width\":110,\"height\":44},\"total\":2,"
                + "\"width\":45,\"height\":36},\"exercise\":[{\"id\":301,\"num\":\"3\",\"item\":[{\"id\":3011,"
                + "\"type\":3,\"num\":\"1\",\"subjectives\":[777,778],\"subjectivesInfo\":[{\"order\":1,"
                + "\"total\":5},{\"order\":2,\"total\":6}]}]},{\"id\":302,\"num\":\"4\",\"item\":[]}]}]}"));
        // A single-thread executor is passed in; it is shut down in the finally block even when
        // recognition throws.
        SheetRecognizer recognizer = new SheetRecognizer(new BarcodeDecoder(), null, Executors.newSingleThreadExecutor());
        recognizer.setImageDir(tmp.getRoot() + File.separator, "crops");
        // Logging stays off only for this call and is switched back on in finally, because
        // AppConfig.enableLog is static and would otherwise stay off for later tests.
        AppConfig.enableLog = false;
        List<Exam.ExerciseAnswer> answers;
        try {
            answers = recognizer.recognizeOptionTopic(grid, card.optionTopics.get(0));
        } finally {
            AppConfig.enableLog = true;
            recognizer.executor.shutdown();
        }
        // The first exercise's first item has two subjective answers; the second must take order 2
        // and total 6 from subjectivesInfo.
        Exam.SubjectiveAnswer second = (Exam.SubjectiveAnswer) answers.get(0).items.get(0).answers.get(1);
        assertEquals(2, second.order);
        assertEquals(6, second.total);
        // The topic lists two exercises, but the second has an empty item list, and only one entry
        // is expected.
        assertEquals(1, recognizer.itemNumbers.size());
    }

    @Test
    public void optionsAreLocatedEvenWhenNoRefinementSucceeds() {
        // An all-white grid of 120 rows by 200 columns, indexed [y][x].
        int[][] blank = new int[120][200];
        for (int[] row : blank) Arrays.fill(row, 255);
        List<Point> base = new ArrayList<>();
        // Four base points 32 px apart at y 60: x = 30, 62, 94 and 126.
        for (int i = 0; i < 4; i++) base.add(new Point(30 + 32 * i, 60));
        // With 20 x 12 options and four of them on a blank grid, the call returns an empty list
        // rather than throwing.
        assertTrue(new ChoiceRecognizer().locateOptionsFromBase(blank, null, 20, 12, 4, base).isEmpty());
    }

    @Test
    public void scoreCellsAreJudgedBySlotAndPlacedWithTheGapBeforeTheLast() throws Exception {
        // a blot instead of the 1 in the first of two cells
        Mat grid = cardGrid();
        // Whites out the inside of the first score cell, which covers the drawn 1, and then paints
        // a solid 12 x 12 square in its place.
        Imgproc.rectangle(grid, new Point(567, 966), new Point(608, 998), new Scalar(255, 255, 255), -1);
        Imgproc.rectangle(grid, new Point(580, 975), new Point(591, 986), new Scalar(0, 0, 0), -1);
        // Slot 0 of two cells must come back null for a blot that is not a digit.
        assertNull(DigitExtractor.extractDigits(grid, mark(560, 2), new BarcodeDecoder(), 1).get(0));

        // three cells with only the middle box found, and a 7 in the last cell
        Mat cells = new Mat(1200, 800, CvType.CV_8UC3, new Scalar(255, 255, 255));
        // Only the middle box of three is drawn: the mark starts at x 550 with 45 px cells, and
        // this box spans x 600 to 644.
        Imgproc.rectangle(cells, new Point(600, 964), new Point(644, 999), new Scalar(0, 0, 0), 2);
        // A 7 made of a top bar (x 672-692) and a right stroke down to y 994, inside the last
        // cell's place, which has no box drawn around it.
        Imgproc.rectangle(cells, new Point(672, 970), new Point(692, 972), new Scalar(0, 0, 0), -1);
        Imgproc.rectangle(cells, new Point(689, 970), new Point(692, 994), new Scalar(0, 0, 0), -1);
        // Slot 2 must still be found, so the last cell is placed from the middle box and the gap,
        // not from a box of its own.
        assertNotNull(DigitExtractor.extractDigits(cells, mark(550, 3), new BarcodeDecoder(), 1).get(2));
    }

    private static Mark mark(int x, int total) {
        Mark mark = new Mark();
        // y 960 and height 44 match the layout's mark rect; 110 px wide fits two 45 px cells and
        // 170 px fits three.
        mark.rect = new Rect(x, 960, total == 2 ? 110 : 170, 44);
        mark.total = total;
        mark.width = 45;
        mark.height = 36;
        return mark;
    }
}
