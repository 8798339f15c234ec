/*
 * Opens PhotoViewActivity on the "show" action with path, title and a delete flag, and reports how
 * the viewer closed. Back or cancel sends {"status":"0"} and delete sends {"status":"1"} to the
 * stored callback. After the host activity is recreated, the callback handed back by Cordova
 * replaces the stored one.
 */
package com.milera.plugins.photoview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoViewPlugin extends CordovaPlugin {
    public CallbackContext callbackContext;
    /**
     * Lets onActivityResult ignore results from activities this plugin did not start.
     */
    public static final int PHOTO_VIEW_REQUEST_CODE = 195543262;


    public void showPhoto(String path, String title, boolean showDelete) {
        Intent intent = new Intent(cordova.getActivity(), PhotoViewActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("title", title);
        intent.putExtra("showDelete", showDelete);
        this.cordova.startActivityForResult(this, intent, PHOTO_VIEW_REQUEST_CODE);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        if (action.equals("show")) {
            // Each argument is read in its own try, so a missing later argument does not discard
            // earlier ones; a missing path stays null.
            String path = null;
            String title = null;
            boolean showDelete = false;

            try {
                path = args.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                title = args.getString(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                showDelete = args.getBoolean(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            showPhoto(path, title, showDelete);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PHOTO_VIEW_REQUEST_CODE) {
            // Any code other than RESULT_CANCELED and RESULT_DELETE sends no reply. The status is
            // sent as a string, not a number.
            if (resultCode == Activity.RESULT_CANCELED) {
                JSONObject response = new JSONObject();
                try {
                    response.put("status", "0");
                } catch (JSONException e) {

                }
                this.callbackContext.success(response);
            } else if (resultCode == PhotoViewActivity.RESULT_DELETE) {
                JSONObject response = new JSONObject();
                try {
                    response.put("status", "1");
                } catch (JSONException e) {

                }

                this.callbackContext.success(response);
            }


        }
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        super.onRestoreStateForActivityResult(state, callbackContext);
    }
}
