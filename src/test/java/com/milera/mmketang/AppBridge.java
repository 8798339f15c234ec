package com.milera.mmketang;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity and talks to its plugins through the Cordova bridge, as the app's JavaScript does. */
public class AppBridge {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final SystemWebView webView;
    private final int secret;

    public AppBridge() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The web view is looked up by id 100; the cast throws if the view with that id is not a
        // SystemWebView.
        webView = (SystemWebView) activity.findViewById(100);
        final String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(r -> { });
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The page's init prompt to the Cordova bridge. Its answer is the number that every exec
        // call below has to pass back.
        chrome.onJsPrompt(webView, webView.getUrl(), "", "gap_init:3", result);
        secret = Integer.parseInt(result.getStringResult());
    }

    /** What JavaScript gets back at once from cordova.exec. */
    public String exec(String service, String action, String callbackId, String argsJson) throws Exception {
        // This is the object the page reaches as _cordovaNative.
        ExposedJsApi api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        return api.exec(secret, service, action, callbackId, argsJson);
    }

    /** The last script the bridge sent to the page, after the main looper ran what it had. */
    public String lastJs() {
        // Plugin results are posted to the main looper. Until it runs, the last script is still an
        // older one.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }
}
