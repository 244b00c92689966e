/*
 * Stand-in for me.dm7.barcodescanner.zxing.ZXingScannerView (the barcodescanner library's zxing
 * scanner view), which no registry serves. Only the members the app calls: it opens the back camera
 * with android.hardware.Camera, shows the preview on a SurfaceView child, decodes each NV21 preview
 * frame (limited to getFramingRectInPreview) with zxing core, and hands a decoded Result to the
 * handler on the main thread; resumeCameraPreview re-arms it after a result.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

public class ZXingScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();
    private final SurfaceView preview;
    private Camera camera;
    private ResultHandler resultHandler;
    private boolean autoFocus = true;
    private boolean surfaceReady;

    public ZXingScannerView(Context context) {
        this(context, null);
    }

    public ZXingScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /** Opens the first back camera; does nothing when there is none or it cannot be opened. */
    public void startCamera() {
        if (camera != null) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing != Camera.CameraInfo.CAMERA_FACING_BACK) continue;
            try {
                camera = Camera.open(id);
            } catch (RuntimeException e) {
                return;
            }
            int rotation = getDisplay() == null ? 0 : getDisplay().getRotation() * 90;
            camera.setDisplayOrientation((info.orientation - rotation + 360) % 360);
            applyAutoFocus();
            camera.setPreviewCallback(this);
            if (surfaceReady) showPreview(preview.getHolder());
            return;
        }
    }

    public void stopCamera() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * The library's version also restarts the camera preview, which it stops after each result.
     * Here the preview keeps running, so only the handler is set again.
     */
    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void setAutoFocus(boolean state) {
        autoFocus = state;
        if (camera != null) applyAutoFocus();
    }

    /** The part of a preview frame that is decoded; the whole frame here. */
    public Rect getFramingRectInPreview(int previewWidth, int previewHeight) {
        return new Rect(0, 0, previewWidth, previewHeight);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        final ResultHandler handler = resultHandler;
        if (handler == null || data == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        Rect rect = getFramingRectInPreview(size.width, size.height);
        Result result;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    rect.left, rect.top, rect.width(), rect.height(), false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // No code in this frame; the next one is tried.
            return;
        } finally {
            reader.reset();
        }
        // One result per arming: the next comes after resumeCameraPreview.
        resultHandler = null;
        final Result found = result;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.handleResult(found);
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) showPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) camera.stopPreview();
    }

    private void showPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // The preview stays dark; frames come when the surface is created again.
        }
    }

    private void applyAutoFocus() {
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFocusModes();
        String mode = autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_FIXED;
        if (modes != null && modes.contains(mode)) {
            parameters.setFocusMode(mode);
            camera.setParameters(parameters);
        }
    }
}
