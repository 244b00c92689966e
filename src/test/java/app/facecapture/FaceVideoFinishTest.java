/*
 * Robolectric test of how the face step ends when video is recorded: a CameraFragment gets three
 * captured paths, a VideoEncoderConfig writing to a temporary MP4 and three frames, and then
 * FrameReplayTask runs on the test thread. The test expects the result callback to receive the
 * paths in near, far, 3D order and the file to hold at least three frames' worth of encoded
 * samples.
 */
package app.facecapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.idcapture.FaceCaptureMode;
import app.idcapture.GlobalState;

import encoder.VideoEncoderConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

/** With video recording on, the face step ends once the recorded frames are written to the MP4. */
@RunWith(RobolectricTestRunner.class)
public class FaceVideoFinishTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Encoders registered with ShadowMediaCodec are static, so clearing them keeps this test's
        // encoder out of later tests.
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void lastReplayedFrameClosesTheVideoAndReportsThePhotos() {
        // The stand-in encoder passes each NV12 frame through as its encoded sample.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(120 * 160 * 3 / 2, 120 * 160 * 3 / 2,
                (in, out) -> out.put(in)));
        GlobalState.faceMode = FaceCaptureMode.FACE_FULL.getValue();
        GlobalState.enableWatermark = false;
        CameraFragment fragment = new CameraFragment();
        // Stored as far, near, 3D; the assert expects near and far to swap places in the callback.
        fragment.capturedPaths = new ArrayList<>(Arrays.asList("far.jpg", "near.jpg", "face.3dobj"));
        final String[] reported = new String[3];
        fragment.resultCallback = (near, far, scan3d) -> {
            reported[0] = near;
            reported[1] = far;
            reported[2] = scan3d;
        };
        File video = new File(folder.getRoot(), "video_face.mp4");
        fragment.videoEncoder = new VideoEncoderConfig();
        fragment.videoEncoder.outputPath = video.getPath();
        // One 120x160 NV12 frame is 120*160*3/2 = 28800 bytes, the buffer size given to the
        // encoder above.
        fragment.videoEncoder.width = 120;
        fragment.videoEncoder.height = 160;
        fragment.videoEncoder.start();
        // VideoFinishedCallback is given the fragment, so the finished video can lead to the
        // fragment's result callback.
        fragment.videoEncoder.callback = new VideoFinishedCallback(fragment);
        fragment.frameList = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Frames come as captured (240x320) and are scaled to the video size.
            fragment.frameList.add(Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888));
        }

        // run() is called directly, so replay and encoding finish on this thread before the
        // asserts.
        new FrameReplayTask(fragment).run();

        assertArrayEquals(new String[] {"near.jpg", "far.jpg", "face.3dobj"}, reported);
        // Three pass-through samples of 28800 bytes come to at least 86400 bytes, with the
        // container's own data on top.
        assertTrue(video.length() >= 3 * 120 * 160 * 3 / 2);
    }
}
