/*
 * Robolectric tests for the card-scanning screens, each run on an activity built in setUp with
 * camera permission granted, a set ANDROID_ID and intent extras that turn the tutorial off. The
 * tests call fragment callbacks directly (onCardImagesCaptured, onFramesCaptured,
 * onCardStateChanged, applyCardSize) and then idle the main looper so that posted UI work runs
 * before anything is asserted. A CameraCaptureSession subclass is placed in the controller's
 * captureSession, so a test can see whether the repeating request was stopped.
 */
package app.cardscan.ui;

import static testing.Fixtures.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import ai.icenter.face3d.native_lib.Utils;
import app.idcapture.GlobalState;

import com.telviren.idg.sdk.activity.VnptOcrActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import res.ViewIds;

/** The card screen takes the camera's picture through its intake: a blank one is refused, a card goes to the preview. */
@RunWith(RobolectricTestRunner.class)
public class CardScreensTest {

    /**
     * Built again before each test, so fragments from one test never carry over into the next.
     */
    private VnptOcrActivity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before buildActivity, so the permission is already in place when setup() drives
        // the activity through its lifecycle.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Written to the shadowed secure settings before the activity starts, so any read of it
        // during creation returns this string.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Intent intent = new Intent(app, VnptOcrActivity.class)
                .putExtra("IS_SHOW_TUTORIAL", false).putExtra("IS_TURN_OFF_CALL_SERVICE", true)
                .putExtra("TYPE_VALIDATE_DOCUMENT", 1);
        // setup() runs create, start, post-create, resume and visible in one go, and get() returns
        // the resumed activity.
        activity = Robolectric.buildActivity(VnptOcrActivity.class, intent).setup().get();
        // Runs what startup posted to the main looper, so the fragments read in the tests are in
        // place.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void blankPictureIsRefusedWithBottomDialogAndARetakeIsAccepted() {
        Session session = new Session();
        // Swapped in before the capture, so its stopped flag can show that refusing the picture
        // stopped the repeating preview request.
        activity.ocrController.captureSession = session;
        CardScanFragment front = activity.cardScanFragment;
        // A uniform grey 200x150 bitmap with no content at all, which is the blank picture the
        // screen is expected to refuse.
        Bitmap blank = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xff808080);

        // The second argument is an immutable copy, so the two pictures are distinct objects with
        // identical pixels.
        front.onCardImagesCaptured(blank, blank.copy(Bitmap.Config.ARGB_8888, false));
        ShadowLooper.idleMainLooper();
        assertTrue(session.stopped);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(ViewIds.btnScreen));
        // The preview stays hidden because the refused picture never reaches it.
        assertEquals(View.GONE, front.previewContainer.getVisibility());

        // A second call on the same fragment after the refusal: the fixture card is accepted, so
        // the screen takes input again while the dialog is up.
        front.onCardImagesCaptured(card(), card());
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, front.previewContainer.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void confirmedSidesLeaveNoRecycledPictureOnScreen() {
        // Set on the shared GlobalState so that confirming a side runs with the watermark enabled.
        GlobalState.enableWatermark = true;
        // Native graphics mode makes draw() render real pixels; drawing a recycled bitmap throws,
        // and that throw is the only way this test can fail.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        CardScanFragment front = activity.cardScanFragment;
        front.onCardImagesCaptured(card(), card());
        ShadowLooper.idleMainLooper();
        // Clicking the capture layout confirms the front side, and the preview is drawn at once,
        // before the looper runs any posted work.
        front.captureLayout.performClick();
        front.previewImage.draw(canvas);
        ShadowLooper.idleMainLooper();

        CardCaptureFragment rear = activity.cardCaptureFragment;
        rear.onFramesCaptured(card(), card());
        ShadowLooper.idleMainLooper();
        rear.captureButton.performClick();
        // The rear confirm runs its work on the fragment's background thread, so that thread's
        // looper is idled rather than the main one.
        shadowOf(rear.backgroundThread.getLooper()).idle();
        // No assertion follows: the test passes as long as neither draw throws.
        rear.previewImage.draw(canvas);
    }

    @Test
    public void statusAfterTheRearViewIsGoneIsDropped() {
        CardScanFragment front = activity.cardScanFragment;
        front.onCardImagesCaptured(card(), card());
        ShadowLooper.idleMainLooper();
        front.captureLayout.performClick();
        ShadowLooper.idleMainLooper();
        CardCaptureFragment rear = activity.cardCaptureFragment;
        // commitNow detaches at once, destroying the rear fragment's view, so the status below
        // arrives with no view to update.
        activity.getSupportFragmentManager().beginTransaction().detach(rear).commitNow();
        // The test passes if this call and the looper run after it throw nothing.
        rear.onCardStateChanged(Utils.Status.CARD_BLUR, true);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cardSizingBeforeTheCameraHasBoundsKeepsFullWidth() {
        CardScanFragment front = activity.cardScanFragment;
        // A newly constructed camera fragment has never been laid out, so it has no bounds to size
        // the card against.
        front.applyCardSize(new CardCameraFragment());
        // Both views keep MATCH_PARENT (-1) widths instead of a width worked out from empty
        // bounds.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, front.cardPreviewView.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, front.bottomPanel.getLayoutParams().width);
    }

    /** Stands for the capture session of the card camera, which Robolectric's camera never opens. */
    private static class Session extends CameraCaptureSession {
        /**
         * Set only by stopRepeating; every other override does nothing or returns null, 0 or
         * false.
         */
        boolean stopped;
        @Override public void stopRepeating() { stopped = true; }
        @Override public void abortCaptures() {}
        @Override public CameraDevice getDevice() { return null; }
        @Override public void prepare(Surface surface) {}
        @Override public void prepare(int maxCount, Surface surface) {}
        @Override public void tearDown(Surface surface) {}
        @Override public void finalizeOutputConfigurations(List<OutputConfiguration> configs) {}
        @Override public int capture(CaptureRequest r, CaptureCallback c, Handler h) { return 0; }
        @Override public int captureBurst(List<CaptureRequest> r, CaptureCallback c, Handler h) { return 0; }
        @Override public int setRepeatingRequest(CaptureRequest r, CaptureCallback c, Handler h) { return 0; }
        @Override public int setRepeatingBurst(List<CaptureRequest> r, CaptureCallback c, Handler h) { return 0; }
        @Override public boolean isReprocessable() { return false; }
        @Override public Surface getInputSurface() { return null; }
        @Override public void close() {}
    }
}
