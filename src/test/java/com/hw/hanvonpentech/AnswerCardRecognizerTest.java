package com.hw.hanvonpentech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milera.iasnative.entity.Result;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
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
        assertTrue(OpenCVLoader.initDebug());
        server = SyntheticCard.startCourseServer();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Result recognize(SyntheticCard card) {
        return recognize(card.save(new File(tmp.getRoot(), System.nanoTime() + ".png")));
    }

    private Result recognize(File photo) {
        return new AnswerCardRecognizer(new BarcodeDecoder(), null, "key", host, 1, new ActivityHolder(null))
                .recognizeFromPath(photo.getAbsolutePath());
    }

    @Test
    public void readsPhotosTakenUpsideDownOrSideways() throws Exception {
        for (int turn : new int[]{Core.ROTATE_180, Core.ROTATE_90_CLOCKWISE}) {
            Result result = recognize(new SyntheticCard("SC0001").rotate(turn));
            assertEquals(result.msg, 0, result.status);
            assertEquals("4072", result.resultJson.getString("studentID"));
            assertEquals(SyntheticCard.OPTIONS, SyntheticCard.options(result.resultJson));
        }
    }

    @Test
    public void aCardMuchSofterThanTheRunningMeanIsBlurry() throws Exception {
        SyntheticCard soft = new SyntheticCard("SC0001").blur(1.5);
        File softPhoto = soft.save(new File(tmp.getRoot(), "soft.png"));
        assertEquals(0, recognize(softPhoto).status);
        assertEquals(0, recognize(new SyntheticCard("SC0001")).status);
        assertEquals(7, recognize(softPhoto).status);
    }
}
