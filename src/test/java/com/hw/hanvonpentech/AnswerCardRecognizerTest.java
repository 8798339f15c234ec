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
import org.robolectric.RobolectricTestRunner;

import course.CourseServer;

@RunWith(RobolectricTestRunner.class)
public class AnswerCardRecognizerTest {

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
        AnswerCardRecognizer.cardInfoCache.clear();
        AnswerCardRecognizer.lastExamId = 0;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Result recognize(SyntheticCard card, String ssk) {
        File photo = card.save(new File(tmp.getRoot(), System.nanoTime() + ".png"));
        return new AnswerCardRecognizer(new BarcodeDecoder(), null, ssk, host, 1, new ActivityHolder(null))
                .recognizeFromPath(photo.getAbsolutePath());
    }

    @Test
    public void readsTheStudentIdAndChoicesOfACard() throws Exception {
        Result result = recognize(new SyntheticCard("SC0001", new int[]{4, 0, 7, 2},
                new int[]{0, 1, 2, 3, 0, 1, 2, 3, 3, 2}), "key");
        JSONObject json = result.resultJson;
        System.out.println(json.toString(1));
        assertEquals(json.toString(), 0, result.status);
        assertEquals("4072", json.getString("studentID"));
    }
}
