/*
 * Wraps the fragment's captureFrame call in a Runnable so it can be queued and run later.
 */
package app.cardscan.ui;

public class ScanRunnable implements Runnable{
    public final CardCameraFragment fragment;

    public ScanRunnable(CardCameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.captureFrame();
    }
}
