/*
 * Consumes a touch only when it is the first pointer going down; every other action, such as move
 * or up, returns false.
 */
package app.cardscan.ui;

import android.view.MotionEvent;
import android.view.View;

public class ActionDownTouchListener implements View.OnTouchListener {
    public ActionDownTouchListener(CardScanFragment fragment) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }
}
