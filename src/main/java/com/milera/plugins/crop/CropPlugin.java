/*
 * Cordova plugin that takes an image from the gallery, the camera or a given file path, crops it
 * with the soundcloud Crop library, and returns the cropped file's URI to JavaScript. execute
 * stores the callback and the requested size, then starts a pick, camera or crop activity.
 * onActivityResult chains a picked or captured image into startCrop and reports the crop outcome.
 * The callback, the camera URI and the size are fields shared across these calls. They are saved
 * and restored with the activity so a pending result can still be handled after recreation.
 */
package com.milera.plugins.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CropPlugin extends CordovaPlugin {

    //来自相册
    private final static int SOURCE_GALLERY = 0;
    //来自相机
    private final static int SOURCE_CAMERA = 1;
    /**
     * A value of 0 from JS picks from the gallery; any other value launches the camera.
     */
    private int sourceType = SOURCE_CAMERA;

    /**
     * Holds the callback of the latest execute call. Every later result reports to it, so a new
     * call replaces any earlier pending one.
     */
    public CallbackContext callbackContext;
    private static final int REQUEST_CODE_CAMERA = 101;//拍照返回的值

    private Uri imageUri;//原图大
    private int width,height;

    private void startCrop(Uri sourceUri) {
        // Every crop writes to the same cropped.jpg in the cache directory, replacing the previous
        // output.
        Uri destinationUri = Uri.fromFile(new File(cordova.getActivity().getCacheDir(), "cropped.jpg"));
        Intent cropIntent;
        // For example, 200x200 gives a fixed 1:1 aspect and a 200x200 maximum. 300x200 gives only
        // the 300x200 maximum with a free aspect. 0x0 or any negative value gives a square crop
        // with no size cap.
        if(width>0&&height>0){
            if(width == height){
                cropIntent = com.soundcloud.android.crop.Crop
                        .of(sourceUri, destinationUri)
                        .withAspect(width,height).withMaxSize(width,height).getIntent(cordova.getActivity());
            }else{
                cropIntent = com.soundcloud.android.crop.Crop
                        .of(sourceUri, destinationUri).withMaxSize(width,height).getIntent(cordova.getActivity());
            }
        }else{
            cropIntent = com.soundcloud.android.crop.Crop
                    .of(sourceUri, destinationUri)
                    .asSquare().getIntent(cordova.getActivity());
        }

        // 6709: 裁剪请求码
        cordova.startActivityForResult(this, cropIntent, com.soundcloud.android.crop.Crop.REQUEST_CROP);
    }

    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // OPENABLE limits the picker to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // 9162: 相册选图请求码
        cordova.startActivityForResult(this, intent, com.soundcloud.android.crop.Crop.REQUEST_PICK);
    }

    private void handleCropResult(int resultCode, Intent result) {
        System.out.println("handleCrop--");
        if (resultCode == Activity.RESULT_OK) {
            System.out.println(com.soundcloud.android.crop.Crop.getOutput(result));
            // Appends "?" and the current milliseconds, so the URI differs on each crop even
            // though the file name never changes.
            callbackContext.success(com.soundcloud.android.crop.Crop.getOutput(result).toString()+"?"+System.currentTimeMillis());        }
        else if (resultCode == com.soundcloud.android.crop.Crop.RESULT_ERROR) {
            // 裁剪出错
            Throwable error = com.soundcloud.android.crop.Crop.getError(result);
            // Used when the library supplies no Throwable.
            String message = "图片裁剪失败";
            if(error!=null) {
                message = error.getMessage();
            }
            callbackContext.error(message);
        }
    }

    private void launchCamera() {
        // Every capture goes to the same hidden .pic.jpg file, replacing the previous photo.
        File photo = new File(getTempDirectoryPath(), ".pic.jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and later the camera gets a FileProvider content URI whose authority is
            // applicationId + ".provider". Earlier versions get a plain file URI.
            imageUri = FileProvider.getUriForFile(cordova.getActivity(),
                    applicationId + ".provider", photo);
        }else{
            imageUri = Uri.fromFile(photo);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Lets the camera app write the photo through the URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // 指定开启系统相机的Activity
        if (intent.resolveActivity(cordova.getActivity().getPackageManager()) != null) {
            // When no activity resolves the intent, nothing starts and this call gets no reply.
            cordova.startActivityForResult(this, intent, REQUEST_CODE_CAMERA);
        }
    }

    private String getTempDirectoryPath() {
        File cache = null;

        // SD Card Mounted
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Resolves to <external storage>/Android/data/<package>/cache/.
            cache = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/Android/data/" + cordova.getActivity().getPackageName() + "/cache/");
        }
        // Use internal storage
        else {
            cache = cordova.getActivity().getCacheDir();
        }

        // Create the cache directory if it doesn't exist
        cache.mkdirs();
        // The path is returned whatever mkdirs returned, including when the directory already
        // existed.
        return cache.getAbsolutePath();
    }

    /**
     * Taken from the "applicationId" preference, falling back to the package name. It is used only
     * to build the FileProvider authority.
     */
    private String applicationId;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        applicationId = preferences.getString("applicationId", cordova.getActivity().getPackageName());
        if (action.equals("crop")) {
            try {
                String src = data.getString(0);
                if(src.indexOf("://")>0){
                    src = src.substring(src.indexOf("://")+3);
                }
                // Arguments for "crop" are [src, width, height]; for "getPicture" they are
                // [sourceType, width, height].
                width = data.getInt(1);
                height = data.getInt(2);
                startCrop(Uri.fromFile(new File(src)));
            } catch (JSONException e) {
                // A bad argument is only printed. true is still returned and the callback gets no
                // reply.
                e.printStackTrace();
            }
            return true;
        }else if (action.equals("getPicture")) {
            try {
                sourceType = data.getInt(0);
                width = data.getInt(1);
                height = data.getInt(2);
                if(sourceType == SOURCE_GALLERY){
                    pickFromGallery();
                }else{
                    launchCamera();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }
        // An unknown action returns false, which Cordova reports as an invalid action.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == com.soundcloud.android.crop.Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            // A picked image goes straight into cropping; the callback is answered only after the
            // crop finishes.
            startCrop(intent.getData());
        }
        else if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            startCrop(imageUri);
        }
        else if (requestCode == com.soundcloud.android.crop.Crop.REQUEST_CROP && resultCode != Activity.RESULT_CANCELED) {
            // Both RESULT_OK and the library's RESULT_ERROR reach handleCropResult.
            handleCropResult(resultCode, intent);
        }else  if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel from the pick, camera or crop step reports this error. Other non-OK results
            // fall through with no reply.
            callbackContext.error("Selection cancelled.");
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Kept so a camera result can still be cropped after Android recreates the activity.
        Bundle state = new Bundle();
        state.putParcelable("imageUri", imageUri);
        state.putInt("width", width);
        state.putInt("height", height);
        return state;
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        // The callback and crop state are restored after the activity has been recreated, so the
        // result can still reach JS.
        this.callbackContext = callbackContext;
        // Restored in the same order the values were saved in onSaveInstanceState.
        imageUri = state.getParcelable("imageUri");
        width = state.getInt("width");
        height = state.getInt("height");
        super.onRestoreStateForActivityResult(state, callbackContext);
    }

}
