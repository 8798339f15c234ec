/*
 * Hosts the app's web content in a Cordova activity, which builds its web view in super.onCreate
 * before the start page is loaded.
 */
package com.milera.mmketang;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
