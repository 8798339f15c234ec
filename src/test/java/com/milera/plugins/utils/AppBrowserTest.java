/*
 * Opens AppBrowser with a url extra and drives its web view client directly: a host-lookup error
 * after the page starts must show an alert with a fixed message, and the alert's neutral button
 * must finish the activity.
 */
package com.milera.plugins.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebViewClient;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppBrowserTest {

    @Test
    public void opensItsUrlAndALoadErrorWithNoHistoryShowsADialogWhoseButtonClosesIt() {
        String url = "https://localhost/lesson.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppBrowser.class).putExtra("url", url);
        AppBrowser browser = Robolectric.buildActivity(AppBrowser.class, intent).setup().get();
        // The web view is found by the id 100.
        SystemWebView webView = (SystemWebView) browser.findViewById(100);
        assertEquals(url, webView.getUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The page start is reported before the error, the order a real load follows.
        client.onPageStarted(webView, url, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        // Idling runs the UI work the error posted, so the alert exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("加载失败,请重试!", shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.isFinishing());
    }
}
