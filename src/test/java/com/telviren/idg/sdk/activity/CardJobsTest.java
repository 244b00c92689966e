/*
 * Drives the card-only activities (OCR, front, rear) against an EkycServer that records every
 * request and its answer. Camera pictures are handed straight to the screens, and the result
 * Intent is then checked against the recorded calls. intent() points CHANGE_BASE_URL at the server
 * for each run. tearDown stops the server and restores the static IdgApi.baseUrl. Among the
 * helpers, shoot feeds a picture to a card screen's intake, last finds the newest successful call
 * to a path, and hashIn reads an upload hash out of an AI call's JSON answer so that the returned
 * HASH_ extras can be matched to what the server saw. Two tests lower SDK_INT during create to
 * reach the Camera1 fragment.
 */
package com.telviren.idg.sdk.activity;

import static testing.Fixtures.backCamera;
import static testing.Fixtures.card;
import static testing.Fixtures.previewSurface;
import static testing.Fixtures.settle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.provider.Settings;

import app.cardscan.ui.CameraFragment;
import app.cardscan.ui.CardCameraFragment;
import app.cardscan.ui.CardCaptureFragment;
import app.cardscan.ui.CardScanFragment;
import app.cardscan.ui.HelpCardGuideFragment;
import app.cardscan.ui.PictureSaveCallback;
import app.cardscan.ui.QrScanFragment;
import app.idcapture.DialogHelper;
import app.idcapture.FlowStep;
import app.idcapture.GlobalState;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import res.ViewIds;
import sdk.result.IdgApi;
import stubs.server.EkycServer;

