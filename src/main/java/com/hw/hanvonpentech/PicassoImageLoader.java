/*
 * Implements ImageLoader with Picasso, loading images from local file paths. Previews go through
 * ResizeTransform, which scales to an exact width and keeps the aspect ratio. Full display looks
 * up a drawable named ic_default_image and passes its id into the request chain along with width
 * and maxHeight.
 */
package com.hw.hanvonpentech;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;

public class PicassoImageLoader implements ImageLoader {

    @Override
    public void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height) {
        Picasso.get()
                .load(Uri.fromFile(new File(path)))
                .transform(ResizeTransform.createWidthTransform(width))
                .into(imageView);
    }

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int maxHeight) {
        Context context = activity.getApplicationContext();
        // getIdentifier resolves the drawable by name at runtime and returns 0 if the app has no
        // such resource.
        int resId = context.getResources().getIdentifier("ic_default_image", "drawable", context.getPackageName());
        Picasso.get()
                .load(Uri.fromFile(new File(path)))
                .g(resId)
                .C(resId)
                .G(width, maxHeight)
                .A()
                .a()
                .into(imageView);
    }

    @Override
    public void clearMemoryCache() {

    }

    public static class ResizeTransform {
        static Transformation createWidthTransform(final int desiredWidth) {
            return new Transformation() {
                @Override
                public Bitmap transform(Bitmap source) {
                    // Example: a 400×300 source at desiredWidth 200 gives ratio 0.75 and height
                    // 150. A 1000×1 source at width 100 computes 0, which Math.max raises to 1.
                    double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                    int targetHeight = Math.max(1, (int) (desiredWidth * aspectRatio));
                    Bitmap result = Bitmap.createScaledBitmap(source, desiredWidth, targetHeight, false);
                    // createScaledBitmap can return the source itself when the size already
                    // matches, so the source is recycled only when a new bitmap was made.
                    if (result != source) {
                        source.recycle();
                    }
                    return result;
                }

                @Override
                public String key() {
                    // The key includes the width, so Picasso caches the results for different
                    // widths separately.
                    return "transformation " + desiredWidth;
                }
            };
        }
    }
}
