/*
 * Shows the web page passed as the "url" extra of the starting intent in a Cordova activity, with
 * the splash screen settings turned off. When a page fails to load and the web view has history,
 * the user gets a toast. Otherwise a dialog appears whose only button closes the activity, since
 * there is no earlier page to return to.
 */
package com.milera.plugins.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.cordova.CordovaActivity;

public class AppBrowser extends CordovaActivity {

    /**
     * Shows the dialog from the builder. On API 17 and later it also sets the message view to
     * follow the locale's text direction.
     */
    @SuppressLint("NewApi")
    private void showDialog(AlertDialog.Builder builder) {
        int osVersion = Build.VERSION.SDK_INT;
        AlertDialog dialog = builder.create();
        dialog = builder.show();
        if (osVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            TextView textView = dialog.findViewById(android.R.id.message);
            textView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        }
    }

    /**
     * Uses the light device-default theme on API 11 and later, and a plain builder before that.
     */
    @SuppressLint("NewApi")
    private AlertDialog.Builder createDialogBuilder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else {
            return new AlertDialog.Builder(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // Clears the splash screen preferences before loadUrl starts the page.
        preferences.set("SplashScreen", null);
        preferences.set("SplashScreenDelay", -1);
        loadUrl(url);
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        if (appView.canGoBack()) {
            Toast.makeText(this, "加载失败,请重试!", Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder alertDialog = createDialogBuilder();
            alertDialog.setMessage("加载失败,请重试!");
            alertDialog.setTitle("提示");
            alertDialog.setCancelable(true);
            alertDialog.setNeutralButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            showDialog(alertDialog);
        }
    }
}
