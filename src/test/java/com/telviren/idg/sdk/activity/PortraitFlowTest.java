/*
 * Runs VnptPortraitActivity's face checks end to end under Robolectric, from Intent extras through
 * guide screens and camera paths to the result Intent, against a local EkycServer. Tests build the
 * activity through start or a hand-driven ActivityController kept in controller, so they can pause
 * and resume it later. opened fills a CameraFragment with the Camera2 objects a device would open,
 * and await polls while idling the main looper for work finished on other threads. result checks
 * the finishing state, the LAST_STEP marker and the returned client session; tearDown stops the
 * server, restores IdgApi.baseUrl and clears registered codecs.
 */
package com.telviren.idg.sdk.activity;

import static app.facecapture.FaceCaptureTest.frame;
import static app.facecapture.FaceCaptureTest.paint;
import static app.facecapture.FaceCaptureTest.preview;
import static testing.Fixtures.answer;
import static testing.Fixtures.assertFiles;
import static testing.Fixtures.click;
import static testing.Fixtures.faceStills;
import static testing.Fixtures.hash;
import static testing.Fixtures.paths;
import static testing.Fixtures.settle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;

import androidx.fragment.app.Fragment;

import app.cardscan.ui.BasicGuideFragment;
import app.cardscan.ui.PortraitCameraFragment;
import app.cardscan.ui.CaptureFragment;
import app.facecapture.CameraFragment;
import app.facecapture.FaceCaptureFragment;
import app.facecapture.FaceCaptureTest;
import app.facecapture.HelpFragment;
import app.facecapture.VideoGuideFragment;
import app.facecapture.VoiceCompletionListener;
import app.idcapture.EventType;
import app.idcapture.GlobalState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import res.StringIds;
import res.ViewIds;
import sdk.result.IdgApi;
import stubs.server.EkycServer;

