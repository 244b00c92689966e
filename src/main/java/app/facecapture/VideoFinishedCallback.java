package app.facecapture;

import encoder.VideoEncoder;

/**
 * Video encoder callback that closes the camera and processes the captured images.
 */
public class VideoFinishedCallback implements VideoEncoder.Callback {

    /**
     * Holds a strong reference, so the fragment stays reachable while the encoder keeps this
     * callback.
     */
    public final CameraFragment capture;

    public VideoFinishedCallback(CameraFragment capture) {
        this.capture = capture;
    }

    @Override
    public void onFinished() {
        // Runs when the encoder reports it has finished: closes the camera, then processes the
        // captured images.
        capture.closeCamera();
        capture.processCapturedImages();
    }
}
