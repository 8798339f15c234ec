/*
 * Opens the handwriting board activity on the "showBoard" action and sends its outcome back to
 * JavaScript. The plugin keeps the latest CallbackContext, starts DrawhanvonActivity for a result
 * with fixed minimum sizes, and then initialises the pen SDK. onActivityResult replies to that
 * callback with the saved image path, or with a failure status.
 */
package com.milera.plugins.noteBoard;

import android.app.Activity;
import android.content.Intent;

import com.hw.hanvonpentech.PenSdk;
import com.yuanmu.hanvonpen.activity.DrawhanvonActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteBoardPlugin extends CordovaPlugin {
    public CallbackContext callbackContext;
    /**
     * onActivityResult uses this code to pick the board's result out of results from other
     * activities started by the same Cordova host.
     */
    public static final int NOTE_BOARD_REQUEST_CODE = 195543259;
    private void launchBoard(JSONObject options) {
        Intent intent = new Intent(cordova.getActivity(), DrawhanvonActivity.class);
        int penWidth = 150;
        int penHeight = 100;
        intent.putExtra("MIN_WIDTH", penWidth);
        intent.putExtra("MIN_HEIGHT", penHeight);
        this.cordova.startActivityForResult(this, intent, NOTE_BOARD_REQUEST_CODE);

        PenSdk.init(cordova.getActivity());
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Kept in a field because the reply is sent later from onActivityResult, and each execute
        // call replaces it.
        this.callbackContext = callbackContext;
        if (action.equals("showBoard")) {
            try {
                // A missing or non-object first argument throws here, so the board is not opened
                // and the call gets the "no param" error.
                launchBoard(args.getJSONObject(0));
            } catch (JSONException e) {
                e.printStackTrace();
                this.callbackContext.error("no param");
            }
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == NOTE_BOARD_REQUEST_CODE) {
            JSONObject rst = new JSONObject();
            // A cancelled board, or any other non-OK code, yields {"status":1} without a path;
            // success gives {"path":..., "status":0}.
            if (resultCode == Activity.RESULT_OK) {
                String path = intent.getStringExtra("imgaddress");
                try {
                    rst.put("path", path);
                    rst.put("status", 0);
                } catch (Exception e) {
                }

            } else {
                try {
                    rst.put("status", 1);
                } catch (Exception e) {
                }
            }
            this.callbackContext.success(rst);
        }
    }
}
