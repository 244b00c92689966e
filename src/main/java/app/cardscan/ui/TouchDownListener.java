/*
 * Touch listener that returns true only for ACTION_DOWN, so other actions fall through to the
 * view's own handling.
 */
package app.cardscan.ui;

import android.view.MotionEvent;
import android.view.View;

public class TouchDownListener implements View.OnTouchListener {
    public TouchDownListener(CardCaptureFragment cardCaptureFragment) {

    }

    @Override
        public boolean onTouch(View v, MotionEvent event) {
            return event.getActionMasked() == MotionEvent.ACTION_DOWN;
        }
    }
