/*
 * Robolectric tests of face capture in which both camera paths are fed drawn frames: a black
 * square centred on white, sized as a share of the frame's shorter side. Camera1 frames go in as
 * NV21 bytes through ShadowCamera's preview callback; Camera2 frames go through
 * ImageAvailableHandler with an ImageConverter whose convert paints the square. Three shadows,
 * picked per test with @Config, supply what Robolectric lacks: a JPEG still from takePicture, a
 * JPEG encoder for YuvImage and an ImageReader that always has an image. The listener appends
 * progress steps and face statuses to events, and the result callback stores its three paths in
 * result.
 */
package app.facecapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import ai.icenter.face3d.native_lib.Face3DConfig;
import ai.icenter.face3d.native_lib.Face3DWrapper;
import ai.icenter.face3d.native_lib.Utils;
import app.callback.ResultCallback;
import app.callback.ResultListener;
import app.idcapture.DialogHelper;
import app.idcapture.FaceCaptureMode;
import app.idcapture.GlobalState;
import com.telviren.idg.sdk.activity.VnptPortraitActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import util.ImageConverter;

/**
 * Face capture fed with drawn frames: a dark square on a light frame, whose size the native
 * stand-in judges (FIT, TOO_FAR, TOO_NEAR); TIME_EXCEED once the configured time limit is 0.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceCaptureTest {

    /** The device camera's still: a real JPEG instead of Robolectric's empty picture. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Counts takePicture calls; it is static because Robolectric creates the shadow, so tests
         * read it through the class and setUp resets it.
         */
        static int taken;
        /**
         * The Camera this shadow belongs to, handed back to the JPEG callback.
         */
        @RealObject Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the jpeg callback is invoked, with shutter and raw ignored, and it runs
            // synchronously, so the picture arrives before takePicture returns.
            taken++;
            // A grey 320x240 frame compressed at quality 90 gives real JPEG bytes that a decoder
            // can read.
            Bitmap still = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            still.eraseColor(Color.GRAY);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            still.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    /** Robolectric has no JPEG encoder for preview frames: this one keeps their luminance. */
    @Implements(YuvImage.class)
    public static class GrayYuvImage {
        @RealObject YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
            // Only the first w*h bytes, the Y plane of NV21, are read, so chroma is dropped.
            int w = real.getWidth(), h = real.getHeight();
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++) {
                // Each luminance byte, masked to 0..255, is copied into R, G and B: Y=16 gives
                // 16*0x010101 = 0x101010, so the pixel is 0xff101010.
                pixels[i] = 0xff000000 | (real.getYuvData()[i] & 0xff) * 0x010101;
            }
            // The rectangle is ignored and the whole frame is encoded.
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    /** The Camera2 preview reader: each acquire gives a frame, which the converter draws. */
    @Implements(ImageReader.class)
    public static class FrameReader extends ShadowImageReader {
        @Implementation
        protected Image acquireLatestImage() {
            // Never returns null, so the handler always gets an image; the image has no planes,
            // and its pixels come from the converter the test supplies. The initializer sets
            // Image's own validity flag so that checks on it accept the frame.
            return new Image() {
                { mIsImageValid = true; }
                @Override public int getFormat() { return ImageFormat.YUV_420_888; }
                @Override public int getWidth() { return 320; }
                @Override public int getHeight() { return 240; }
                @Override public long getTimestamp() { return 0; }
                @Override public int getTransform() { return 0; }
                @Override public int getScalingMode() { return 0; }
                @Override public Plane[] getPlanes() { return new Plane[0]; }
                @Override public void close() { }
            };
        }
    }

    /**
     * Progress steps and statuses in the order they arrive.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * The near, far and 3D paths from the latest callback; null until the callback fires.
     */
    private String[] result;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Reset because the static counter would otherwise keep counting across tests.
        PictureCamera.taken = 0;
    }

    /** Draws the square, share of the frame's shorter side, centred on a light background. */
    public static void paint(Bitmap bitmap, float share) {
        bitmap.eraseColor(Color.WHITE);
        // For example, a 320x240 frame with share 0.4 gives side (int)(240*0.4) = 96, left
        // (320-96)/2 = 112 and top (240-96)/2 = 72.
        int side = (int) (Math.min(bitmap.getWidth(), bitmap.getHeight()) * share);
        int left = (bitmap.getWidth() - side) / 2, top = (bitmap.getHeight() - side) / 2;
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        new Canvas(bitmap).drawRect(left, top, left + side, top + side, paint);
    }

    /** The same picture as an NV21 preview frame. */
    private static byte[] nv21(int w, int h, float share) {
        // NV21 is a full Y plane of w*h bytes followed by interleaved VU of half that size, so
        // 320x240 takes 115200 bytes.
        byte[] data = new byte[w * h * 3 / 2];
        int side = (int) (Math.min(w, h) * share), left = (w - side) / 2, top = (h - side) / 2;
        for (int i = 0; i < data.length; i++) {
            // For luma bytes, i maps to column i % w and row i / w; for chroma bytes these values
            // are computed but not used.
            int x = i % w, y = i / w;
            // Chroma bytes are 128, meaning no colour; luma is 16 inside the square and 235
            // outside, the video black and white levels, matching paint().
            data[i] = (byte) (i >= w * h ? 128 : x >= left && x < left + side && y >= top && y < top + side ? 16 : 235);
        }
        return data;
    }

    private ResultListener listener() {
        return new ResultListener() {
            @Override
            public void onProgress(int step) {
                events.add(step);
            }

            @Override
            public void onFaceAction(Utils.Status status) {
                events.add(status);
            }
        };
    }

    /**
     * Keeps only the latest call.
     */
    private final ResultCallback callback = (near, far, scan3d) -> result = new String[]{near, far, scan3d};

    /** A device whose one Camera1 camera faces the front. */
    public static void frontCameraOnly() {
        // Clears the default camera list so that index 0 is the only camera.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
    }

    /** The preview surface comes up, which opens the fragment's camera. */
    public static void surfaceCreated(FaceCaptureFragment fragment) {
        // The shadow's holder never reports surface creation by itself, so every registered
        // callback is called by hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(fragment.cameraView)).getFakeSurfaceHolder();
        // Loops over a copy, so a callback that adds or removes callbacks cannot disturb the loop.
        for (SurfaceHolder.Callback surfaceCallback : new ArrayList<>(holder.getCallbacks())) {
            surfaceCallback.surfaceCreated(holder);
        }
    }

    /** Camera1 face capture in a plain host, its camera opened by the surface. */
    private FaceCaptureFragment camera1() {
        frontCameraOnly();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FaceCaptureFragment fragment = FaceCaptureFragment.newInstance();
        // commitNow brings the fragment up to its view; the listener and callback are set before
        // surfaceCreated so they receive the first frames.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.resultListener = listener();
        fragment.resultCallback = callback;
        surfaceCreated(fragment);
        return fragment;
    }

    /** Camera1 preview frames of the drawn square through the camera's preview callback. */
    public static void preview(FaceCaptureFragment fragment, float share, int frames) {
        // Frames are built at the camera's configured preview size, so the NV21 length matches the
        // preview, and each invokePreviewCallback delivers one frame synchronously.
        Camera.Size size = fragment.camera.getParameters().getPreviewSize();
        for (int i = 0; i < frames; i++) {
            ((ShadowCamera) shadowOf(fragment.camera)).invokePreviewCallback(nv21(size.width, size.height, share));
        }
    }

    @Test
    @Config(shadows = {PictureCamera.class, GrayYuvImage.class})
    public void camera1OtherStatusesResetTheCountAndTimeExceededEndsWithoutImages() throws Exception {
        FaceCaptureFragment fragment = camera1();
        // Five fitting frames at 0.4 are followed by one too-near frame at 0.54, which sets
        // fitFrameCount back to 0.
        preview(fragment, 0.4f, 5);
        preview(fragment, 0.54f, 1);
        assertEquals(0, fragment.fitFrameCount);
        assertEquals(Utils.Status.TOO_NEAR, events.get(events.size() - 1));
        // Without that reset this would make ten fitting frames in a row; no still is taken, so
        // the count did restart.
        preview(fragment, 0.4f, 5);
        assertEquals(0, PictureCamera.taken);

        // With Face3DWrapper started on a config of 0, the next fitting frame ends the capture: no
        // still is taken, the callback gets three nulls and the camera field is cleared.
        Face3DWrapper.start(fragment.requireContext(), new Face3DConfig(0));
        preview(fragment, 0.4f, 1);
        assertEquals(0, PictureCamera.taken);
        assertTrue(result[0] == null && result[1] == null && result[2] == null);
        assertNull(fragment.camera);
    }

    /** ADVANCED face job without tutorial: the Camera2 capture under the oval screen. */
    private VnptPortraitActivity portrait() {
        VnptPortraitActivity activity = Robolectric.buildActivity(VnptPortraitActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                VnptPortraitActivity.class).putExtra("VERSION_SDK", 2).putExtra("IS_SHOW_TUTORIAL", false)).setup().get();
        ShadowLooper.idleMainLooper();
        CameraFragment camera = activity.livenessController;
        // Set directly instead of coming from a laid-out view; the 320x240 frame matches the
        // reader and the frames that frame() produces.
        camera.frameRect = new Rect(0, 0, 320, 240);
        camera.faceRect = new Rect(56, 50, 264, 189);
        camera.headRect = new Rect(0, 14, 320, 225);
        camera.ready = true;
        return activity;
    }

    /** One 320x240 reader frame whose converted picture is the drawn square. */
    public static void frame(CameraFragment camera, float share) {
        // Size and format match the image that FrameReader returns.
        ImageReader reader = ImageReader.newInstance(320, 240, ImageFormat.YUV_420_888, 2);
        // The converter ignores the image and paints the square into the output, so the share
        // alone decides the frame's content.
        new ImageAvailableHandler(camera, new ImageConverter(camera.requireContext()) {
            @Override
            public void convert(Image image, Bitmap output) {
                paint(output, share);
            }
        }).onImageAvailable(reader);
        // Lets the message update posted to the main thread run before the text is read.
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(shadows = FrameReader.class)
    public void camera2FaceStatusesShowTheirMessagesOnTheOvalScreen() {
        VnptPortraitActivity activity = portrait();
        CameraFragment camera = activity.livenessController;
        TextView message = activity.faceOverlayFragment.messageText;

        // On the 240-pixel side, 0.17 gives a 40-pixel square (too far), 0.54 gives 129 (too near)
        // and 0.4 gives 96 (fit).
        frame(camera, 0.17f);
        assertEquals(activity.getString(res.StringIds.face_too_far), message.getText().toString());
        frame(camera, 0.54f);
        assertEquals(activity.getString(res.StringIds.face_too_near), message.getText().toString());
        frame(camera, 0.4f);
        assertEquals(activity.getString(res.StringIds.face_fit), message.getText().toString());
        // The single fitting frame raises captureCount to 1, and ready stays true.
        assertEquals(1, camera.captureCount);
        assertTrue(camera.ready);
    }

    @Test
    @Config(shadows = FrameReader.class)
    public void camera2TimeExceededAsksThenStartsAgainWithoutImages() {
        VnptPortraitActivity activity = portrait();
        CameraFragment camera = activity.livenessController;
        // With a config of 0, the next fitting frame shows DialogHelper's current dialog and
        // clears ready.
        Face3DWrapper.start(activity, new Face3DConfig(0));

        frame(camera, 0.4f);
        AlertDialog dialog = DialogHelper.currentDialog;
        assertTrue(dialog.isShowing());
        assertFalse(camera.ready);
        // Cancel closes the dialog, and after the looper runs the activity holds a different
        // CameraFragment, which means the capture started again.
        dialog.findViewById(res.ViewIds.btnCancel).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertNotSame(camera, activity.livenessController);
    }

    @Test
    public void overlayWithoutItsTagLeavesModeAndStatusOnceItsViewIsGone() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CaptureFragment overlay = CaptureFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, overlay).commitNow();
        // The overlay was added with no tag and is detached before the calls, so it has no view
        // when the mode and status arrive, and mode stays 0.
        host.getSupportFragmentManager().beginTransaction().detach(overlay).commitNow();

        overlay.setMode(1);
        overlay.showFaceStatus(Utils.Status.FIT);
        assertEquals(0, overlay.mode);
    }

    @Test
    public void unrotatedStillIsSaved() throws Exception {
        CameraFragment camera = portrait().livenessController;
        Bitmap still = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        still.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // Both strides are 0 because a JPEG image has a single plane that holds the compressed
        // bytes.
        Image.Plane plane = new Image.Plane() {
            @Override public int getRowStride() { return 0; }
            @Override public int getPixelStride() { return 0; }
            // Wraps the bytes in a new buffer on each call, so every reader starts at position 0.
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(out.toByteArray()); }
        };
        Image image = new Image() {
            @Override public int getFormat() { return ImageFormat.JPEG; }
            @Override public int getWidth() { return 320; }
            @Override public int getHeight() { return 240; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[]{plane}; }
            @Override public void close() { }
        };

        // ORIENTATION_NORMAL needs no rotation; the returned file must not be empty.
        File saved = CameraFragment.saveJpeg(camera, image, ExifInterface.ORIENTATION_NORMAL);
        assertTrue(saved.length() > 0);
    }

    @Test
    public void mirroredFullFaceWithTooFewPicturesReportsNoImagesOnce() {
        // Full-face mode with the watermark on, but only one path, far.jpg, has been captured.
        GlobalState.faceMode = FaceCaptureMode.FACE_FULL.getValue();
        GlobalState.enableWatermark = true;
        CameraFragment camera = new CameraFragment();
        camera.capturedPaths.add("far.jpg");
        // Each call is recorded as one list, so the final assert also checks that the callback
        // fired exactly once.
        camera.resultCallback = (near, far, scan3d) -> events.add(Arrays.asList(near, far, scan3d));
        camera.processCapturedImages();
        // Turned back off so that later tests in the same JVM start with it off.
        GlobalState.enableWatermark = false;
        // Exactly one call, with near, far and 3D all null.
        assertEquals(List.of(Arrays.asList(null, null, null)), events);
    }
}
