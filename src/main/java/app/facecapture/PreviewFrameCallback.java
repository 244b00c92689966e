/*
 * Analyses each camera preview frame. It turns the YUV bytes into a Bitmap through a quality-50
 * JPEG round trip, rotates and mirrors it, crops it for the current step and passes it to
 * Face3DWrapper.processFrame. A run of consecutive FIT results is counted in fitFrameCount. Frame
 * processing is switched off while the UI thread reacts to the result: TIME_EXCEED finishes
 * capture, six FIT frames in a row start CapturePhotoTask on a new thread, and anything else
 * switches processing back on.
 */
package app.facecapture;

import ai.icenter.face3d.native_lib.Face3DWrapper;
import ai.icenter.face3d.native_lib.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import app.callback.ResultListener;
import app.idcapture.GlobalState;

public class PreviewFrameCallback implements Camera.PreviewCallback {
    public final FaceCaptureFragment host;

    public PreviewFrameCallback(FaceCaptureFragment fragment) {
        host = fragment;
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // Preview size and format are read from the camera for every frame, so the YuvImage always
        // matches the incoming bytes.
        Camera.Parameters parameters = camera.getParameters();
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;
        Log.d(host.logTag, "onPreviewFrame: " + width + "x" + height);

        YuvImage yuvImage = new YuvImage(bytes, parameters.getPreviewFormat(), width, height, null);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Compressing to JPEG and decoding it again is what turns the raw preview bytes into a
        // Bitmap.
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 50, byteArrayOutputStream);
        byte[] jpegByteArray = byteArrayOutputStream.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.length);

        Matrix matrix = new Matrix();
        matrix.postRotate(host.rotationDegrees);
        // The horizontal scale is applied after rotation, so a mirrorScale of -1 flips the
        // already-rotated frame left to right.
        matrix.postScale(host.mirrorScale, 1);

        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        Bitmap croppedBitmap = rotatedBitmap;

        // Steps 0 and 1 are cropped to their own region; other steps use the whole frame
        if (host.captureStep == 0) {
            // The crop rectangle is taken in the unrotated source's coordinates, and the same
            // matrix is then applied to the cropped region.
            croppedBitmap = Bitmap.createBitmap(bitmap, host.firstCropRect.left, host.firstCropRect.top, host.firstCropRect.width(), host.firstCropRect.height(), matrix, true);

        } else if (host.captureStep == 1) {
            croppedBitmap = Bitmap.createBitmap(bitmap, host.secondCropRect.left, host.secondCropRect.top, host.secondCropRect.width(), host.secondCropRect.height(), matrix, true);

        }

        final Utils.Status result = Face3DWrapper.processFrame(croppedBitmap);

        if (result == Utils.Status.FIT) {
            // Any non-FIT result resets the run. For example, five FIT frames followed by one
            // other result bring the count back to 0.
            host.fitFrameCount++;
        } else {
            host.fitFrameCount = 0;
        }

        if (GlobalState.enableRecordingVideo) {
            // A copy is stored because rotatedBitmap is recycled at the end of this method.
            host.capturedFrames.add(rotatedBitmap.copy(Bitmap.Config.ARGB_8888,false));
        }

        // Stops further frames from being analysed until the UI thread below decides whether to
        // capture or continue.
        FaceCaptureFragment.setFrameProcessing(host, false);

        host.requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result == Utils.Status.TIME_EXCEED) {
                    FaceCaptureFragment.finishCapture(host);
                    return;
                }

                ResultListener listener = host.resultListener;
                if (listener != null) {
                    listener.onFaceAction(result);
                }

                // The sixth FIT frame in a row triggers the photo; the counter resets so the next
                // step has to build its own run of six.
                if (host.fitFrameCount >= 6) {
                    Face3DWrapper.markCapture();
                    host.fitFrameCount = 0;
                    new Thread(new CapturePhotoTask(host)).start();
                } else {
                    FaceCaptureFragment.setFrameProcessing(host, true);
                }
            }
        });

        croppedBitmap.recycle();
        rotatedBitmap.recycle();
    }
}
