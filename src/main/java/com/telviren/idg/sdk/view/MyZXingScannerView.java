package com.telviren.idg.sdk.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * QR scanner view that decodes only the part of each preview frame under the on-screen camera
 * frame set through setRect; without a rect (or before layout) the whole frame is decoded.
 */
public class MyZXingScannerView extends ZXingScannerView {

    /**
     * The rect is in this view's pixel coordinates.
     */
    private Rect rect;

    public MyZXingScannerView(Context context) {
        super(context);
    }

    public MyZXingScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    /**
     * Maps the rect from view to preview coordinates; a portrait view over a landscape preview is
     * a quarter turn clockwise, so view x runs along preview y from the bottom.
     */
    @Override
    public Rect getFramingRectInPreview(int previewWidth, int previewHeight) {
        int width = getWidth(), height = getHeight();
        // A zero view size before layout would divide by zero below, so use the default rect.
        if (rect == null || rect.isEmpty() || width == 0 || height == 0) {
            return super.getFramingRectInPreview(previewWidth, previewHeight);
        }
        Rect mapped;
        // Same orientation: each axis is scaled by its own ratio. For example, with view 1080x1920
        // and preview 720x1280, left 540 maps to 360.
        if ((width > height) == (previewWidth > previewHeight)) {
            mapped = new Rect(rect.left * previewWidth / width, rect.top * previewHeight / height,
                    rect.right * previewWidth / width, rect.bottom * previewHeight / height);
        } else {
            // Turned view: view y scales onto preview x, and mirrored view x onto preview y. For
            // example, with view 1080x1920 and preview 1280x720, right 900 gives top
            // (1080-900)*720/1080 = 120.
            mapped = new Rect(rect.top * previewWidth / height, (width - rect.right) * previewHeight / width,
                    rect.bottom * previewWidth / height, (width - rect.left) * previewHeight / width);
        }
        // intersect clips the rect to the preview. A rect wholly outside the preview falls back to
        // the default rect.
        return mapped.intersect(0, 0, previewWidth, previewHeight) ? mapped
                : super.getFramingRectInPreview(previewWidth, previewHeight);
    }
}
