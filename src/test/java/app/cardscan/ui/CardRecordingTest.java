/*
 * Drives the card screen under Robolectric with recording enabled. setUp registers a pass-through
 * "video/avc" encoder, applies the back camera fixture and a preview surface, then opens camera
 * "0" and drains the camera thread and the main looper so the camera is open before each test. The
 * tests cover the confirmed card returning a video file, the still capture closing images left in
 * the JPEG reader, and the idle timeout dialog leading back to the card guide.
 */
package app.cardscan.ui;

import static testing.Fixtures.backCamera;
import static testing.Fixtures.card;
import static testing.Fixtures.previewSurface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CameraManager;
import android.provider.Settings;
import android.widget.TextView;

import app.idcapture.DialogHelper;

import com.telviren.idg.sdk.activity.VnptOcrActivity;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

import res.StringIds;
import res.ViewIds;
import util.ImageConverter;

/** IS_ENABLE_RECORDING_OCR: the card screen records its frames into the returned video, and times out after 45 s. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardFrameListenerTest.FrameReader.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardRecordingTest {

    /**
     * Bytes of one 1280x720 NV12 frame: a full Y plane plus half as many interleaved chroma bytes,
     * 921,600 + 460,800 = 1,382,400.
     */
    private static final int FRAME = 1280 * 720 * 3 / 2;
    private final Rect savedPreviewRect = CardCameraFragment.previewRect;
    private VnptOcrActivity activity;
    private CardCameraFragment camera;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A fixed ANDROID_ID so Settings.Secure returns a value under Robolectric.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Cleared so the timeout test reads only a dialog shown during this run.
        DialogHelper.currentDialog = null;
        // The stand-in encoder passes each NV12 frame through as its encoded sample.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> out.put(in)));
        backCamera();
        activity = Robolectric.buildActivity(VnptOcrActivity.class, new Intent(app, VnptOcrActivity.class)
                .putExtra("DOCUMENT_TYPE", 2).putExtra("IS_SHOW_TUTORIAL", false)
                .putExtra("IS_TURN_OFF_CALL_SERVICE", true).putExtra("IS_ENABLE_RECORDING_OCR", true)).setup().get();
        camera = activity.ocrController;
        // As once its preview surface exists on a device: the card camera opens the back lens and starts the video.
        previewSurface(camera);
        // Draining the camera thread, then the main looper, lets the open callbacks finish before
        // any test starts.
        camera.openCamera(app.getSystemService(CameraManager.class), "0", camera.cameraHandler);
        shadowOf(camera.cameraHandler.getLooper()).idle();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        CardCameraFragment.previewRect = savedPreviewRect;
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void confirmedCardWritesTheKeptFramesToTheReturnedVideo() {
        // Three blank 320x180 frames give the recorder a known count for the size check below.
        for (int i = 0; i < 3; i++) {
            // As the frame listener keeps them (see CardFrameListenerTest).
            camera.capturedFrames.add(Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        }
        // Reports both card images as captured before the confirm click.
        activity.cardScanFragment.onCardImagesCaptured(card(), card());
        ShadowLooper.idleMainLooper();
        // The confirm click leads to work on the activity's background thread, so that looper is
        // drained before the main one that delivers the result.
        activity.cardScanFragment.captureLayout.performClick();
        shadowOf(activity.backgroundThread.getLooper()).idle();
        ShadowLooper.idleMainLooper();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File video = new File(shadowOf(activity).getResultIntent().getStringExtra("VIDEO_RECORDING_OCR_PATH"));
        // Each kept frame passes through the encoder as one FRAME-byte sample, so three frames
        // need at least 3 * 1,382,400 = 4,147,200 bytes.
        assertTrue(video + " " + video.length(), video.length() >= 3 * FRAME);
    }

    @Test
    public void stillCaptureFirstClosesTheJpegsLeftInItsReader() {
        CardFrameListenerTest.YuvFrame first = new CardFrameListenerTest.YuvFrame(new Rect());
        CardFrameListenerTest.YuvFrame second = new CardFrameListenerTest.YuvFrame(new Rect());
        // Two leftover images wait in the shared queue for acquireNextImage to hand out.
        Collections.addAll(CardFrameListenerTest.FrameReader.leftover, first, second);
        // Robolectric's preview surface is never valid, so the session holds the still reader alone.
        camera.createSession(camera.cameraDevice, List.of(camera.jpegReader.getSurface()), camera.cameraHandler);
        shadowOf(camera.cameraHandler.getLooper()).idle();
        camera.captureFrame();
        // Both must be closed once captureFrame returns.
        assertTrue(first.closed && second.closed);
    }

    @Test
    public void frameAfter45IdleSecondsAsksThenReturnsToTheGuide() {
        CardCameraFragment.previewRect = new Rect(0, 0, 4, 4);
        // The last activity on the card screen was 46 s ago.
        camera.lastActivityTime -= 46_000;
        // An all-red frame over the whole 8x6 image; the idle check, not its content, drives this
        // test.
        CardFrameListenerTest.FrameReader.next = new CardFrameListenerTest.YuvFrame(new Rect(0, 0, 8, 6));
        new CardFrameListener(camera, new ImageConverter(activity)).onImageAvailable(camera.frameReader);
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = DialogHelper.currentDialog;
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(StringIds.infoTitle), ((TextView) dialog.findViewById(ViewIds.tvTitle)).getText().toString());
        // Cancel leaves the dialog for the card guide, installed as "UIFragment" with a new camera
        // controller.
        dialog.findViewById(ViewIds.btnCancel).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("UIFragment") instanceof HelpCardGuideFragment);
        assertNotSame(camera, activity.ocrController);
    }
}
