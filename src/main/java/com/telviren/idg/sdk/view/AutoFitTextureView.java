/*
 * Sizes a TextureView to the largest box of the ratio given to setAspectRatio that fits inside the
 * offered space; with no ratio it fills that space.
 */
package com.telviren.idg.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView that fits the given width:height ratio inside the space given to it.
 */
public class AutoFitTextureView extends TextureView {
    public int ratioWidth = 0;
    public int ratioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAspectRatio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A zero side means no ratio is set, and it also keeps the divisions below from dividing
        // by zero.
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else if (width < height * ratioWidth / ratioHeight) {
            // Example: 1080 wide, 1920 high and a 3:4 ratio give 1080 < 1920*3/4 = 1440, so width
            // binds: 1080 x 1440.
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        } else {
            // Height binds here; integer division rounds the width down.
            setMeasuredDimension(height * ratioWidth / ratioHeight, height);
        }
    }
}
