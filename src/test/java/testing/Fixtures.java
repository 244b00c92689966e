package testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.Surface;
import android.view.View;

import app.cardscan.ui.CardCameraFragment;
import app.facecapture.CameraFragment;
import app.facecapture.RestartCaptureTask;
import com.telviren.idg.sdk.activity.BaseIdgActivity;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.EkycServer;
import util.FileUtils;

/** Pictures and server answers the job tests share. */
public final class Fixtures {

    /**
     * Only static helpers; never instantiated.
     */
    private Fixtures() {
    }

    /** A dark frame with a light striped card in the middle, as the native card check expects. */
    public static Bitmap card() {
        // 200x150 with the card 140x105 at (30,22). Rows fall in bands of 6 and every fourth band
        // is a stripe, e.g. rows 24..29; rows 22..23 are card colour.
        int w = 200, h = 150;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean inside = x >= 30 && x < 170 && y >= 22 && y < 127;
                pixels[y * w + x] = !inside ? 0xff303030 : (y / 6) % 4 == 0 ? 0xff202060 : 0xffd0d0c0;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** The device's back camera, "0", as the card camera looks it up. */
    public static CameraCharacteristics backCamera() {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Mounted a quarter turn from the display, as the card camera reads it.
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", back);
        return back;
    }

    /** As once the card camera's preview surface exists on a device: its holder gives a real surface. */
    public static void previewSurface(CardCameraFragment camera) {
        // Code that asks the holder for its surface gets a real, non-null one. The field name is
        // Robolectric's own; the shadow's field must keep this name.
        final Surface preview = new Surface(new SurfaceTexture(false));
        ReflectionHelpers.setField(shadowOf(camera.surfaceView), "fakeSurfaceHolder", new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return preview;
            }
        });
    }

    /**
     * performClick is true only when a click listener ran; posted main-thread work then runs.
     */
    public static void click(View view) {
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the uploads and server calls queued so far, then for what they post back. */
    public static void settle(BaseIdgActivity activity) {
        // Background first, since that work posts its results to the main looper, which is drained
        // next.
        shadowOf(activity.backgroundThread.getLooper()).idle();
        ShadowLooper.idleMainLooper();
    }

    public static void assertFiles(Intent result, String... extras) {
        for (String extra : extras) {
            // Each named extra must point to a non-empty file; a missing extra gives a null path
            // and File throws.
            assertTrue(extra, new File(result.getStringExtra(extra)).length() > 0);
        }
    }

    /** The face camera's stills as they leave them (far and near pictures, the 3D object), then the step ends. */
    public static void faceStills(BaseIdgActivity activity, CameraFragment camera) throws Exception {
        // Both stills are the card picture, saved where FileUtils looks for these names.
        for (String name : new String[]{"far_portrait_preview", "near_portrait_preview"}) {
            FileUtils.saveBitmap(activity, card(), name);
            camera.capturedPaths.add(FileUtils.getImagePath(activity, name));
        }
        File scan3d = camera.createOutputFile("3dobj");
        Files.write(scan3d.toPath(), "3d object".getBytes());
        camera.capturedPaths.add(scan3d.getPath());
        // Runs the task on this thread to end the step without waiting.
        new RestartCaptureTask(camera).run();
    }

    /** The paths the server was asked, in order, each answered with 200. */
    public static List<String> paths(EkycServer server) {
        List<String> paths = new ArrayList<>();
        for (EkycServer.Received received : server.received) {
            // Stops at the first answer that is not 200, showing its body.
            assertEquals(received.answer, 200, received.status);
            paths.add(received.path);
        }
        return paths;
    }

    public static String answer(EkycServer server, int index) {
        return server.received.get(index).answer;
    }

    /** The hash the upload at this index was answered with. */
    public static String hash(EkycServer server, int index) throws Exception {
        // The answer must be {"object":{"hash":...}}; anything else throws JSONException.
        return new JSONObject(answer(server, index)).getJSONObject("object").getString("hash");
    }
}
