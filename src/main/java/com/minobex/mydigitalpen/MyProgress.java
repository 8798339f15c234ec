/*
 * A ProgressBar that draws its own progress as a white percentage label centred over the bar.
 * setProgress and setMax recompute the label, and onDraw measures the text and centres it.
 */
package com.minobex.mydigitalpen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MyProgress extends ProgressBar {
    Paint textPaint;


    String progressText;

    public MyProgress(Context context) {
        super(context);
        initPaint();
    }


    public MyProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public MyProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);

    }

    private void updateText() {
        setText(getProgress());

    }

    private void setText(int progress) {
        // Integer division truncates, e.g. progress 50 with max 200 gives "25%"; getMax must not
        // be zero.
        progressText = String.valueOf(progress * 100 / getMax()) + "%";
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect bounds = new Rect();
        textPaint.getTextBounds(progressText, 0, progressText.length(), bounds);
        // Subtracting the text bounds' centre from the view centre puts the text's visual middle,
        // not its baseline, at the centre.
        int x = getWidth() / 2 - bounds.centerX();
        int y = getHeight() / 2 - bounds.centerY();
        canvas.drawText(progressText, x, y, textPaint);
    }

    @Override
    public synchronized void setProgress(int progress) {
        setText(progress);
        super.setProgress(progress);
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
        updateText();
    }

}
