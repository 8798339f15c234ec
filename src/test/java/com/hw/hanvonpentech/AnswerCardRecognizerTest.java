package com.hw.hanvonpentech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milera.iasnative.AppConfig;
import com.milera.iasnative.entity.Result;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.json.JSONArray;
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
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;

import course.CourseServer;

/**
 * The rules card recognition rests on, with photos of SyntheticCard and the course server
 * stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AnswerCardRecognizerTest {

    static final int[] ID = {4, 0, 7, 2};
    static final int[] MARKS = {0, 1, 2, 3, 0, 1, 2, 3, 3, 2};
    /** Option ids of MARKS: item n has ids 10(n-1)+1 .. 10(n-1)+4. */
    static final String OPTIONS = "[[1],[12],[23],[34],[41],[52],[63],[74],[84],[93]]";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String host;

    @Before
    public void setUp() throws Exception {
        assertTrue(OpenCVLoader.initDebug());
        server = CourseServer.start(0, new File("stubs/course/layouts"));
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        AppConfig.serverUrl = host + "/server.php";
        // the recognizer keeps these between cards; each test starts as the app does
        AnswerCardRecognizer.cardInfoCache.clear();
        AnswerCardRecognizer.meanBlurry = AppConfig.timeout + 10;
        AnswerCardRecognizer.blurrySampleCount = 1;
        AnswerCardRecognizer.lastExamId = 0;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Result recognize(SyntheticCard card, String ssk, int from) {
        File photo = card.save(new File(tmp.getRoot(), System.nanoTime() + ".png"));
        return recognize(photo, ssk, from);
    }

    private Result recognize(File photo, String ssk, int from) {
        return new AnswerCardRecognizer(new BarcodeDecoder(), null, ssk, host, from, new ActivityHolder(null))
                .recognizeFromPath(photo.getAbsolutePath());
    }

    /** The options read for items 1-10. */
    static String options(JSONObject result) throws Exception {
        JSONArray exercises = result.getJSONObject("exam").getJSONArray("exercises");
        for (int i = 0; i < exercises.length(); i++) {
            JSONObject exercise = exercises.getJSONObject(i);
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

    @Test
    public void aSecondCardGivesItsOwnStudentIdAndMarks() throws Exception {
        Result first = recognize(new SyntheticCard("SC0001", ID, MARKS), "key", 1);
        assertEquals(first.msg, 0, first.status);
        Result second = recognize(new SyntheticCard("SC0001", new int[]{9, 1, 3, 8},
                new int[]{3, 3, 0, 1, 2, 0, 0, 1, 2, 3}), "key", 1);
        assertEquals(second.msg, 0, second.status);

        assertEquals("4072", first.resultJson.getString("studentID"));
        assertEquals(OPTIONS, options(first.resultJson));
        assertEquals("9138", second.resultJson.getString("studentID"));
        assertEquals("[[4],[14],[21],[32],[43],[51],[61],[72],[83],[94]]", options(second.resultJson));
    }

    @Test
    public void readsPhotosTakenUpsideDownOrSideways() throws Exception {
        for (int turn : new int[]{Core.ROTATE_180, Core.ROTATE_90_CLOCKWISE}) {
            Result result = recognize(new SyntheticCard("SC0001", ID, MARKS).rotate(turn), "key", 1);
            assertEquals(result.msg, 0, result.status);
            assertEquals("4072", result.resultJson.getString("studentID"));
            assertEquals(OPTIONS, options(result.resultJson));
        }
    }

    @Test
    public void aCardMuchSofterThanTheRunningMeanIsBlurry() throws Exception {
        SyntheticCard soft = new SyntheticCard("SC0001", ID, MARKS).blur(1.5);
        File softPhoto = soft.save(new File(tmp.getRoot(), "soft.png"));
        assertEquals(0, recognize(softPhoto, "key", 1).status);
        assertEquals(0, recognize(new SyntheticCard("SC0001", ID, MARKS), "key", 1).status);
        assertEquals(7, recognize(softPhoto, "key", 1).status);
    }

    @Test
    public void failsWithTheStatusOfWhatIsWrong() throws Exception {
        assertEquals(1, recognize(new SyntheticCard("SC0001", ID, MARKS), "", 1).status);

        File blank = new File(tmp.getRoot(), "blank.png");
        Imgcodecs.imwrite(blank.getAbsolutePath(), new Mat(2000, 1400, CvType.CV_8UC3, new Scalar(255, 255, 255)));
        assertEquals(3, recognize(blank, "key", 1).status);

        Result unknown = recognize(new SyntheticCard("SC9999", ID, MARKS), "key", 1);
        assertEquals(6, unknown.status);
        assertEquals(6, unknown.resultJson.getInt("status"));

        // an old-style QR [cardnum, belong] of a school card, read by the classroom app
        assertEquals(12, recognize(new SyntheticCard("[8000,2]", ID, MARKS), "key", 1).status);
    }
}
