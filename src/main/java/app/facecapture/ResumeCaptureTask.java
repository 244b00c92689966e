package app.facecapture;

/**
 * Closes the camera and processes the captured images.
 */
public class ResumeCaptureTask implements Runnable {
    public final CameraFragment capture;

    public ResumeCaptureTask(CameraFragment capture) {
        this.capture = capture;
    }

    @Override
    public void run() {
        // Closes the camera before the captured images are processed.
        capture.closeCamera();
        capture.processCapturedImages();
    }
}
