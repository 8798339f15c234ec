package com.minobex.mydigitalpen;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Builds the path of the stroke being written, in canvas pixels. Pen coordinates cover an A4
 * page (210 x 297 mm at eight units per 0.3 mm dot); one scale for both axes keeps its shape.
 */
public class StrokeRenderer {

    /**
     * 210 mm / 0.3 mm x 8 = 5600; 297 / 0.3 x 8 = 7920.
     */
    private static final float PAGE_WIDTH = 5600f;
    private static final float PAGE_HEIGHT = 7920f;

    /**
     * Static, so the most recently built renderer sets the scale for all of them.
     */
    public static float scaleX = 1f;
    public static float scaleY = 1f;

    private final Path path = new Path();
    private final Paint paint = new Paint();
    private boolean strokeStarted;
    private String pageAddress;

    public StrokeRenderer(int width, int height) {
        // E.g. a 1080x1920 view: 1080/5600 ≈ 0.193 and 1920/7920 ≈ 0.242, so 0.193 is used and the
        // page fills the width.
        scaleX = Math.min(width / PAGE_WIDTH, height / PAGE_HEIGHT);
        scaleY = scaleX;
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
    }

    public Path getPath() {
        return path;
    }

    public Paint getPaint() {
        return paint;
    }

    /** A new stroke begins: the path drops the previous one, which is already on the canvas. */
    public void penDown() {
        path.reset();
        strokeStarted = false;
    }

    public void penUp() {
        strokeStarted = false;
    }

    /** Extends the stroke; a point on another page starts a new line. */
    public void addPoint(int x, int y, int force, String pageAddress) {
        float px = x * scaleX;
        float py = y * scaleY;
        // pageAddress must not be null, since equals is called on it.
        if (!strokeStarted || !pageAddress.equals(this.pageAddress)) {
            path.moveTo(px, py);
            // A zero-length line, so a single touch still draws a dot with the round cap.
            path.lineTo(px, py);
            strokeStarted = true;
        } else {
            path.lineTo(px, py);
        }
        this.pageAddress = pageAddress;
    }
}
