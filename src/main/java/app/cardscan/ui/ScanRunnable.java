package app.cardscan.ui;

/**
 * Runs a single frame capture on whatever thread it is posted to.
 */
public class ScanRunnable implements Runnable{
    public final CameraFragment3 fragment;

    public ScanRunnable(CameraFragment3 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.captureFrame();
    }
}
