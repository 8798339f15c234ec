/*
 * Drives IasPlugin through AppBridge the way the app's JavaScript does and reads each answer from
 * the last JavaScript the bridge emits. Each test gets a new AppBridge and a course server on a
 * free local port; startCourseServer also resets the recognizer's static state. The recognize
 * helper sends the call, sends any extra actions while it runs, then polls until the matching
 * cordova.callbackFromNative line appears and splits it into the success flag and the JSON answer.
 * The last test feeds the imgprocess helpers plain images and checks their geometry.
 */
package com.milera.iasnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.hw.hanvonpentech.SyntheticCard;
import com.milera.iasnative.imgprocess.ImgProcess;
import com.milera.mmketang.AppBridge;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

/**
 * IasPlugin recognize through MainActivity and the Cordova bridge, as the app's JavaScript calls
 * it, with the course server stand-in on 127.0.0.1; and the imgprocess helpers on plain images.
 */
@RunWith(RobolectricTestRunner.class)
public class IasPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String host;
    private AppBridge app;
    private int calls;

    @Before
    public void setUp() throws Exception {
        app = new AppBridge();
        assertTrue(OpenCVLoader.initDebug()); // for drawing the photos; IasPlugin loads it too
        server = SyntheticCard.startCourseServer();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Calls recognize as JS does, then each of thenCalls while it runs; returns [true for the
     * success callback, the answer].
     */
    private Object[] recognize(File photo, String ssk, String... thenCalls) throws Exception {
        // Each call gets a new id ("IasPlugin1", "IasPlugin2", ...), so a callback left over from
        // an earlier call in the same test cannot match.
        String callbackId = "IasPlugin" + ++calls;
        // The arguments are the photo path, the session key, the server's base URL and 1, as a
        // JSON array.
        app.exec("IasPlugin", "recognize", callbackId,
                new JSONArray(Arrays.asList(photo.getAbsolutePath(), ssk, host, 1)).toString());
        // Extra actions use "later" ids, so their callbacks never match the prefix being waited
        // for.
        for (String action : thenCalls) app.exec("IasPlugin", action, "later" + calls, "[]");
        String prefix = "cordova.callbackFromNative('" + callbackId + "',";
        // Polls every 50 ms for up to 60 s, because recognize answers from another thread.
        long end = System.currentTimeMillis() + 60000;
        String js = app.lastJs();
        while ((js == null || !js.startsWith(prefix)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            js = app.lastJs();
        }
        // The JavaScript text is the failure message, which is null if nothing arrived in time.
        assertTrue(js, js != null && js.startsWith(prefix));
        // After the prefix comes the success flag (true or false), then the answer object between
        // the first '[' and the last ']'.
        String args = js.substring(prefix.length());
        return new Object[]{args.startsWith("true"),
                new JSONObject(args.substring(args.indexOf('[') + 1, args.lastIndexOf(']')))};
    }

    private File photo(SyntheticCard card) {
        return card.save(new File(tmp.getRoot(), System.nanoTime() + ".png"));
    }

    @Test
    public void readsACardPhoto() throws Exception {
        Object[] answer = recognize(photo(new SyntheticCard("SC0001")), "key");
        JSONObject card = (JSONObject) answer[1];
        assertEquals(card.toString(), true, answer[0]);
        assertEquals(0, card.getInt("status"));
        assertEquals("4072", card.getString("studentID"));
        assertEquals(SyntheticCard.OPTIONS, SyntheticCard.options(card));
        assertEquals("SC0001", card.getJSONObject("cardInfo").getString("cardnum"));
        assertEquals(false, card.getBoolean("lack"));

        // the card and the crops of both answer areas are written, and saveCount counts them
        JSONArray files = new JSONArray().put(card.getString("cardPath"));
        JSONArray exercises = card.getJSONObject("exam").getJSONArray("exercises");
        for (int i = 0; i < exercises.length(); i++) {
            JSONArray items = exercises.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                JSONArray answers = items.getJSONObject(j).getJSONArray("answers");
                for (int k = 0; k < answers.length(); k++) files.put(answers.getJSONObject(k).getString("answer"));
            }
        }
        // Three files: the card itself plus the crops of the two answer areas.
        assertEquals(3, files.length());
        for (int i = 0; i < files.length(); i++) {
            File file = new File(files.getString(i).replace("file://", ""));
            assertTrue(file + "", file.length() > 0);
        }
        assertEquals(files.length(), card.getInt("saveCount"));

        // item 2001's two score cells go to the digit service; each answer comes back in its place
        JSONArray digits = card.getJSONArray("imageList");
        assertEquals(2, digits.length());
        assertEquals(2, digits.getJSONObject(1).getInt("position"));
        assertEquals("[" + digits.getJSONObject(0).getInt("num") + "," + digits.getJSONObject(1).getInt("num") + "]",
                exercises.getJSONObject(0).getJSONArray("items").getJSONObject(0).getJSONArray("numList").toString());
    }

    @Test
    public void aSecondCardGivesItsOwnStudentIdAndMarks() throws Exception {
        // The first card's result is ignored; it only fills the static cache and the last exam id
        // before the second card is read.
        recognize(photo(new SyntheticCard("SC0001")), "key");
        // Item n still reads 10(n-1) plus its mark plus 1, e.g. item 1 with mark 3 gives 4 and
        // item 6 with mark 0 gives 51.
        Object[] answer = recognize(photo(new SyntheticCard("SC0001", new int[]{9, 1, 3, 8},
                new int[]{3, 3, 0, 1, 2, 0, 0, 1, 2, 3})), "key");
        JSONObject card = (JSONObject) answer[1];
        assertEquals(card.toString(), true, answer[0]);
        assertEquals("9138", card.getString("studentID"));
        assertEquals("[[4],[14],[21],[32],[43],[51],[61],[72],[83],[94]]", SyntheticCard.options(card));
    }

    @Test
    public void aCallWhileRecognizingLeavesTheAnswerToTheRecognizeCall() throws Exception {
        // hideProgressDialog arrives while recognition is running; the recognize callback must
        // still report success with the card's data.
        Object[] answer = recognize(photo(new SyntheticCard("SC0001")), "key", "hideProgressDialog");
        assertEquals(true, answer[0]);
        assertEquals("4072", ((JSONObject) answer[1]).getString("studentID"));
    }

    @Test
    public void imageHelpersTakeColourInputUnevenQuadsAndLandscapeAndLinedPages() throws Exception {
        // Otsu runs on the grey conversion of a colour mat
        Mat binary = new Mat();
        // A three-channel input must give a single-channel binary result.
        ImgProcess.threshold(new Mat(10, 10, CvType.CV_8UC3, new Scalar(200, 100, 50)), binary, 0);
        assertEquals(1, binary.channels());

        // of two quads whose areas differ by more than 5%, the larger one
        Mat quads = Mat.zeros(1000, 1000, CvType.CV_8UC1);
        // Areas of 480 x 500 = 240000 and 450 x 460 = 207000 differ by about 14%, so the left quad
        // is chosen and its bottom-left corner (10, 509) is expected.
        Imgproc.rectangle(quads, new Point(10, 10), new Point(489, 509), new Scalar(255), -1);
        Imgproc.rectangle(quads, new Point(520, 10), new Point(969, 469), new Scalar(255), -1);
        assertTrue(ImgProcess.findFourCorners(quads).contains(new Point(10, 509)));

        // a point inside no contour
        assertTrue(ImgProcess.findAllInsideContour(new Point(50, 50), Arrays.asList(new MatOfPoint2f(
                new Point(0, 0), new Point(10, 0), new Point(10, 10), new Point(0, 10)))).isEmpty());

        // three corners above the centre: the two highest are the top ones
        assertEquals(Arrays.asList(new Point(0, 0), new Point(100, 4), new Point(90, 100), new Point(10, 8)),
                ImgProcess.sortFourCorners(Arrays.asList(new Point(0, 0), new Point(100, 4), new Point(10, 8), new Point(90, 100))));

        // a landscape document comes out turned upright, its long edge as the height
        Mat page = new Mat(700, 1000, CvType.CV_8UC4, new Scalar(255, 255, 255, 255));
        Imgproc.rectangle(page, new Point(100, 100), new Point(900, 600), new Scalar(0, 0, 0, 255), -1);
        Bitmap bitmap = Bitmap.createBitmap(1000, 700, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(page, bitmap);
        Bitmap upright = ImgProcess.correctionBySquare2(bitmap, null);
        assertTrue(upright.getWidth() + "x" + upright.getHeight(), upright.getHeight() > upright.getWidth());

        // a page found by its edge lines keeps a mark near its bottom-left corner there
        page = new Mat(1200, 1000, CvType.CV_8UC4, new Scalar(0, 0, 0, 255));
        Imgproc.rectangle(page, new Point(200, 200), new Point(800, 1000), new Scalar(255, 255, 255, 255), -1);
        Imgproc.rectangle(page, new Point(220, 950), new Point(250, 980), new Scalar(0, 0, 0, 255), -1);
        bitmap = Bitmap.createBitmap(1000, 1200, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(page, bitmap);
        // The output is 600 x 800, the page's own size, so the square should land at x 20-50 and y
        // 750-780, and getPixel(48, 751), taken as x then y, falls on it.
        Bitmap corrected = ImgProcess.correctionByLines(bitmap, new Size(600, 800));
        assertEquals(Color.BLACK, corrected.getPixel(48, 751));
    }

    @Test
    public void answersTheErrorCallbackWithTheFailureStatus() throws Exception {
        File blank = new File(tmp.getRoot(), "blank.png");
        Imgcodecs.imwrite(blank.getAbsolutePath(), new Mat(2000, 1400, CvType.CV_8UC3, new Scalar(255, 255, 255)));
        // A photo with no card goes to the error callback with status 3.
        Object[] noCard = recognize(blank, "key");
        assertEquals(false, noCard[0]);
        assertEquals(3, ((JSONObject) noCard[1]).getInt("status"));

        // An empty session key gives status 1.
        Object[] noSession = recognize(photo(new SyntheticCard("SC0001")), "");
        assertEquals(false, noSession[0]);
        assertEquals(1, ((JSONObject) noSession[1]).getInt("status"));

        // SC9999 is not among the server's layouts, so the result is status 6.
        Object[] unknownCard = recognize(photo(new SyntheticCard("SC9999")), "key");
        assertEquals(false, unknownCard[0]);
        assertEquals(6, ((JSONObject) unknownCard[1]).getInt("status"));

        // an old-style QR [cardnum, belong] of a school card, read by the classroom app
        Object[] schoolCard = recognize(photo(new SyntheticCard("[8000,2]")), "key");
        assertEquals(12, ((JSONObject) schoolCard[1]).getInt("status"));
    }
}
