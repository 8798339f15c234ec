/*
 * Cordova plugin that opens the app's drawing-board activity on an image path with a title, then
 * returns the edit result to JS. execute stores the callback and starts the activity through an
 * intent with a custom action, limited to this app's package and carrying a GraffitiParams extra.
 * onActivityResult reads the output path, the input path and the modified flag from the result
 * extras. It always answers through success: status 0 means OK and status 1 means anything else.
 */
package com.milera.plugins.drawingBoard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.hzw.graffiti.GraffitiParams;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawingBoardPlugin extends CordovaPlugin{

    /**
     * The callback of the latest execute call; a new call replaces any pending one.
     */
    public CallbackContext callbackContext;

    //intent相关定义
    public static final int REQUEST_CODE_DRAWING_BOARD = 195543261;
    public static final String ACTION_DRAWING_BOARD = "com.milera.drawingBoard";
    /**
     * Extra keys that the drawing-board activity is read back with in its result intent.
     */
    public static final String KEY_IMAGE_PATH = "key_image_path";
    public static final String KEY_IS_MODIFIED = "is_Modified";
    public static final String KEY_INPUT_PATH = "input_path";

    @Override
    public boolean execute(String action, JSONArray params, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        if (action.equals("showDrawingBoard")) {
            try {
                startDrawingBoard(params.getJSONObject(0));
            } catch (JSONException e) {
                e.printStackTrace();
                // A missing first parameter, or one that is not an object, is reported as "no
                // param".
                this.callbackContext.error("no param");
            }
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_DRAWING_BOARD) {
            JSONObject resultJSON = new JSONObject();
            // A cancel is still sent through success, as {"status":1}, so JS has to check status
            // rather than rely on the error callback.
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                String imageSrc = (String) extras.get(KEY_IMAGE_PATH);
                String srcPath = (String) extras.get(KEY_INPUT_PATH);
                // getBoolean yields false when the flag is absent.
                boolean isEdit = extras.getBoolean(KEY_IS_MODIFIED);
                try {
                    resultJSON.put("path",imageSrc);
                    resultJSON.put("srcPath",srcPath);
                    resultJSON.put("isEdit",isEdit);
                    resultJSON.put("status",0);
                }catch (Exception e){

                }
            }else{
                try {
                    resultJSON.put("status",1);
                }catch (Exception e){

                }
            }
            this.callbackContext.success(resultJSON);
        }

    }

    private void startDrawingBoard(JSONObject baseInfo) {
        // If "path" is missing, the exception skips title, leaving path null and title "画板". If
        // only "title" is missing, path is kept and title defaults.
        String path = null;
        String title;
        try {
            path = baseInfo.getString("path");
            title = baseInfo.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
            title = "画板";
        }
        Intent intent = new Intent(ACTION_DRAWING_BOARD);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits the intent to activities in this app's own package.
        intent.setPackage(cordova.getActivity().getApplicationContext().getPackageName());
        GraffitiParams graffitiParams = new GraffitiParams();
        graffitiParams.mImagePath = path;//图片路径
        graffitiParams.mTitle = title;//画板标题
        intent.putExtra("key_graffiti_params", graffitiParams);
        this.cordova.startActivityForResult(this, intent, REQUEST_CODE_DRAWING_BOARD);
    }
}
