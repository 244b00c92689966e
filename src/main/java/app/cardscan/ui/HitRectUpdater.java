/*
 * Runnable that reads the focus layout's hit rectangle, meaning its bounds in parent coordinates,
 * and hands it to the fragment's scannerView. scannerView must still be non-null when it runs.
 */
package app.cardscan.ui;

import android.graphics.Rect;
import android.view.View;

public class HitRectUpdater implements Runnable {
    public final QrScanFragment qrScanFragment;
    public final View mFocusLayout;

    public HitRectUpdater(QrScanFragment qrScanFragment, final View focusLayout) {
        this.qrScanFragment = qrScanFragment;
        mFocusLayout = focusLayout;
    }

    @Override
    public void run() {
        Rect bounds = new Rect();
        mFocusLayout.getHitRect(bounds);
        qrScanFragment.scannerView.setRect(bounds);
    }
}
