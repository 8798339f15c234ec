/*
 * Shows one image full screen with pinch zoom. Path, title and whether to offer deletion come from
 * intent extras. The image is decoded off the UI thread, from the network for http or https paths
 * and from a local file otherwise, and both loaders downsample large images. Back returns
 * RESULT_CANCELED and the delete button returns RESULT_DELETE to the caller.
 */
package com.milera.plugins.photoview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewActivity extends Activity {
    ImageView photoView;
    PhotoViewAttacher photoViewAttacher;
    View loadingView;

    /**
     * Returns null on any failure. The body is read fully into memory because the bytes are
     * decoded twice, once for size and once for pixels, and a stream can be read only once.
     */
    public static Bitmap downloadBitmap(String imageUrl) {
        Bitmap bitmap = null;
        HttpURLConnection urlCon = null;
        try {
            URL url = new URL(imageUrl);
            urlCon = (HttpURLConnection) url.openConnection();
            // Both timeouts are set, so a stalled connect or read ends this background load.
            urlCon.setConnectTimeout(6000);
            urlCon.setReadTimeout(6000);
            urlCon.setDoInput(true);
            urlCon.setUseCaches(false);
            InputStream is = urlCon.getInputStream();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // 先只读取图片尺寸
            options.inJustDecodeBounds = true;
            byte[] data = readStream(is);
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inJustDecodeBounds = false;
            // The sample size is the smaller of the two ratios to 1536. For 4000x3000 that gives
            // min(2, 1) = 1, so full size; for 3200x3200 it gives 2, half each side. Values below
            // 1, from images under 1536 on a side, are treated by BitmapFactory as 1.
            int widthScale = options.outWidth / 1536;
            int heightScale = options.outHeight / 1536;
            options.inSampleSize = Math.min(widthScale, heightScale);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Releases the connection and its stream, also when the read or decode threw.
            if (urlCon != null) {
                urlCon.disconnect();
            }
        }
        return bitmap;
    }

    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static Bitmap decodeLocalBitmap(String src) {
        if (src.indexOf("://") > 0) {
            src = src.substring(src.indexOf("://") + 3);
        }

        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // 先只读取图片尺寸
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, newOpts);
        newOpts.inJustDecodeBounds = false;
        int widthScale = newOpts.outWidth / 1536;
        int heightScale = newOpts.outHeight / 1536;
        newOpts.inSampleSize = Math.min(widthScale, heightScale);
        Bitmap bitmap = BitmapFactory.decodeFile(src, newOpts);


        return bitmap;
    }

    /**
     * The scheme test is a case-sensitive prefix match. onPostExecute runs on the UI thread, where
     * it hides the spinner and shows the failure hint when decoding returned null.
     */
    private void loadImage(String path) {
        new AsyncTask<String, Integer, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... params) {
                if (params[0].startsWith("http:") || params[0].startsWith("https:")) {
                    return downloadBitmap(params[0]);
                } else {
                    return decodeLocalBitmap(params[0]);
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // loadingView is set in onCreate after loadImage starts. That still works, because
                // onPostExecute is posted to the main thread and cannot run until onCreate
                // returns.
                loadingView.setVisibility(View.INVISIBLE);
                if (bitmap == null) {
                    TextView hintView = findViewById(getResourceId(PhotoViewActivity.this, "id", "photo_hint"));
                    hintView.setText("加载失败");
                    hintView.setVisibility(View.VISIBLE);
                }
                photoView.setImageBitmap(bitmap);
                // Makes the attacher recompute its zoom matrix for the new drawable.
                photoViewAttacher.update();
            }
        }.execute(path);
    }

    /**
     * Equals Activity.RESULT_FIRST_USER, so it is distinct from RESULT_CANCELED (0) and RESULT_OK
     * (-1).
     */
    public static final int RESULT_DELETE = 1;

    /**
     * 读取输入流的全部字节
     */
    public static byte[] readStream(InputStream inputStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        //关闭输出输入流
        outStream.close();
        inputStream.close();
        return outStream.toByteArray();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(getResourceId(this, "layout", "activity_photo_view"));



        photoView = findViewById(getResourceId(this, "id", "iv_photo"));
        photoViewAttacher = new PhotoViewAttacher(photoView);
        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        String title = intent.getStringExtra("title");
        if (title == null || title.length() == 0) {
            title = "预览";
        }

        // A null path would throw in the background scheme check; "" instead decodes to null and
        // shows the failure hint.
        if (path == null) {
            path = "";
        }
        boolean showDelete = intent.getBooleanExtra("showDelete", false);
        // The delete listener is attached either way; this only makes the button visible.
        if (showDelete) {
            findViewById(getResourceId(this, "id", "photo_delete")).setVisibility(View.VISIBLE);
        }
        loadImage(path);

        TextView titleView = findViewById(getResourceId(this, "id", "photo_title"));
        titleView.setText(title);
        loadingView = findViewById(getResourceId(this, "id", "photo_loading"));

        findViewById(getResourceId(this, "id", "photo_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(getResourceId(this, "id", "photo_delete")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_DELETE);
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware back gives the same result as the on-screen back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

}
