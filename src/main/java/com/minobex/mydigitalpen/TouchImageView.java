package com.minobex.mydigitalpen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The board's canvas view: shows the bitmap the strokes are drawn on.
 */
public class TouchImageView extends ImageView {

    /**
     * Used when the view is created from code.
     */
    public TouchImageView(Context context) {
        super(context);
    }

    /**
     * Used when the view is inflated from layout XML, which passes the attribute set.
     */
    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
