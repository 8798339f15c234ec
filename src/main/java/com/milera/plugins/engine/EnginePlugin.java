/*
 * Handles the "setUserAgent" action from the JavaScript side by reading a user agent string and
 * applying it to the hosting web view on the UI thread. execute keeps the callback context and
 * dispatches, and the queued runnable picks the Crosswalk or the stock system view by its runtime
 * class name. Any other action returns false.
 */
package com.milera.plugins.engine;

import android.view.View;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.engine.SystemWebView;
import org.crosswalk.engine.XWalkCordovaView;
import org.json.JSONArray;
import org.json.JSONException;

public class EnginePlugin extends CordovaPlugin {

    public CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args,
            final CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        boolean result = false;
        if (action.equals("setUserAgent")) {
            setUserAgentString(args);
            // True is returned once the work is queued, before the user agent is actually applied.
            result = true;
        }
        return result;
    }

    public void setUserAgentString(JSONArray args) {
        try {
            // A missing first argument throws JSONException, which is caught below, so no UI work
            // is queued.
            final String userAgent = args.getString(0);
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Apply the user agent to whichever web view engine is active
                    View view = webView.getView();
                    // Exact class names are compared, so a subclass of either view matches neither
                    // branch and the user agent is left unchanged.
                    if (view.getClass().getName()
                            .equals(XWalkCordovaView.class.getName())) {
                        XWalkCordovaView xWalkCordovaView = (XWalkCordovaView) view;
                        xWalkCordovaView.setUserAgentString(userAgent);
                    } else if (view.getClass().getName()
                            .equals(SystemWebView.class.getName())) {
                        SystemWebView systemWebView = (SystemWebView) view;
                        systemWebView.getSettings().setUserAgentString(userAgent);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
