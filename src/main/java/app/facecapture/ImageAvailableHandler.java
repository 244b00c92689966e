/*
 * Handles each ImageReader frame, gated by capture.ready. It crops and converts the frame into the
 * reused cachedBitmap, then rotates and mirrors it. It evaluates either a face or head region, or
 * the whole frame, and counts consecutive FIT results. Then it clears ready and lets the UI thread
 * decide the next step: on timeout, close the camera and show the info dialog; after six FITs in a
 * row, start a still capture on a new thread; otherwise set ready again for the next frame.
 */
package app.facecapture;

import ai.icenter.face3d.native_lib.Face3DWrapper;
import ai.icenter.face3d.native_lib.Utils;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import android.media.ImageReader;

import app.idcapture.DialogHelper;
import app.idcapture.GlobalState;
import util.ImageConverter;

/**
 * Processes incoming frames from the camera preview.
 * Converts each frame to bitmap, runs face evaluation via {@link Face3DWrapper},
 * and dispatches UI updates.
 */
public class ImageAvailableHandler implements ImageReader.OnImageAvailableListener {

    public final CameraFragment capture;
    public final ImageConverter frameProcessor;

    public ImageAvailableHandler(CameraFragment capture, ImageConverter frameProcessor) {
        this.capture = capture;
        this.frameProcessor = frameProcessor;
    }

    @Override
    public void onImageAvailable(final ImageReader reader) {
        final Image image = reader.acquireLatestImage();
        if (image == null) return;
        // While the permission dialog is showing, this frame and later ones are dropped.
        if (GlobalState.showRequiredPermissionDecree) {
            AlertDialog dialog = DialogHelper.currentDialog;
            if (dialog != null && dialog.isShowing()) {
                CameraFragment.setReady(capture, false);
            }
        }
        // Dropped frames must still be closed so the reader can reuse its buffers.
        if (!capture.ready) {
            image.close();
            return;
        }
        image.setCropRect(capture.frameRect);
        // The bitmap is created once, sized to the crop rectangle, and reused until recycled.
        if (capture.cachedBitmap == null || capture.cachedBitmap.isRecycled()) {
            capture.cachedBitmap = Bitmap.createBitmap(image.getCropRect().width(), image.getCropRect().height(), Bitmap.Config.ARGB_8888);
        }
        frameProcessor.convert(image, capture.cachedBitmap);
        image.close();
        // Rotation by sensorOrientation is applied first, then the x axis is scaled by
        // mirrorFactor.
        Matrix matrix = new Matrix();
        matrix.postRotate(capture.sensorOrientation);
        matrix.postScale(capture.mirrorFactor, 1.0f);

        Bitmap croppedBitmap = Bitmap.createBitmap(capture.cachedBitmap, 0, 0, capture.cachedBitmap.getWidth(), capture.cachedBitmap.getHeight(), matrix, true);

        Bitmap bitmap = croppedBitmap;
        // faceRect and headRect are in cachedBitmap coordinates before rotation. Any poseIndex
        // other than 0 or 1 evaluates the whole rotated frame.
        if (capture.poseIndex == 0) {
            bitmap = Bitmap.createBitmap(capture.cachedBitmap, capture.faceRect.left, capture.faceRect.top, capture.faceRect.width(), capture.faceRect.height(), matrix, true);
        } else if (capture.poseIndex == 1) {
            bitmap = Bitmap.createBitmap(capture.cachedBitmap, capture.headRect.left, capture.headRect.top, capture.headRect.width(), capture.headRect.height(), matrix, true);
        }

        final Utils.Status result = Face3DWrapper.processFrame(bitmap);
        // Counts consecutive FIT frames only. For example, FIT, FIT, TOO_FAR leaves the count at
        // 0.
        if (result == Utils.Status.FIT) {
            capture.captureCount++;
        } else {
            capture.captureCount = 0;
        }

        if (GlobalState.enableRecordingVideo) {
            // A copy is queued because croppedBitmap is recycled at the end of this method. It
            // reaches frameList 150 ms later, on the cameraView's thread.
            final Bitmap copy = croppedBitmap.copy(Bitmap.Config.ARGB_8888, false);
            capture.cameraView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    capture.frameList.add(copy);
                }
            }, 150);
        }

        // Cleared before the UI runnable is posted, so no further frame is evaluated until that
        // runnable sets it again.
        CameraFragment.setReady(capture, false);

        //process result of face validation
        capture.requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result == Utils.Status.TIME_EXCEED) {
                    capture.closeCamera();
                    capture.ready = false;
                    if (capture.getIdgActivity() != null) {
                        capture.getIdgActivity().runOnUiThread(new ShowInfoDialogTask(capture));
                    }
                    return;
                }

                if (capture.stateListener != null) {
                    capture.stateListener.onFaceAction(result);
                }

                // Six consecutive FIT frames mark the capture and start the still capture off the
                // UI thread. ready stays false in this branch.
                if (capture.captureCount >= 6) {
                    Face3DWrapper.markCapture();
                    capture.captureCount = 0;
                    new Thread(new InitCaptureTask(capture)).start();
                } else {
                    CameraFragment.setReady(capture, true);
                }
            }
        });

        // The UI runnable uses only result, so these bitmaps can be released right away.
        bitmap.recycle();
        croppedBitmap.recycle();
    }
}
