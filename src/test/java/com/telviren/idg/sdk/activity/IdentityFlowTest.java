/*
 * Runs the whole identity flow the way the Flutter host starts it. A call on the e_kyc_sdk channel
 * makes MainActivity start VnptIdentityActivity for a result, and launch copies that Intent and
 * points it at the test server. The helpers step through the screens in order: card guide,
 * optional QR scan, front and rear card, face help and face camera. Each camera's picture is fed
 * in where the camera hands it on, and result checks that the run finished with LAST_STEP Done.
 * Result extras are matched to the server call that produced them by its index in the recorded
 * order.
 */
package com.telviren.idg.sdk.activity;

import static testing.Fixtures.card;
import static testing.Fixtures.answer;
import static testing.Fixtures.assertFiles;
import static testing.Fixtures.click;
import static testing.Fixtures.faceStills;
import static testing.Fixtures.hash;
import static testing.Fixtures.paths;
import static testing.Fixtures.settle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import app.cardscan.ui.BasicGuideFragment;
import app.cardscan.ui.PortraitCameraFragment;
import app.cardscan.ui.CaptureFragment;
import app.cardscan.ui.CardCaptureFragment;
import app.cardscan.ui.CardScanFragment;
import app.cardscan.ui.HelpCardGuideFragment;
import app.cardscan.ui.QrScanFragment;
import app.facecapture.HelpFragment;
import app.idcapture.GlobalState;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zenmenia.mobilecustomer.MainActivity;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import res.ViewIds;
import sdk.result.IdgApi;
import stubs.server.EkycServer;