/** The card-only activities, each from its Intent through its screens to RESULT_OK, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {

    /**
     * Captured when the test object is built, before any run, so tearDown can put the static base
     * URL back after a run pointed it elsewhere.
     */
    private final String baseUrl = IdgApi.baseUrl;
    private EkycServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test keeps server.received limited to that test's calls, which the
        // index lookups such as received.get(3) and the size checks depend on.
        server = EkycServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void tearDown() {
        server.stop();
        IdgApi.baseUrl = baseUrl;
    }

    /**
     * Every card test starts from these extras: the server as base URL, card liveness checking on
     * and TYPE_VALIDATE_DOCUMENT 1. documentType varies: 5 for the chip-card run, 2 for the
     * passport runs, 1 elsewhere.
     */
    private Intent intent(Class<?> type, int documentType) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("CHANGE_BASE_URL", server.url())
                .putExtra("DOCUMENT_TYPE", documentType).putExtra("IS_CHECK_LIVENESS_CARD", true)
                .putExtra("TYPE_VALIDATE_DOCUMENT", 1);
    }

    /** The Camera2 still as CardCameraFragment hands it on: the full picture and the band it crops. */
    private static void shoot(CardCameraFragment camera, CardScanFragment front, CardCaptureFragment rear) {
        Bitmap full = card();
        // The cropped band comes from the fragment's own cropBitmap applied to the same full
        // picture, not from a second fixture; a non-null front gets the front intake, otherwise
        // the rear screen's.
        if (front != null) front.onCardImagesCaptured(full, camera.cropBitmap(full));
        else rear.onFramesCaptured(full, camera.cropBitmap(full));
        // Idled so that any work the intake posted runs before the caller clicks confirm.
        ShadowLooper.idleMainLooper();
    }

    private EkycServer.Received last(String path) {
        EkycServer.Received found = null;
        // received is scanned under its own lock in case the server appends while it is read;
        // found is overwritten on every match, so the last call to the path wins.
        synchronized (server.received) {
            for (EkycServer.Received r : server.received) if (r.path.equals(path)) found = r;
        }
        assertNotNull(path + " not called", found);
        // A call that reached the server but failed reports its path and answer instead of a bare
        // status mismatch.
        assertEquals(found.path + " -> " + found.answer, 200, found.status);
        return found;
    }

    private static Intent result(Activity activity) {
        // Confirms the run actually ended before its result is read: the activity is finishing and
        // its code is RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private static void assertFile(String path) {
        assertTrue(path, new File(path).isFile());
    }

    /** The upload hash the server gave and the same hash named in an AI call's field. */
    private static String hashIn(EkycServer.Received call, String field) throws Exception {
        // The answer's object.hashes.<field> entry holds the hash for that image field; for
        // example, hashIn(ocr, "img_front") gives the hash that must equal HASH_FRONT.
        JSONObject hash = new JSONObject(call.answer).getJSONObject("object").getJSONObject("hashes").getJSONObject(field);
        // uploaded must be true, so a hash for an image the server never received cannot pass as a
        // match.
        assertTrue(call.answer, hash.getBoolean("uploaded"));
        return hash.getString("hash");
    }

    @Test
    public void ocrChipCardScansQrThenFrontAndRearToOcrResult() throws Exception {
        VnptOcrActivity activity = Robolectric.buildActivity(VnptOcrActivity.class,
                intent(VnptOcrActivity.class, 5).putExtra("IS_ENABLE_SCAN_QR", true)).setup().get();
        ShadowLooper.idleMainLooper();
        ((HelpCardGuideFragment) activity.getSupportFragmentManager().findFragmentByTag("UIFragment")).nextButton.performClick();
        ShadowLooper.idleMainLooper();

        QrScanFragment qr = (QrScanFragment) activity.getSupportFragmentManager().findFragmentByTag("UIFragment");
        String code = "012345678901|Name|01011990|Nam|Address|01012021|20210101";
        // handleResult is the scanner's decode callback, so a Result built by hand replaces a
        // decoded frame; the same text must come back as QR_CODE_RESULT.
        qr.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        ShadowLooper.idleMainLooper();
        // The scan opens a dialog, and its OK button moves on to the front card screen read next.
        ShadowDialog.getLatestDialog().findViewById(ViewIds.txvOK).performClick();
        ShadowLooper.idleMainLooper();

        CardCameraFragment camera = (CardCameraFragment) activity.getSupportFragmentManager().findFragmentByTag("CameraFragment");
        CardScanFragment front = (CardScanFragment) activity.getSupportFragmentManager().findFragmentByTag("UIFragment");
        shoot(camera, front, null);
        front.captureLayout.performClick();
        ShadowLooper.idleMainLooper();
        CardCaptureFragment rear = (CardCaptureFragment) activity.getSupportFragmentManager().findFragmentByTag("UIFragment");
        // Once the front is confirmed, the same camera fragment is switched to facing 1, the rear
        // side, before the rear picture is taken.
        assertEquals(1, camera.facing);
        shoot(camera, null, rear);
        rear.captureButton.performClick();
        settle(activity);

        Intent data = result(activity);
        EkycServer.Received ocr = last("/ai/v1/ocr/id");
        assertEquals(ocr.answer, data.getStringExtra("INFO_RESULT"));
        // DOCUMENT_TYPE 5 is sent as type 9, while the passport runs send DOCUMENT_TYPE 2 as type
        // 5, so the extra is mapped before it reaches the OCR call.
        assertEquals(9, ocr.fields.get("type"));
        assertEquals(data.getStringExtra("HASH_FRONT"), hashIn(ocr, "img_front"));
        assertEquals(data.getStringExtra("HASH_REAR"), hashIn(ocr, "img_back"));
        assertEquals(ocr.fields.get("crop_param"), data.getStringExtra("CROP_PARAM"));
        assertEquals(ocr.fields.get("client_session"), data.getStringExtra("CLIENT_SESSION_RESULT"));
        // Indices follow the order the server received the calls: index 1 holds the front card
        // liveness and index 3 the rear one, as the hash checks below confirm.
        EkycServer.Received liveness = server.received.get(3);
        assertEquals("/ai/v1/card/liveness", liveness.path);
        assertEquals(data.getStringExtra("HASH_REAR"), hashIn(liveness, "img"));
        assertEquals(liveness.answer, data.getStringExtra("LIVENESS_CARD_REAR_RESULT"));
        assertEquals(data.getStringExtra("HASH_FRONT"), hashIn(server.received.get(1), "img"));
        assertEquals(server.received.get(1).answer, data.getStringExtra("LIVENESS_CARD_FRONT_RESULT"));
        // Each of the four image extras must name a file that exists on disk, cropped and full for
        // both sides.
        for (String key : new String[]{"FRONT_IMAGE", "FRONT_IMAGE_FULL", "REAR_IMAGE", "REAR_IMAGE_FULL"}) {
            assertFile(data.getStringExtra(key));
        }
        assertEquals(code, data.getStringExtra("QR_CODE_RESULT"));
        assertEquals(FlowStep.Done.getValue(), data.getStringExtra("LAST_STEP"));
    }

    @Test
    public void ocrPassportBackToGuideThenEndsAfterFrontWithoutRear() throws Exception {
        VnptOcrActivity activity = Robolectric.buildActivity(VnptOcrActivity.class,
                intent(VnptOcrActivity.class, 2).putExtra("IS_SHOW_TUTORIAL", false)).setup().get();
        ShadowLooper.idleMainLooper();
        // Kept so the test can prove that the camera fragment is replaced, not reused, after going
        // back to the guide.
        CardCameraFragment first = activity.ocrController;
        // The header goes back to the guide and drops the camera; the guide's next brings a new one.
        activity.cardScanFragment.headerText.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("UIFragment") instanceof HelpCardGuideFragment);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CameraFragment"));
        activity.cardGuideFragment.nextButton.performClick();
        // Idled with a one-second window so that work posted with a delay of up to a second also
        // runs before the new fragment is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Reference inequality shows a new fragment was created, and isResumed shows it went
        // through its lifecycle.
        assertTrue(activity.ocrController != first && activity.ocrController.isResumed());
        shoot(activity.ocrController, activity.cardScanFragment, null);
        activity.cardScanFragment.captureLayout.performClick();
        settle(activity);

        Intent data = result(activity);
        EkycServer.Received ocr = last("/ai/v1/ocr/id");
        assertEquals(ocr.answer, data.getStringExtra("INFO_RESULT"));
        assertEquals(5, ocr.fields.get("type"));
        // A one-sided document sends no img_back field, returns no rear extras and makes three
        // calls in all.
        assertFalse(ocr.fields.containsKey("img_back"));
        assertEquals(data.getStringExtra("HASH_FRONT"), hashIn(ocr, "img_front"));
        assertFile(data.getStringExtra("FRONT_IMAGE_FULL"));
        assertNull(data.getStringExtra("REAR_IMAGE"));
        assertNull(data.getStringExtra("HASH_REAR"));
        assertEquals(3, server.received.size());
    }

    @Test
    public void frontPassportGoesFromGuideToFrontOcrOfItsType() throws Exception {
        VnptFrontActivity activity = Robolectric.buildActivity(VnptFrontActivity.class,
                intent(VnptFrontActivity.class, 2)).setup().get();
        ShadowLooper.idleMainLooper();
        activity.cardGuideFragment.nextButton.performClick();
        ShadowLooper.idleMainLooper();
        CardScanFragment front = activity.cardScanFragment;
        assertTrue(front.isResumed());
        shoot(activity.ocrController, front, null);
        front.captureLayout.performClick();
        settle(activity);

        Intent data = result(activity);
        // The front activity calls the /front OCR path instead of /ai/v1/ocr/id, with type 5 for
        // DOCUMENT_TYPE 2 as in the OCR activity.
        EkycServer.Received ocr = last("/ai/v1/ocr/id/front");
        assertEquals(ocr.answer, data.getStringExtra("INFO_RESULT"));
        assertEquals(5, ocr.fields.get("type"));
        assertEquals(data.getStringExtra("HASH_FRONT"), hashIn(ocr, "img_front"));
        assertEquals(ocr.fields.get("crop_param"), data.getStringExtra("CROP_PARAM"));
        assertEquals(ocr.fields.get("client_session"), data.getStringExtra("CLIENT_SESSION_RESULT"));
        assertEquals(last("/ai/v1/card/liveness").answer, data.getStringExtra("LIVENESS_CARD_FRONT_RESULT"));
        assertFile(data.getStringExtra("FRONT_IMAGE"));
        assertFile(data.getStringExtra("FRONT_IMAGE_FULL"));
        assertEquals(FlowStep.Done.getValue(), data.getStringExtra("LAST_STEP"));
    }

    @Test
    public void frontAndRearOpenTheCardCameraWhenItIsGrantedAtTheFirstPrompt() {
        Application app = RuntimeEnvironment.getApplication();
        CameraCharacteristics back = backCamera();
        String[] camera = {Manifest.permission.CAMERA};
        // Front opens on its guide, Rear on its capture screen; both with the tutorial on.
        for (Class<? extends BaseIdgActivity> type : List.of(VnptFrontActivity.class, VnptRearActivity.class)) {
            // Denied before setup so the activity has to request the permission at runtime; it is
            // granted only after the fragment has its camera fields and surface.
            shadowOf(app).denyPermissions(camera);
            BaseIdgActivity activity = Robolectric.buildActivity(type, intent(type, 1)).setup().get();
            ShadowLooper.idleMainLooper();
            // As once the preview surface exists: the fragment knows the back lens and has a surface.
            CardCameraFragment fragment = activity.ocrController;
            // Set directly because nothing in the test creates a preview that would fill them;
            // cameraId "0" is paired with back, the back-lens characteristics from the fixture.
            fragment.cameraManager = app.getSystemService(CameraManager.class);
            fragment.cameraId = "0";
            fragment.cameraCharacteristics = back;
            previewSurface(fragment);
            shadowOf(app).grantPermissions(camera);
            // The request code is taken from the shadow's last recorded request, so the callback
            // matches the activity's own prompt.
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, camera,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            ShadowLooper.idleMainLooper();
            // The camera is opened through its own handler, so that looper is idled too; a
            // non-null cameraDevice shows the open went through.
            shadowOf(fragment.cameraHandler.getLooper()).idle();
            assertNotNull(type.getSimpleName(), fragment.cameraDevice);
        }
    }

    @Test
    public void rearOnCamera1RefusesBlankPictureThenReturnsRearSide() throws Exception {
        VnptRearActivity activity = onCamera1(Robolectric.buildActivity(VnptRearActivity.class, intent(VnptRearActivity.class, 1)));
        CameraFragment camera = (CameraFragment) activity.getSupportFragmentManager().findFragmentByTag("CameraFragment");
        // On Camera1 no ocrController exists; the card camera is the Camera1 CameraFragment under
        // the CameraFragment tag.
        assertNull(activity.ocrController);
        // Gives the fragment an open camera object, which picture() passes to the callback.
        camera.camera = Camera.open(0);

        // A uniform grey frame holds no card; the callback refuses it with a dialog and the step
        // stays at Capture_Back.
        Bitmap blank = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xff808080);
        picture(camera, blank);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertEquals(FlowStep.Capture_Back.getValue(), GlobalState.flowStep);
        // After the refusal's btnScreen is clicked, the next picture is accepted and moves the
        // step to Preview_Back.
        refused.findViewById(ViewIds.btnScreen).performClick();
        picture(camera, card());
        assertEquals(FlowStep.Preview_Back.getValue(), GlobalState.flowStep);
        activity.cardCaptureFragment.captureButton.performClick();
        settle(activity);

        Intent data = result(activity);
        EkycServer.Received liveness = last("/ai/v1/card/liveness");
        assertEquals(liveness.answer, data.getStringExtra("LIVENESS_CARD_REAR_RESULT"));
        assertEquals(data.getStringExtra("HASH_REAR"), hashIn(liveness, "img"));
        // The first recorded call uploads rear_full.jpg, so the rear's full picture is the first
        // thing sent.
        assertEquals("rear_full.jpg", server.received.get(0).fields.get("file"));
        assertFile(data.getStringExtra("REAR_IMAGE"));
        assertFile(data.getStringExtra("REAR_IMAGE_FULL"));
        assertEquals(liveness.fields.get("client_session"), data.getStringExtra("CLIENT_SESSION_RESULT"));
        // Rear makes no OCR call, so INFO_RESULT stays unset while CLIENT_SESSION_RESULT comes
        // from the liveness call.
        assertNull(data.getStringExtra("INFO_RESULT"));
    }

    /** A device without Camera2 (before API 21) gets the Camera1 card camera. */
    private static <T extends Activity> T onCamera1(ActivityController<T> controller) {
        // SDK_INT is lowered only around create() and restored in finally, so a failing create
        // cannot leave API 20 in place for later tests.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
        try {
            controller.create();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The rest of the lifecycle runs at the real SDK level, the same steps setup() takes after
        // create.
        T activity = controller.start().postCreate(null).resume().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void ocrOnCamera1AsksOnBackAndStaysWhenCancelled() {
        VnptOcrActivity activity = onCamera1(Robolectric.buildActivity(VnptOcrActivity.class,
                intent(VnptOcrActivity.class, 1).putExtra("IS_SHOW_TUTORIAL", false)));
        // ocrController is null here as well, showing the Camera1 path was taken for the OCR
        // activity.
        assertNull(activity.ocrController);
        activity.onBackPressed();
        DialogHelper.currentDialog.findViewById(ViewIds.btnCancel).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
    }

    /** The Camera1 picture callback, with the frame the fragment grabbed from its preview. */
    private static void picture(CameraFragment camera, Bitmap frame) {
        // Both bitmaps are put on the fragment first, because the callback is handed only an empty
        // byte array.
        camera.fullBitmap = frame;
        // cropBitmap gets its own immutable copy rather than sharing the fullBitmap object.
        camera.cropBitmap = frame.copy(Bitmap.Config.ARGB_8888, false);
        new PictureSaveCallback(camera).onPictureTaken(new byte[0], camera.camera);
        ShadowLooper.idleMainLooper();
    }
}
