/*
 * Checks the photo viewer and the crop flows that the page reaches through PhotoViewPlugin and
 * CropPlugin. Each test calls the plugin over the bridge and inspects the intent it starts for a
 * result. It then hands a chosen result back to MainActivity with that same intent, so the plugin
 * answers its callback. getPicture chains two starts, a gallery or camera pick and then a crop,
 * and the last test recreates MainActivity from saved state between them. Native graphics mode
 * lets the bitmaps be really encoded and decoded.
 */
package com.milera.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.milera.mmketang.AppBridge;
import com.milera.mmketang.MainActivity;
import com.milera.mmketang.R;
import com.milera.plugins.photoview.PhotoViewActivity;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoAndCropTest {

    /**
     * Writes a 40 by 30 PNG into the app's cache directory for the plugins to open.
     */
    private static File png(AppBridge app, String name) throws Exception {
        File file = new File(app.activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Opens the viewer the plugin started and waits until its image task is done. */
    private static PhotoViewActivity openViewer(Intent intent) throws Exception {
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        // Polls up to 100 times, about two seconds in all, while the loading view shows; the real
        // sleep gives the image task time, and idle then runs whatever it posted to the main
        // looper.
        for (int i = 0; i < 100 && viewer.findViewById(R.id.photo_loading).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return viewer;
    }

    @Test
    public void viewerShowsTheImageAndAnswers0OnBack1OnDeleteAndAHintForAMissingFile() throws Exception {
        AppBridge app = new AppBridge();
        File photo = png(app, "photo.png");
        // The arguments are the file URL, the title and a third flag; the second call below leaves
        // out the last two.
        app.exec("PhotoViewPlugin", "show", "cb1", "[\"file://" + photo.getAbsolutePath() + "\",\"Page 1\",true]");
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertNotNull(app.activity.getPackageManager().resolveActivity(started.intent, 0));
        PhotoViewActivity viewer = openViewer(started.intent);
        assertEquals("Page 1", ((TextView) viewer.findViewById(R.id.photo_title)).getText().toString());
        // The hint stays hidden when the file loads.
        assertEquals(View.GONE, viewer.findViewById(R.id.photo_hint).getVisibility());
        assertNotNull(((ImageView) viewer.findViewById(R.id.iv_photo)).getDrawable());
        // Delete closes the viewer with a result code; that code, with no data, is passed back as
        // the activity would deliver it.
        viewer.findViewById(R.id.photo_delete).performClick();
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(viewer).getResultCode(), null);
        // The status reaches the page as a string, "1" for delete.
        assertTrue(app.lastJs(), app.lastJs().contains("'cb1'") && app.lastJs().contains("\"status\":\"1\""));

        app.exec("PhotoViewPlugin", "show", "cb2", "[\"file://" + new File(photo.getParentFile(), "missing.png").getAbsolutePath() + "\"]");
        started = shadowOf(app.activity).getNextStartedActivityForResult();
        viewer = openViewer(started.intent);
        // Without a title argument, the viewer falls back to its default title.
        assertEquals("预览", ((TextView) viewer.findViewById(R.id.photo_title)).getText().toString());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.photo_hint).getVisibility());
        // A file that fails to load shows the hint and hides the delete button, leaving only back.
        assertEquals(View.GONE, viewer.findViewById(R.id.photo_delete).getVisibility());
        viewer.findViewById(R.id.photo_back).performClick();
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(viewer).getResultCode(), null);
        assertTrue(app.lastJs(), app.lastJs().contains("'cb2'") && app.lastJs().contains("\"status\":\"0\""));
    }

    @Test
    public void cropStartsTheCropScreenAndAnswersTheCroppedUrlOrTheError() throws Exception {
        AppBridge app = new AppBridge();
        File src = png(app, "src.png");
        // A file URL and a 200 by 200 size.
        app.exec("CropPlugin", "crop", "cb1", "[\"file://" + src.getAbsolutePath() + "\",200,200]");
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), started.intent.getComponent().getClassName());
        // The file URL arrives at the crop screen as the plain file Uri of the source.
        assertEquals(Uri.fromFile(src), started.intent.getData());
        assertEquals(200, started.intent.getIntExtra("aspect_x", 0));
        // Equal width and height give a matching aspect and also cap the output at that size.
        assertEquals(200, started.intent.getIntExtra("max_y", 0));
        assertNotNull(app.activity.getPackageManager().resolveActivity(started.intent, 0));
        // Only checks that the crop screen starts on this intent; its result is built by hand
        // below.
        Robolectric.buildActivity(CropImageActivity.class, started.intent).setup();
        // The plugin chooses the output location and sends it in EXTRA_OUTPUT; the result hands
        // the same Uri back.
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        // In the JSON the path's slashes are escaped, so "/a/b.png" appears as "\/a\/b.png", and a
        // '?' follows it, so the answer is the path with a query appended.
        assertTrue(app.lastJs(), app.lastJs().contains("'cb1'") && app.lastJs().contains(output.getPath().replace("/", "\\/") + "?"));

        // A bare path this time, with width 300 and height 200.
        app.exec("CropPlugin", "crop", "cb2", "[\"" + src.getAbsolutePath() + "\",300,200]");
        started = shadowOf(app.activity).getNextStartedActivityForResult();
        // With unequal sizes no aspect is fixed (aspect_x stays 0), while max_x keeps the 300.
        assertEquals(0, started.intent.getIntExtra("aspect_x", 0));
        assertEquals(300, started.intent.getIntExtra("max_x", 0));
        // Result code 404 with an exception in the "error" extra feeds in a failed crop, and the
        // exception's message must reach the callback.
        shadowOf(app.activity).receiveResult(started.intent, 404,
                new Intent().putExtra("error", new RuntimeException("out of memory")));
        assertTrue(app.lastJs(), app.lastJs().contains("'cb2'") && app.lastJs().contains("out of memory"));

        app.exec("CropPlugin", "crop", "cb3", "[\"" + src.getAbsolutePath() + "\",0,0]");
        started = shadowOf(app.activity).getNextStartedActivityForResult();
        // A 0 by 0 size still yields a square 1:1 aspect and no max_x limit.
        assertEquals(1, started.intent.getIntExtra("aspect_x", 0));
        assertEquals(1, started.intent.getIntExtra("aspect_y", 0));
        assertEquals(0, started.intent.getIntExtra("max_x", 0));
    }

    @Test
    public void getPicturePicksFromTheGalleryOrCameraThenCropsAndAnswersCancelled() throws Exception {
        AppBridge app = new AppBridge();
        File picked = png(app, "picked.png");
        // A first argument of 0 picks from the gallery; the other two are the crop size.
        app.exec("CropPlugin", "getPicture", "cb1", "[0,100,100]");
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        // The gallery answers with the picked image's Uri in the result data, which becomes the
        // crop's input.
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(Uri.fromFile(picked), crop.getData());
        // Cancelling the crop, not only the pick, answers the cancel text.
        shadowOf(app.activity).receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertTrue(app.lastJs(), app.lastJs().contains("'cb1'") && app.lastJs().contains("Selection cancelled."));

        // Registers an app for ACTION_IMAGE_CAPTURE so the camera intent has something to resolve
        // to.
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(capture, camera);
        // A first argument of 1 takes a photo with the camera.
        app.exec("CropPlugin", "getPicture", "cb2", "[1,100,100]");
        started = shadowOf(app.activity).getNextStartedActivityForResult();
        Uri photo = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.milera.mmketang.provider", photo.getAuthority());
        // The camera result carries no data, so the crop must use the Uri the plugin passed as
        // EXTRA_OUTPUT, as the next assertion checks.
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        crop = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(photo, crop.getData());
        shadowOf(app.activity).receiveResult(crop, Activity.RESULT_CANCELED, null);

        app.exec("CropPlugin", "getPicture", "cb3", "[0,100,100]");
        started = shadowOf(app.activity).getNextStartedActivityForResult();
        // A cancelled gallery pick answers the same text as a cancelled crop.
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(app.lastJs(), app.lastJs().contains("'cb3'") && app.lastJs().contains("Selection cancelled."));

        // Android recreates the app while the camera is open: the photo is still cropped to the size asked.
        app.exec("CropPlugin", "getPicture", "cb4", "[1,300,200]");
        // The camera intent is dropped; only the recreated activity's handling is checked.
        shadowOf(app.activity).getNextStartedActivityForResult();
        Bundle saved = new Bundle();
        // Saves MainActivity's state as Android would before destroying it, and the new activity
        // is built from that bundle.
        app.controller.saveInstanceState(saved);
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        // The recreated activity never started the camera, so receiveResult has no intent to
        // match; the result is delivered directly with request code 101.
        shadowOf(recreated).callOnActivityResult(101, Activity.RESULT_OK, null);
        crop = shadowOf(recreated).getNextStartedActivityForResult().intent;
        // The crop still gets the camera file, the same Uri as in the earlier camera call, and
        // max_x 300 from before the recreation.
        assertEquals(photo, crop.getData());
        assertEquals(300, crop.getIntExtra("max_x", 0));
    }
}