/**
 * The face-only check from its Intent to its result against the stand-in server. Face frames the
 * test draws go through each camera path's own frame handler to the native stand-in; the stills
 * Robolectric cannot shoot are made where the camera would hand them over.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortraitFlowTest {

    /**
     * The path the server records for each file upload; expected request lists repeat it once per
     * uploaded picture.
     */
    private static final String ADD = "/file-service/v1/addFile";

    /** Preview frames as FaceCaptureTest makes them; the still reader holds no earlier picture. */
    @Implements(ImageReader.class)
    public static class StillReader extends FaceCaptureTest.FrameReader {
        @Implementation
        protected Image acquireNextImage() {
            return null;
        }
    }

    private final String baseUrl = IdgApi.baseUrl;
    private EkycServer server;
    /**
     * Kept so a test can pause, resume or finish the lifecycle of the same activity after setup.
     */
    private ActivityController<VnptPortraitActivity> controller;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        server = EkycServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
        IdgApi.baseUrl = baseUrl;
        // Encoders registered by a test stay in ShadowMediaCodec's static registry until cleared
        // here.
        ShadowMediaCodec.clearCodecs();
    }

    /**
     * Every portrait test sends these tokens and the local server URL; mode goes in as
     * VERSION_SDK, with 1 used below for the standard flow and 2 for the advanced one.
     */
    private Intent intent(int mode) {
        return new Intent(RuntimeEnvironment.getApplication(), VnptPortraitActivity.class).putExtra("VERSION_SDK", mode)
                .putExtra("CHANGE_BASE_URL", server.url()).putExtra("ACCESS_TOKEN", "access")
                .putExtra("TOKEN_ID", "id").putExtra("TOKEN_KEY", "key");
    }

    private VnptPortraitActivity start(Intent intent) {
        controller = Robolectric.buildActivity(VnptPortraitActivity.class, intent).setup();
        // Idling after setup runs what the activity posted while starting, such as showing its
        // first fragment.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static Fragment tagged(VnptPortraitActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about ten seconds, idling the main looper each
     * time so callbacks posted from worker threads run. The final assert fails the test if the
     * condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A comparison reference uploaded beforehand, as a caller's earlier card check leaves it. */
    private String reference() throws Exception {
        // Uploads a gray JPEG straight to addFile, with the same access token and device id the
        // activity sends, and returns the hash in the response's object. The compare tests pass
        // that hash as HASH_IMAGE_COMPARE, so the upload also becomes request 0 on the server.
        RequestBody file = RequestBody.create(MediaType.get("image/jpg"), jpeg());
        Request request = new Request.Builder().url(server.url() + ADD).header("Authorization", "access")
                .header("mac-address", "device-1").post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("file", "reference.jpg", file).build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getJSONObject("object").getString("hash");
        }
    }

    private static byte[] jpeg() {
        // A 320x240 gray frame compressed at quality 90 gives the upload a valid JPEG body.
        Bitmap still = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        still.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        still.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** What the opened Camera2 device leaves on the fragment: boxes, the still reader and a session. */
    private static CameraFragment opened(CameraFragment camera) throws Exception {
        // The boxes are in 320x240 frame coordinates: the face box is 208x139 and lies inside the
        // 320x211 head box.
        camera.frameRect = new Rect(0, 0, 320, 240);
        camera.faceRect = new Rect(56, 50, 264, 189);
        camera.headRect = new Rect(0, 14, 320, 225);
        // Front-facing characteristics, registered with the shadow CameraManager as camera 1, so
        // openCamera on that id can succeed.
        camera.cameraCharacteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera.cameraCharacteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        CameraManager manager = (CameraManager) camera.requireContext().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("1", camera.cameraCharacteristics);
        Handler main = new Handler(Looper.getMainLooper());
        // A one-element array lets the anonymous callback hand the opened device out.
        CameraDevice[] device = new CameraDevice[1];
        manager.openCamera("1", new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice opened) {
                device[0] = opened;
            }

            @Override
            public void onDisconnected(CameraDevice closed) {
            }

            @Override
            public void onError(CameraDevice failed, int error) {
            }
        }, main);
        // openCamera reports through the main-looper handler, so idling here runs onOpened before
        // device[0] is read.
        ShadowLooper.idleMainLooper();
        camera.cameraDevice = device[0];
        // A 1280x720 JPEG reader holding up to three images serves as the still target, and its
        // surface is the only one the session is configured with.
        camera.captureReader = ImageReader.newInstance(1280, 720, ImageFormat.JPEG, 3);
        device[0].createCaptureSession(List.of(camera.captureReader.getSurface()), new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                camera.captureSession = session;
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
            }
        }, main);
        // The same idling runs onConfigured, so the session is stored before ready is set.
        ShadowLooper.idleMainLooper();
        // ready is set last, once the device, reader and session are all in place.
        camera.ready = true;
        return camera;
    }

    private static Object stillListener(CameraFragment camera) {
        // Reads ImageReader's private mListener, which stays null until an image-available
        // listener is set; the tests use this to tell that a still has been requested.
        return ReflectionHelpers.getField(camera.captureReader, "mListener");
    }


    @Test
    public void pauseClosesTheStillReader() throws Exception {
        // Pausing must release the still reader: its surface, valid once the camera is opened, is
        // invalid after pause.
        CameraFragment camera = opened(start(intent(2).putExtra("IS_SHOW_TUTORIAL", false)).livenessController);
        Surface stills = camera.captureReader.getSurface();
        assertTrue(stills.isValid());
        controller.pause();
        assertFalse(stills.isValid());
    }

    @Test
    public void voiceIntroPausedWithTheAppStillStartsTheGuideVideo() throws Exception {
        // While the voice intro plays, a pause and resume must not lose its completion: once the
        // one-second clip ends, the guide video starts.
        VnptPortraitActivity activity = start(intent(2).putExtra("MODE_HELP_OVAL", 2).putExtra("IS_ENABLE_GOT_IT", true));
        VideoGuideFragment guide = (VideoGuideFragment) tagged(activity, "UIFragment");
        // The spoken intro as the guide plays it when its clip is shipped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("voice"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        guide.voicePlayer = new MediaPlayer();
        guide.voicePlayer.setDataSource("voice");
        guide.voicePlayer.prepare();
        guide.voicePlayer.setOnCompletionListener(new VoiceCompletionListener(guide));
        guide.voicePlayer.start();

        controller.pause().resume();
        // Advancing the main looper one second reaches the end of the 1000 ms clip, so the
        // completion listener fires after the resume.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(ShadowVideoView.START, shadowOf(guide.videoView).getCurrentVideoState());
    }

    /**
     * Besides finishing with RESULT_OK, every completed portrait flow must report LAST_STEP as
     * Done and return the client_session field of the last request the server received.
     */
    private Intent result(VnptPortraitActivity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Done", result.getStringExtra("LAST_STEP"));
        assertEquals(server.received.get(server.received.size() - 1).fields.get("client_session"),
                result.getStringExtra("CLIENT_SESSION_RESULT"));
        return result;
    }

    @Test
    @Config(shadows = StillReader.class)
    public void advancedCamera2GuideThenSixFittingFramesTakeTheStillAndTheChecksAndCompareReturn() throws Exception {
        String reference = reference();
        VnptPortraitActivity activity = start(intent(2).putExtra("IS_ENABLE_GOT_IT", true).putExtra("IS_CHECK_MASKED_FACE", true)
                .putExtra("CHECK_LIVENESS_FACE", 1).putExtra("IS_COMPARE_FLOW", true).putExtra("HASH_IMAGE_COMPARE", reference));
        assertNull(tagged(activity, "CameraFragment"));
        click(((HelpFragment) tagged(activity, "UIFragment")).overlayLayout);
        CameraFragment camera = opened(activity.livenessController);
        assertSame(camera, tagged(activity, "CameraFragment"));

        // At scale 0 no fitting face is seen, so the overlay keeps its default status.
        frame(camera, 0f);
        assertEquals(activity.getString(StringIds.face_status_default), activity.faceOverlayFragment.messageText.getText().toString());
        for (int i = 0; i < 5; i++) {
            frame(camera, 0.4f);
        }
        assertEquals(5, camera.captureCount);
        // Still no still listener: five fitting frames are not enough to request a still.
        assertNull(stillListener(camera));
        frame(camera, 0.4f);
        // The sixth asks the session for the still and waits for its picture on the still reader.
        await(() -> stillListener(camera) != null);
        // The camera is no longer ready once the still has been requested.
        assertFalse(camera.ready);
        // faceStills supplies the pictures the still capture would deliver, since Robolectric
        // cannot shoot them.
        faceStills(activity, camera);
        settle(activity);

        Intent result = result(activity);
        // Index 0 is the reference upload made before the activity started; indexes 1 to 3 are the
        // far, near and scan-3D pictures whose hashes the result returns below.
        assertEquals(List.of(ADD, ADD, ADD, ADD, "/ai/v1/face/mask", "/ai/v1/face/liveness-3d", "/ai/v1/face/compare"), paths(server));
        assertEquals(reference, server.received.get(6).fields.get("img_front"));
        assertEquals(answer(server, 4), result.getStringExtra("MASKED_FACE_RESULT"));
        assertEquals(answer(server, 5), result.getStringExtra("LIVENESS_FACE_RESULT"));
        assertEquals(answer(server, 6), result.getStringExtra("COMPARE_RESULT"));
        assertEquals(hash(server, 1), result.getStringExtra("HASH_FAR_PORTRAIT"));
        assertEquals(hash(server, 2), result.getStringExtra("HASH_NEAR_PORTRAIT"));
        assertEquals(hash(server, 3), result.getStringExtra("HASH_SCAN3D_PORTRAIT"));
        assertFiles(result, "PORTRAIT_FAR_IMAGE", "PORTRAIT_NEAR_IMAGE", "PORTRAIT_SCAN3D");
        // No recording was requested, so no video path is returned.
        assertFalse(result.hasExtra("VIDEO_RECORDING_PATH"));

        // Every pause writes the whole event log over the log file.
        controller.pause();
        String log = new String(Files.readAllBytes(new File(activity.getDir("LogFile", Context.MODE_PRIVATE),
                "log_collect_value.txt").toPath()));
        // The file holds exactly the in-memory GlobalState.eventLog, and its last line is the
        // pause event just logged.
        assertEquals(GlobalState.eventLog.toString(), log);
        assertTrue(log.endsWith("_" + EventType.ON_PAUSE.getValue() + "\n"));
    }

    @Test
    @Config(shadows = {FaceCaptureTest.PictureCamera.class, FaceCaptureTest.GrayYuvImage.class})
    public void advancedCamera1WithoutGuideRecordsTheVideoAndEndsThroughTheEncoder() throws Exception {
        // An AVC encoder that copies input to output, with buffers of 320*240*3/2 = 115200 bytes,
        // the size of one YUV 4:2:0 frame at 320x240, so recording can run through MediaCodec.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(320 * 240 * 3 / 2, 320 * 240 * 3 / 2,
                (in, out) -> out.put(in)));
        FaceCaptureTest.frontCameraOnly();
        controller = Robolectric.buildActivity(VnptPortraitActivity.class, intent(2).putExtra("IS_SHOW_TUTORIAL", false)
                .putExtra("IS_ENABLE_RECORDING_VIDEO", true).putExtra("CHECK_LIVENESS_FACE", 2));
        // A device without Camera2: the activity picks its Camera1 face capture when created.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered only around create() and restored in finally, so the rest of the
        // lifecycle and later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT_WATCH);
        try {
            controller.create();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // These are the remaining lifecycle steps setup() would have run, driven by hand because
        // create() had to run alone.
        controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        VnptPortraitActivity activity = controller.get();
        FaceCaptureFragment camera = activity.faceCaptureFragment;
        assertSame(camera, tagged(activity, "CameraFragment"));
        assertNull(activity.livenessController);
        // Tells the fragment its preview surface exists before any frames are fed.
        FaceCaptureTest.surfaceCreated(camera);

        // Face scale 0.1 is reported as too far and 0.54 as too near, while 0.4 fits.
        preview(camera, 0.1f, 1);
        assertEquals(activity.getString(StringIds.face_too_far), activity.faceOverlayFragment.messageText.getText().toString());
        preview(camera, 0.4f, 5);
        preview(camera, 0.54f, 1);
        assertEquals(activity.getString(StringIds.face_too_near), activity.faceOverlayFragment.messageText.getText().toString());
        preview(camera, 0.4f, 5);
        // The too-near frame reset the count: 5 fitting, 1 too near, then 5 fitting leaves 5
        // rather than 10.
        assertEquals(5, camera.fitFrameCount);
        preview(camera, 0.4f, 1);
        // The sixth fitting frame moves capture to step 1 off the main thread, hence await; the
        // overlay then shows mode 1.
        await(() -> camera.captureStep == 1);
        assertEquals(1, activity.faceOverlayFragment.mode);
        // Six more fitting frames finish step 2.
        preview(camera, 0.4f, 6);
        await(() -> camera.captureStep == 2);
        settle(activity);

        Intent result = result(activity);
        // Without compare there is no reference upload, so the three portrait uploads are indexes
        // 0 to 2 and the liveness-3d answer is index 3.
        assertEquals(List.of(ADD, ADD, ADD, "/ai/v1/standard/face/liveness-3d"), paths(server));
        assertEquals(answer(server, 3), result.getStringExtra("LIVENESS_FACE_RESULT"));
        assertFalse(result.hasExtra("COMPARE_RESULT"));
        assertFiles(result, "PORTRAIT_FAR_IMAGE", "PORTRAIT_NEAR_IMAGE", "PORTRAIT_SCAN3D", "VIDEO_RECORDING_PATH");
        assertTrue(result.getStringExtra("VIDEO_RECORDING_PATH").endsWith("video_face.mp4"));
    }

    @Test
    public void standardCameraWithoutAMatchingLensHandsTheOpenLockBack() {
        // intent(1) selects the standard camera, whose faceController is used here.
        PortraitCameraFragment camera = start(intent(1)).faceController;
        camera.openCamera(640, 480);
        ShadowLooper.idleMainLooper();
        // A lock left taken would hold the next closeCamera, at onPause, for good.
        assertEquals(1, camera.cameraOpenCloseLock.availablePermits());
    }

    /**
     * Standard flow with general compare. After the guide's next button, the capture screen
     * receives a captured bitmap and a processed frame, and confirming makes one portrait upload
     * after the reference, then standard liveness and compare-general.
     */
    @Test
    public void standardGuideThenConfirmedPortraitUploadsChecksAndComparesGeneral() throws Exception {
        String reference = reference();
        VnptPortraitActivity activity = start(intent(1).putExtra("CHECK_LIVENESS_FACE", 2).putExtra("IS_COMPARE_FLOW", true)
                .putExtra("IS_COMPARE_FACES", true).putExtra("HASH_IMAGE_COMPARE", reference));
        click(((BasicGuideFragment) tagged(activity, "UIFragment")).nextButton);
        // The Camera2 still hands the portrait band and the full frame to the capture screen.
        CaptureFragment portrait = (CaptureFragment) tagged(activity, "UIFragment");
        Bitmap picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        paint(picture, 0.4f);
        // The read-only copy and the original are passed separately, so the two callbacks never
        // share one bitmap.
        portrait.onBitmapCaptured(picture.copy(Bitmap.Config.ARGB_8888, false));
        portrait.onOcrFrameProcessed(picture);
        ShadowLooper.idleMainLooper();
        click(portrait.requireView().findViewById(ViewIds.confirm_button));
        settle(activity);

        Intent result = result(activity);
        assertEquals(List.of(ADD, ADD, "/ai/v1/standard/face/liveness", "/ai/v1/face/compare-general"), paths(server));
        // compare-general receives the reference as img_face1 and the new portrait hash as
        // img_face2.
        Map<String, Object> compare = server.received.get(3).fields;
        assertEquals(reference, compare.get("img_face1"));
        assertEquals(hash(server, 1), compare.get("img_face2"));
        assertEquals(hash(server, 1), result.getStringExtra("HASH_PORTRAIT"));
        assertEquals(answer(server, 2), result.getStringExtra("LIVENESS_FACE_RESULT"));
        assertEquals(answer(server, 3), result.getStringExtra("COMPARE_RESULT"));
        // No mask check was requested, yet MASKED_FACE_RESULT is present as an empty string rather
        // than absent.
        assertEquals("", result.getStringExtra("MASKED_FACE_RESULT"));
        assertFiles(result, "PORTRAIT_IMAGE", "PORTRAIT_IMAGE_FULL");
        assertFalse(result.hasExtra("PORTRAIT_SCAN3D"));
    }
}
