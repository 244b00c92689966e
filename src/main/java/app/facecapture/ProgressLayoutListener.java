/*
 * Runs once the progress bar has been laid out. It sets the bar's maximum to its pixel width and
 * starts a linear animation from 0 to that width over 5000 ms, with ProgressUpdateListener
 * applying each value. It then unregisters itself, so the animator is built only once.
 */
package app.facecapture;

import android.animation.ValueAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;

public class ProgressLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final LivenessFragment fragment;

    public ProgressLayoutListener(LivenessFragment livenessFragment) {
        fragment = livenessFragment;
    }

    @Override
    public void onGlobalLayout() {
        int width = fragment.progressBar.getWidth();
        // Using the width as the maximum makes one progress unit equal one pixel; for example, a
        // 600 px bar advances about 120 units per second.
        fragment.progressBar.setMax(width);

        fragment.progressAnimator = ValueAnimator.ofInt(0, width);
        fragment.progressAnimator.setInterpolator(new LinearInterpolator());
        fragment.progressAnimator.setStartDelay(0);
        fragment.progressAnimator.setDuration(5000L);

        fragment.progressAnimator.addUpdateListener(new ProgressUpdateListener(fragment));
        fragment.progressAnimator.start();

        // Remove the layout listener to avoid repeated calls
        fragment.progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
