/*
 * Shows the full playback controls and hides the mini seek bar whenever the guide video is
 * touched; returning false leaves the touch unconsumed for other handlers.
 */
package app.facecapture;

import android.view.MotionEvent;
import android.view.View;

public class ControlsTouchListener implements View.OnTouchListener {
    public final VideoGuideFragment owner;

    public ControlsTouchListener(VideoGuideFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        owner.controlsLayout.setVisibility(View.VISIBLE);
        owner.miniSeekBar.setVisibility(View.GONE);
        return false;
    }
}
