/*
 * Runs through capture.frameList in order and hands each bitmap to capture.videoEncoder. The
 * encoder's state is set to 2 just before the last frame is encoded. An empty list encodes nothing
 * and leaves the state unchanged.
 */
package app.facecapture;

import android.graphics.Bitmap;

/**
 * Feeds the captured frames to the video encoder.
 */
public class FrameReplayTask implements Runnable {
    public final CameraFragment capture;

    public FrameReplayTask(CameraFragment capture) {
        this.capture = capture;
    }

    @Override
    public void run() {
        for (int i = 0; i < capture.frameList.size(); i++) {
            if (i == (capture.frameList.size() - 1)) {
                capture.videoEncoder.state = 2;
            }
            Bitmap framebitmap = capture.frameList.get(i);
            capture.videoEncoder.encodeFrame(framebitmap);
        }
    }
}
