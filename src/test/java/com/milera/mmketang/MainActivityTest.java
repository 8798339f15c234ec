/*
 * Boots the app through AppBridge and checks what MainActivity sets up: the web view runs on
 * SharedEngine and opens the launch URL, and EnginePlugin changes the user agent but refuses an
 * action it does not know.
 */
package com.milera.mmketang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milera.plugins.engine.SharedEngine;

import org.apache.cordova.CordovaWebViewImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheSharedEngineAndLoadsTheLaunchUrl() {
        AppBridge app = new AppBridge();
        CordovaWebViewImpl appView = (CordovaWebViewImpl) app.webView.getCordovaWebView();
        assertTrue(appView.getEngine() instanceof SharedEngine);
        assertEquals("https://localhost/index.html", app.webView.getUrl());
    }

    @Test
    public void enginePluginSetsTheUserAgentAndRefusesUnknownActions() throws Exception {
        AppBridge app = new AppBridge();
        // setUserAgent takes the new user agent as the only element of the JSON argument array.
        app.exec("EnginePlugin", "setUserAgent", "cb1", "[\"mmketang-test/1.0\"]");
        assertEquals("mmketang-test/1.0", app.webView.getSettings().getUserAgentString());
        String answer = app.exec("EnginePlugin", "nope", "cb2", "[]");
        // The refusal comes back in exec's immediate reply, named for cb2, so lastJs is not needed
        // here.
        assertTrue(answer, answer.contains("cb2") && answer.contains("Invalid action"));
    }
}
