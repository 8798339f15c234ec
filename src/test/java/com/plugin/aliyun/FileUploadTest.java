/*
 * Runs the FileUpload plugin's ossUpload action through the Cordova JavaScript bridge under
 * Robolectric, against a local OssServer. setUp does the bridge handshake to get the secret that
 * every exec and retrieveJsMessages call must carry, then writes seeded random bytes to the cache
 * directory. ossUpload sends one call and polls the queued messages until a final status arrives.
 * The tests check progress, URL, stored bytes and content type, and three error answers.
 */
package com.plugin.aliyun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;

import com.milera.mmketang.AppBridge;
import com.milera.stubs.OssServer;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {

    private OssServer server;
    private AppBridge app;
    private ExposedJsApi api;
    private int secret;
    private File file;
    /**
     * 100 * 1024 = 102400 bytes. They are filled from Random(7), so each run uploads the same
     * content.
     */
    private final byte[] data = new byte[100 * 1024];

    @Before
    public void setUp() throws Exception {
        server = new OssServer(0, "keyId", "keySecret", "stsToken");
        app = new AppBridge();
        // JS's polling bridge (mode 0): results sent later wait until retrieveJsMessages takes them
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(app.webView).getWebChromeClient().onJsPrompt(app.webView, app.webView.getUrl(), "", "gap_init:0", result);
        // The prompt's answer text is the bridge secret; exec and retrieveJsMessages need it on
        // every call.
        secret = Integer.parseInt(result.getStringResult());
        api = (ExposedJsApi) shadowOf(app.webView).getJavascriptInterface("_cordovaNative");
        new Random(7).nextBytes(data);
        file = new File(app.activity.getCacheDir(), "answer.png");
        Files.write(file.toPath(), data);
    }

    @After
    public void tearDown() {
        // Stops the server after each test, so the next setUp starts with a fresh one.
        server.stop();
    }

    /** Calls ossUpload as JS does; returns all messages JS gets until the call ends. */
    private String ossUpload(String... args) throws Exception {
        // Arguments go in this order: path, keyId, keySecret, stsToken, endpoint, object key,
        // content type. A null reply becomes "" so that the text "null" never joins the messages.
        String messages = Objects.toString(
                api.exec(secret, "FileUpload", "ossUpload", "cb1", new JSONArray(Arrays.asList(args)).toString()), "");
        // After 20 s the loop gives up and returns what it has, so a failing assertion prints the
        // messages that did arrive.
        long end = System.currentTimeMillis() + 20000;
        // Status 1 marks progress; only 0 (done) or -1 (failed) ends the call.
        while (!messages.contains("\"status\":0") && !messages.contains("\"status\":-1")
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            messages += Objects.toString(api.retrieveJsMessages(secret, false), "");
        }
        return messages;
    }

    @Test
    public void uploadsTheFileWithProgressThenAnswersItsUrl() throws Exception {
        String messages = ossUpload(file.getPath(), "keyId", "keySecret", "stsToken", server.endPoint(),
                "cards/answer.png", "image/png");
        assertTrue(messages, messages.contains("{\"status\":1,\"progress\":8}"));
        assertTrue(messages, messages.contains("{\"status\":1,\"progress\":100}"));
        // The URL's slashes appear escaped as \/ because that is how org.json writes them.
        assertTrue(messages, messages.contains("{\"status\":0,\"progress\":100,\"url\":\"http:\\/\\/files.example\\/cards\\/answer.png\""));
        assertArrayEquals(data, server.bytes("cards/answer.png"));
        assertEquals("image/png", server.contentType("cards/answer.png"));
    }

    @Test
    public void answersTheServiceOrClientErrorOrMissingArguments() throws Exception {
        // Only keySecret differs, so the server rejects the signature; the next line checks that
        // nothing was stored.
        String wrongSecret = ossUpload(file.getPath(), "keyId", "otherSecret", "stsToken", server.endPoint(),
                "cards/answer.png", "image/png");
        assertTrue(wrongSecret, wrongSecret.contains("\"status\":-1") && wrongSecret.contains("[StatusCode]: 403, [Code]: SignatureDoesNotMatch"));
        assertEquals(null, server.bytes("cards/answer.png"));

        // Without the content type only six arguments remain, which the plugin answers with its
        // missing-arguments message.
        String noType = ossUpload(file.getPath(), "keyId", "keySecret", "stsToken", server.endPoint(), "cards/answer.png");
        assertTrue(noType, noType.contains("{\"status\":-1,\"msg\":\"参数不全\"}"));

        // The ".gone" suffix names a file that does not exist, so the client exception text
        // reaches msg.
        String noFile = ossUpload(file.getPath() + ".gone", "keyId", "keySecret", "stsToken", server.endPoint(),
                "cards/answer.png", "image/png");
        assertTrue(noFile, noFile.contains("\"msg\":\"com.hw.hanvonpentech.ClientException: File not found"));
    }
}
