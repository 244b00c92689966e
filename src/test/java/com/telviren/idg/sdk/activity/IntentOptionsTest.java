/*
 * Drives the SDK activities under Robolectric with chosen Intent extras and checks what each
 * option changes, both in the requests the local EkycServer records and in the result Intent.
 * setUp grants the camera permission, fixes a device id and starts the server. start points each
 * activity at that server through CHANGE_BASE_URL and idles the main looper so work posted during
 * startup runs. result settles the activity and requires a finishing activity with RESULT_OK
 * before its extras are read. tearDown stops the server and restores the static IdgApi.baseUrl so
 * one test's base URL cannot leak into the next.
 */
package com.telviren.idg.sdk.activity;

import static testing.Fixtures.card;
import static testing.Fixtures.click;
import static testing.Fixtures.settle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.facecapture.CameraFragment;
import app.facecapture.CaptureFragment;
import app.facecapture.HelpFragment;
import app.facecapture.RestartCaptureTask;
import app.facecapture.VideoGuideFragment;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import sdk.result.IdgApi;
import stubs.server.EkycServer;
import util.FileUtils;

/** Options the SDK activities read from their Intent, each through the activity it changes. */
@RunWith(RobolectricTestRunner.class)
public class IntentOptionsTest {

    /**
     * Captured when the test instance is made, before any activity runs, so tearDown has the value
     * to put back into the static IdgApi.baseUrl.
     */
    private final String baseUrl = IdgApi.baseUrl;
    private EkycServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting CAMERA up front keeps the activities from stopping at the runtime permission
        // request, which SdkDialogsTest covers on its own.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Fixes ANDROID_ID so the device identifier the SDK reads has a known value in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Port 0 lets the server bind any free port; url() then reports the address the activities
        // are pointed at.
        server = EkycServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
        IdgApi.baseUrl = baseUrl;
    }

    /**
     * setClass ties the caller's extras to the activity type, and CHANGE_BASE_URL sends its
     * network calls to the local server. setup() runs create through resume, and idling the main
     * looper afterwards runs whatever the activity posted while starting.
     */
    private <T extends BaseIdgActivity> T start(Class<T> type, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), type).putExtra("CHANGE_BASE_URL", server.url());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Returns null when no fragment with that tag is attached, which the tests use to prove a
     * screen is not shown yet.
     */
    private static Fragment tagged(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * settle runs the activity's pending work first; only then are finishing and RESULT_OK
     * checked, so callers read extras from a completed flow.
     */
    private static Intent result(BaseIdgActivity activity) {
        settle(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /**
     * With the call service turned off, the rear capture still finishes: no request reaches the
     * server, no loading dialog is made, and the hash and card-liveness extras stay absent, yet
     * the full rear image is written to a non-empty file.
     */
    @Test
    public void turnedOffServiceMakesNoRequestYetTheRearSideEnds() {
        VnptRearActivity activity = start(VnptRearActivity.class, new Intent()
                .putExtra("IS_CHECK_LIVENESS_CARD", true).putExtra("IS_TURN_OFF_CALL_SERVICE", true));
        // Feeds two card bitmaps as the capture callback would receive them, then idles so
        // whatever that callback posts runs before the capture button is clicked.
        activity.cardCaptureFragment.onFramesCaptured(card(), card());
        ShadowLooper.idleMainLooper();
        click(activity.cardCaptureFragment.captureButton);

        Intent data = result(activity);
        assertTrue(server.received.isEmpty());
        assertNull(activity.loadingDialog);
        assertNull(data.getStringExtra("HASH_REAR"));
        assertNull(data.getStringExtra("LIVENESS_CARD_REAR_RESULT"));
        assertTrue(new File(data.getStringExtra("REAR_IMAGE_FULL")).length() > 0);
    }

    /**
     * In watermark mode exactly three requests reach the server, with card liveness second and ID
     * OCR third. Every request carries the partner header built from KEY_HEADER_REQUEST and
     * VALUE_HEADER_REQUEST, and none carries a Token-id header, even though TOKEN_ID is given.
     */
    @Test
    public void watermarkModeSendsAndReturnsTheTokenOfTheNativeCardProcessing() {
        VnptOcrActivity activity = start(VnptOcrActivity.class, new Intent().putExtra("DOCUMENT_TYPE", 2)
                .putExtra("IS_SHOW_TUTORIAL", false).putExtra("IS_CHECK_LIVENESS_CARD", true)
                .putExtra("IS_ENABLE_WATERMARK", true).putExtra("TOKEN_ID", "id-1").putExtra("IS_ENABLE_AUTHENTICATE", true)
                .putExtra("KEY_HEADER_REQUEST", "X-Partner").putExtra("VALUE_HEADER_REQUEST", "p9"));
        activity.cardScanFragment.onCardImagesCaptured(card(), card());
        ShadowLooper.idleMainLooper();
        click(activity.cardScanFragment.captureLayout);

        Intent data = result(activity);
        String token = data.getStringExtra("TOKEN_WATERMARK_RESULT");
        assertEquals(3, server.received.size());
        assertEquals("/ai/v1/card/liveness", server.received.get(1).path);
        assertEquals("/ai/v1/ocr/id", server.received.get(2).path);
        // Any request that sends a token field must send the same token the result returns under
        // TOKEN_WATERMARK_RESULT, and the OCR request must send one.
        for (EkycServer.Received r : server.received) {
            if (r.fields.containsKey("token")) assertEquals(token, r.fields.get("token"));
            assertEquals("p9", r.headers.get("X-Partner"));
            assertFalse(r.headers.containsKey("Token-id"));
        }
        assertTrue(server.received.get(2).fields.containsKey("token"));
    }

    /**
     * In both help modes of the version-2 portrait flow, the guide sits under the UIFragment tag
     * with no camera yet. Mode 1 is a HelpFragment passed by tapping its overlay, and mode 2 a
     * VideoGuideFragment passed by its continue button. Either way, the capture screen and the
     * CameraFragment follow.
     */
    @Test
    public void helpVersionsOneAndTwoLeadOnToTheFaceCapture() {
        // Each pass builds a fresh activity, so the two modes share no fragment state.
        for (int mode = 1; mode <= 2; mode++) {
            VnptPortraitActivity activity = start(VnptPortraitActivity.class, new Intent().putExtra("VERSION_SDK", 2)
                    .putExtra("MODE_HELP_OVAL", mode).putExtra("IS_ENABLE_GOT_IT", true));
            Fragment help = tagged(activity, "UIFragment");
            assertNull(tagged(activity, "CameraFragment"));
            if (mode == 1) {
                HelpFragment oval = (HelpFragment) help;
                assertEquals(View.GONE, oval.helpOvalLayout.getVisibility());
                assertEquals(View.VISIBLE, oval.helpV1Layout.getVisibility());
                // No guide video is bundled, so version 1 shows its text instead.
                assertEquals(View.VISIBLE, oval.fallbackText.getVisibility());
                click(oval.overlayLayout);
            } else {
                click(((VideoGuideFragment) help).continueButton);
            }
            // The mode in the assertion message tells which pass failed.
            assertTrue(mode + "", tagged(activity, "UIFragment") instanceof CaptureFragment);
            assertTrue(tagged(activity, "CameraFragment") instanceof CameraFragment);
        }
    }

    /**
     * With MODE_VERSION_FACE_OVAL 1 and CHECK_LIVENESS_FACE 2, the flow makes one upload of
     * far_portrait.jpg, then a standard liveness call whose img field is the far hash the result
     * returns; no near hash comes back.
     */
    @Test
    public void farOnlyFaceUploadsOnePictureAndChecksIt2D() {
        VnptPortraitActivity activity = start(VnptPortraitActivity.class, new Intent().putExtra("VERSION_SDK", 2)
                .putExtra("IS_SHOW_TUTORIAL", false).putExtra("MODE_VERSION_FACE_OVAL", 1).putExtra("CHECK_LIVENESS_FACE", 2));
        CameraFragment camera = activity.livenessController;
        // The one still the far-only camera takes, as it leaves it.
        FileUtils.saveBitmap(activity, card(), "far_portrait_preview");
        // Running RestartCaptureTask on the test thread drives the camera's follow-up from that
        // recorded path, which the result then shows as the upload and the liveness call.
        camera.capturedPaths.add(FileUtils.getImagePath(activity, "far_portrait_preview"));
        new RestartCaptureTask(camera).run();

        Intent data = result(activity);
        assertEquals(2, server.received.size());
        assertEquals("far_portrait.jpg", server.received.get(0).fields.get("file"));
        EkycServer.Received liveness = server.received.get(1);
        assertEquals("/ai/v1/standard/face/liveness", liveness.path);
        assertEquals(data.getStringExtra("HASH_FAR_PORTRAIT"), liveness.fields.get("img"));
        // The liveness extra is the server's answer to that request, passed through unchanged.
        assertEquals(liveness.answer, data.getStringExtra("LIVENESS_FACE_RESULT"));
        assertNull(data.getStringExtra("HASH_NEAR_PORTRAIT"));
    }
}