/**
 * The full identity check as MainActivity starts it, screen by screen against the stand-in server.
 * Robolectric's cameras give no pictures: each camera's picture is handed in where the camera hands
 * it on (the card screens' intake, the face camera's captured files).
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityFlowTest {

    /**
     * Paths used to spell out the expected call orders below.
     */
    private static final String ADD = "/file-service/v1/addFile", CARD = "/ai/v1/card/liveness", OCR = "/ai/v1/ocr/id";

    private final String baseUrl = IdgApi.baseUrl;
    private EkycServer server;
    private MainActivity host;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        server = EkycServer.start(0);
        // Built once per test as the host whose Flutter engine receives the channel calls that
        // launch relies on.
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        IdgApi.baseUrl = baseUrl;
        // Put back to 60 for later tests, since the timeout test passes TIMEOUT_CALL_API 1.
        GlobalState.apiTimeoutSeconds = 60;
    }

    /** The Intent MainActivity starts for a Dart call, pointed at the stand-in server. */
    private Intent launch(String method) {
        // The method name decides which flow MainActivity starts, start_eKyc or
        // start_eKyc_cccd_chip, and the three strings are the call's arguments.
        host.getFlutterEngine().getDartExecutor().getBinaryMessenger().call("e_kyc_sdk", method, List.of("id", "key", "access"));
        // A copy of the recorded Intent, so the extras added here and by tests do not change the
        // original.
        return new Intent(shadowOf(host).getNextStartedActivityForResult().intent).putExtra("CHANGE_BASE_URL", server.url());
    }

    private static VnptIdentityActivity start(Intent intent) {
        VnptIdentityActivity activity = Robolectric.buildActivity(VnptIdentityActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Fragment ui(VnptIdentityActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("UIFragment");
    }

    /** The card camera's picture, handed to the screen's intake as Camera2 hands it on. */
    private static void picture(VnptIdentityActivity activity) {
        // Front and rear screens share the UIFragment tag, so the screen's type picks the intake;
        // one card() bitmap serves as both the full and the cropped image.
        if (ui(activity) instanceof CardScanFragment) {
            ((CardScanFragment) ui(activity)).onCardImagesCaptured(card(), card());
        } else {
            ((CardCaptureFragment) ui(activity)).onFramesCaptured(card(), card());
        }
        ShadowLooper.idleMainLooper();
    }

    /** Front picture and confirm, then the rear the same for two-sided documents. */
    private static void cardSides(VnptIdentityActivity activity, boolean rear) {
        picture(activity);
        click(((CardScanFragment) ui(activity)).captureLayout);
        if (rear) {
            picture(activity);
            click(((CardCaptureFragment) ui(activity)).captureButton);
        }
        // settle lets the upload, liveness and OCR calls the confirm started run their course
        // before the next screen is used.
        settle(activity);
    }

    /** Face help, then the face camera ends with its far, near and 3D files as its stills leave them. */
    private static void face(VnptIdentityActivity activity) throws Exception {
        click(((HelpFragment) ui(activity)).overlayLayout);
        app.facecapture.CameraFragment camera = activity.livenessController;
        // The overlay click must already have swapped in the face capture screen before the stills
        // are fed in.
        assertTrue(ui(activity) instanceof app.facecapture.CaptureFragment);
        faceStills(activity, camera);
        settle(activity);
    }

    private static Intent result(VnptIdentityActivity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Done shows the flow ran to its end and did not stop at an earlier step.
        assertEquals("Done", result.getStringExtra("LAST_STEP"));
        return result;
    }

    @Test
    public void idCardAdvancedFaceRunsEveryCheckAndReturnsTheirAnswers() throws Exception {
        VnptIdentityActivity activity = start(launch("start_eKyc"));
        click(((HelpCardGuideFragment) ui(activity)).nextButton);
        cardSides(activity, true);
        assertTrue(ui(activity) instanceof HelpFragment);
        face(activity);

        Intent result = result(activity);
        // Index trace for a two-sided card with the advanced face flow: 0 and 2 are the front and
        // rear uploads, 1 and 3 their card liveness, 4 is OCR, 5 to 7 are the far, near and 3D
        // uploads, and 8 to 10 are compare, mask and liveness-3d; every answer and hash lookup
        // below uses these numbers.
        assertEquals(List.of(ADD, CARD, ADD, CARD, OCR, ADD, ADD, ADD, "/ai/v1/face/compare", "/ai/v1/face/mask",
                "/ai/v1/face/liveness-3d"), paths(server));
        assertEquals(answer(server, 4), result.getStringExtra("INFO_RESULT"));
        assertEquals(answer(server, 1), result.getStringExtra("LIVENESS_CARD_FRONT_RESULT"));
        assertEquals(answer(server, 3), result.getStringExtra("LIVENESS_CARD_REAR_RESULT"));
        assertEquals(answer(server, 8), result.getStringExtra("COMPARE_RESULT"));
        assertEquals(answer(server, 9), result.getStringExtra("MASKED_FACE_RESULT"));
        assertEquals(answer(server, 10), result.getStringExtra("LIVENESS_FACE_RESULT"));
        assertEquals(hash(server, 0), result.getStringExtra("HASH_FRONT"));
        assertEquals(hash(server, 2), result.getStringExtra("HASH_REAR"));
        assertEquals(hash(server, 5), result.getStringExtra("HASH_FAR_PORTRAIT"));
        assertEquals(hash(server, 6), result.getStringExtra("HASH_NEAR_PORTRAIT"));
        assertEquals(hash(server, 7), result.getStringExtra("HASH_SCAN3D_PORTRAIT"));
        assertFiles(result, "FRONT_IMAGE", "FRONT_IMAGE_FULL", "REAR_IMAGE", "REAR_IMAGE_FULL",
                "PORTRAIT_FAR_IMAGE", "PORTRAIT_NEAR_IMAGE", "PORTRAIT_SCAN3D");
        // crop_param and client_session are taken from the OCR request at index 4 and must come
        // back unchanged.
        Map<String, Object> ocr = server.received.get(4).fields;
        assertEquals(ocr.get("crop_param"), result.getStringExtra("CROP_PARAM"));
        assertEquals(ocr.get("client_session"), result.getStringExtra("CLIENT_SESSION_RESULT"));
        // A run in which every call succeeded returns no NETWORK_PROBLEM extra at all.
        assertFalse(result.hasExtra("NETWORK_PROBLEM"));
    }

    @Test
    public void chipCardScansTheQrCodeFirstAndReturnsItsTextToThatRunOnly() throws Exception {
        VnptIdentityActivity activity = start(launch("start_eKyc_cccd_chip"));
        click(((HelpCardGuideFragment) ui(activity)).nextButton);
        String code = "012345678901|a|b|c|d|e|20200101";
        ((QrScanFragment) ui(activity)).handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        ShadowLooper.idleMainLooper();
        // Confirming the QR dialog moves on to the front card screen.
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.txvOK));
        cardSides(activity, true);
        face(activity);

        Intent result = result(activity);
        assertEquals(code, result.getStringExtra("QR_CODE_RESULT"));
        // The chip run still takes a rear side, so its full rear image exists.
        assertFiles(result, "REAR_IMAGE_FULL");

        // A later passport run has no QR step and returns no code.
        activity = start(launch("start_eKyc").putExtra("DOCUMENT_TYPE", 2));
        // The passport run follows the chip run in the same test, so this shows that the scanned
        // code does not carry over into a later run.
        click(((HelpCardGuideFragment) ui(activity)).nextButton);
        cardSides(activity, false);
        face(activity);
        assertFalse(result(activity).hasExtra("QR_CODE_RESULT"));
    }

    @Test
    public void standardModeWithDriverLicenceSkipsTheRearAndTakesOnePortrait() throws Exception {
        // With VERSION_SDK 1 the face part uses the basic guide and portrait camera, and with
        // DOCUMENT_TYPE 4 the OCR call carries type 6 with no rear side.
        VnptIdentityActivity activity = start(launch("start_eKyc").putExtra("VERSION_SDK", 1).putExtra("DOCUMENT_TYPE", 4));
        click(((HelpCardGuideFragment) ui(activity)).nextButton);
        cardSides(activity, false);
        click(((BasicGuideFragment) ui(activity)).nextButton);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("CameraFragment") instanceof PortraitCameraFragment);
        // The Camera2 still hands the portrait band and the full frame to the capture screen.
        CaptureFragment portrait = (CaptureFragment) ui(activity);
        portrait.onBitmapCaptured(card());
        portrait.onOcrFrameProcessed(card());
        ShadowLooper.idleMainLooper();
        click(portrait.requireView().findViewById(ViewIds.confirm_button));
        settle(activity);

        Intent result = result(activity);
        // Standard mode uploads a single portrait at index 3 and ends with plain face liveness
        // instead of liveness-3d.
        assertEquals(List.of(ADD, CARD, OCR, ADD, "/ai/v1/face/compare", "/ai/v1/face/mask", "/ai/v1/face/liveness"), paths(server));
        assertEquals(6, server.received.get(2).fields.get("type"));
        assertFalse(result.hasExtra("REAR_IMAGE_FULL"));
        assertEquals(hash(server, 3), result.getStringExtra("HASH_PORTRAIT"));
        assertFiles(result, "FRONT_IMAGE_FULL", "PORTRAIT_IMAGE", "PORTRAIT_IMAGE_FULL");
    }

    @Test
    public void serverThatDoesNotAnswerEndsWithNetworkProblem() throws Exception {
        // A socket that is bound but never accepting lets calls connect and then hang with no
        // reply, so the 1-second TIMEOUT_CALL_API ends each one.
        try (ServerSocket silent = new ServerSocket(0)) {
            VnptIdentityActivity activity = start(launch("start_eKyc")
                    .putExtra("CHANGE_BASE_URL", "http://127.0.0.1:" + silent.getLocalPort()).putExtra("TIMEOUT_CALL_API", 1));
            click(((HelpCardGuideFragment) ui(activity)).nextButton);
            cardSides(activity, true);
            face(activity);

            Intent result = result(activity);
            // Calls that time out still let the flow finish with RESULT_OK and Done, but mark
            // NETWORK_PROBLEM as timeout and leave INFO_RESULT empty.
            assertEquals("timeout", result.getStringExtra("NETWORK_PROBLEM"));
            assertEquals("", result.getStringExtra("INFO_RESULT"));
        }
    }
}
