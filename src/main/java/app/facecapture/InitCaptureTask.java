/*
 * Calls the fragment's captureStillImage; ImageAvailableHandler runs it on a new thread.
 */
package app.facecapture;

public class InitCaptureTask implements Runnable {
    public final CameraFragment capture;

    public InitCaptureTask(CameraFragment capture) {
        this.capture = capture;
    }

    @Override
    public void run() {
        capture.captureStillImage();
    }
}
