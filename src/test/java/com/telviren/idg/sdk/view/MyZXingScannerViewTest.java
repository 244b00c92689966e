package com.telviren.idg.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** QR codes reach the scanner's handler through the camera's preview callback. */
@RunWith(RobolectricTestRunner.class)
public class MyZXingScannerViewTest {

    /** Gives the device a back camera. */
    public static void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** The camera the view opened, to feed frames to its preview callback. */
    public static Camera camera(ZXingScannerView view) {
        return ReflectionHelpers.getField(view, "camera");
    }

    /** An NV21 preview frame, white, with the QR code of text drawn inside rect. */
    public static byte[] qrFrame(String text, Camera camera, Rect rect) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        int side = Math.min(rect.width(), rect.height());
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) frame[(rect.top + y) * size.width + rect.left + x] = 0;
            }
        }
        return frame;
    }

    @Test
    public void decodesInsideTheFramingRectOnly() throws Exception {
        MyZXingScannerView view = new MyZXingScannerView(RuntimeEnvironment.getApplication());
        List<String> texts = new ArrayList<>();
        view.setResultHandler(new ZXingScannerView.ResultHandler() {
            @Override
            public void handleResult(Result rawResult) {
                texts.add(rawResult.getText());
            }
        });
        addBackCamera();
        view.startCamera();
        Camera camera = camera(view);
        Camera.Size size = camera.getParameters().getPreviewSize();

        // A portrait view over a landscape preview: the view's left half is the preview's lower half.
        view.layout(0, 0, size.height, size.width);
        view.setRect(new Rect(0, 0, size.height / 2, size.width));
        Rect lower = view.getFramingRectInPreview(size.width, size.height);
        assertEquals(new Rect(0, size.height / 2, size.width, size.height), lower);
        Rect upper = new Rect(0, 0, size.width, size.height / 2);

        shadowOf(camera).invokePreviewCallback(qrFrame("outside", camera, upper));
        shadowOf(camera).invokePreviewCallback(qrFrame("inside", camera, lower));
        // One result per arming: later frames wait for resumeCameraPreview.
        shadowOf(camera).invokePreviewCallback(qrFrame("again", camera, lower));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("inside"), texts);

        view.stopCamera();
        assertTrue(shadowOf(camera).isReleased());
    }
}
