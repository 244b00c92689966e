package com.telviren.idg.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * A SurfaceView that keeps the aspect ratio of the camera preview, filling the space given to it
 * (center crop) whichever orientation the preview size is given in.
 */
public class AutoFitSurfaceView extends SurfaceView {
    /**
     * 0 means no size has been set, and onMeasure then takes the space it is given.
     */
    public float aspectRatio = 0f;

    public AutoFitSurfaceView(Context context) {
        this(context, null);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the preview size the view follows; the surface buffers get the same size.
     */
    public void setAspectRatio(int width, int height) {
        // For example, 640x480 gives 1.333.
        aspectRatio = (float) width / (float) height;
        // The surface buffers get this size and are scaled to whatever size the view is measured
        // to.
        getHolder().setFixedSize(width, height);
        requestLayout();
    }

    /**
     * Moves the view down by the given number of pixels inside its parent.
     */
    public void setTopMargin(int topMargin) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // With other kinds of layout params there is no margin to set, so nothing changes.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = topMargin;
            setLayoutParams(params);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (aspectRatio == 0f) {
            setMeasuredDimension(width, height);
        } else {
            // The ratio is taken along the longer side of the view, so a landscape preview size
            // also fits a portrait view.
            float actualRatio = width > height ? aspectRatio : 1f / aspectRatio;
            if (width < height * actualRatio) {
                setMeasuredDimension(Math.round(height * actualRatio), height);
            } else {
                setMeasuredDimension(width, Math.round(width / actualRatio));
            }
        }
    }
}
