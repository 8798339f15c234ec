/*
 * Makes a white ARGB page at least as big as the screen, draws a line from the previous touch
 * point on every touch event other than down, and on save writes the page as a PNG under the cache
 * directory and finishes.
 */
package com.yuanmu.hanvonpen.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stand-in for the pen vendor's note board (not served). A white page, at least MIN_WIDTH x
 * MIN_HEIGHT, that draws the user's strokes and saves them as a PNG; RESULT_OK carries its path in
 * the extra "imgaddress", back cancels.
 */
public class DrawhanvonActivity extends Activity implements View.OnTouchListener {

    private Bitmap page;
    private Canvas canvas;
    private final Paint paint = new Paint();
    private float lastX, lastY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int width = Math.max(getIntent().getIntExtra("MIN_WIDTH", 0), getResources().getDisplayMetrics().widthPixels);
        int height = Math.max(getIntent().getIntExtra("MIN_HEIGHT", 0), getResources().getDisplayMetrics().heightPixels);
        page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        canvas = new Canvas(page);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(4);
        paint.setStrokeCap(Paint.Cap.ROUND);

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
        root.addView(save);
        root.addView(board);
        setContentView(root);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            canvas.drawLine(lastX, lastY, event.getX(), event.getY(), paint);
            view.invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    private void save() {
        File file = new File(getCacheDir(), "hanvon/page" + System.currentTimeMillis() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("imgaddress", file.getAbsolutePath()));
        finish();
    }
}
