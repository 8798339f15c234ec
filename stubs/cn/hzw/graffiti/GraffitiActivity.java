/*
 * Offers one fixed red pen 6 pixels wide and draws straight segments between successive touch
 * points. It has none of the Graffiti library's choice of colour, pen size or shape, and no undo.
 * The image is drawn unscaled at the top left of the board.
 */
package cn.hzw.graffiti;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stand-in for the Graffiti library's drawing board (the library is not served), started by the
 * action com.milera.drawingBoard. It opens the image of GraffitiParams.mImagePath (a blank page
 * when there is none), draws the user's touch strokes on it and saves the result as a PNG.
 * RESULT_OK carries key_image_path (the saved file), input_path (the given image) and
 * is_Modified; back cancels.
 */
public class GraffitiActivity extends Activity implements View.OnTouchListener {

    private GraffitiParams params;
    private Bitmap page;
    private Canvas canvas;
    private final Paint paint = new Paint();
    private float lastX, lastY;
    private boolean modified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = (GraffitiParams) getIntent().getSerializableExtra("key_graffiti_params");
        Bitmap image = params.mImagePath == null ? null : BitmapFactory.decodeFile(params.mImagePath);
        if (image == null) {
            page = Bitmap.createBitmap(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.WHITE);
        } else {
            page = image.copy(Bitmap.Config.ARGB_8888, true);
        }
        canvas = new Canvas(page);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(6);
        paint.setStrokeCap(Paint.Cap.ROUND);

        TextView title = new TextView(this);
        title.setText(params.mTitle);
        Button save = new Button(this);
        save.setText("保存");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        ImageView board = new ImageView(this);
        board.setScaleType(ImageView.ScaleType.MATRIX);
        board.setImageBitmap(page);
        board.setOnTouchListener(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(title);
        root.addView(save);
        root.addView(board);
        setContentView(root);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            canvas.drawLine(lastX, lastY, event.getX(), event.getY(), paint);
            modified = true;
            view.invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    private void save() {
        File file = new File(getCacheDir(), "graffiti/" + System.currentTimeMillis() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Intent result = new Intent();
        result.putExtra("key_image_path", file.getAbsolutePath());
        result.putExtra("input_path", params.mImagePath);
        result.putExtra("is_Modified", modified);
        setResult(RESULT_OK, result);
        finish();
    }
}
