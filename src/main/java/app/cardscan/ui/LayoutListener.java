package app.cardscan.ui;

import android.view.ViewTreeObserver;

/**
 * Sends the root view's on-screen position and measured size to the OCR controller after each
 * layout pass, as long as an activity with an OCR controller is attached.
 */
public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final CardScanFragment fragment;

    public LayoutListener(CardScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        int[] pos = new int[2];
        fragment.rootView.getLocationOnScreen(pos);
        if (fragment.getIdgActivity() != null && fragment.getIdgActivity().ocrController != null) {
            fragment.getIdgActivity().ocrController.setFaceRect(pos[0], pos[1],
                    fragment.rootView.getMeasuredWidth(), fragment.rootView.getMeasuredHeight());
        }
    }
}
