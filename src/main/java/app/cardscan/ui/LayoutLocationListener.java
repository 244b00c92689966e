/*
 * One-shot global-layout listener. Once layout completes, it reads layoutProbe's on-screen
 * position and measured size and passes them to the activity's ocrController.setFaceRect. It skips
 * that call when the activity or the controller is null.
 */
package app.cardscan.ui;

import android.view.ViewTreeObserver;

public class LayoutLocationListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final CardCaptureFragment cardCaptureFragment;

    public LayoutLocationListener(CardCaptureFragment cardCaptureFragment) {
        this.cardCaptureFragment = cardCaptureFragment;
    }

    @Override
        public void onGlobalLayout() {
            // Removing itself first keeps this from running again on every later layout pass.
            cardCaptureFragment.layoutProbe.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            int[] location = new int[2];
            cardCaptureFragment.layoutProbe.getLocationOnScreen(location);

            int xBox = location[0];
            int yBox = location[1];

            int widthBox = cardCaptureFragment.layoutProbe.getMeasuredWidth();
            int heightBox = cardCaptureFragment.layoutProbe.getMeasuredHeight();

            if (cardCaptureFragment.getIdgActivity()!=null && cardCaptureFragment.getIdgActivity().ocrController != null) {
                cardCaptureFragment.getIdgActivity().ocrController.setFaceRect(xBox, yBox, widthBox, heightBox);
            }
        }
    }
