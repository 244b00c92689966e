/*
 * Update listener for the liveness progress animation. Each animated value is copied to the bar,
 * the animator pauses once it is within 50 of the maximum, and a value equal to the maximum
 * switches the screen to its result state.
 */
package app.facecapture;

import android.animation.ValueAnimator;
import android.view.View;

import app.res.AnimRes;

public class ProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final LivenessFragment fragment;

    public ProgressUpdateListener(LivenessFragment livenessFragment) {
        fragment = livenessFragment;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int animatedValue = (int) valueAnimator.getAnimatedValue();
        fragment.progressBar.setProgress(animatedValue);
        // For example, with a maximum of 600 the animator is paused at the first value of 550 or
        // more.
        if (animatedValue >= fragment.progressBar.getMax() - 50) {
            fragment.progressAnimator.pause();
        }

        // Result state: the blink stops and the result text and animation are set. The animation
        // plays once at normal speed, the action button appears and the bar fades out over 500 ms.
        if (animatedValue == fragment.progressBar.getMax()) {
            fragment.textView.clearAnimation();
            fragment.textView.setText("Fake Liveness");
            fragment.animationView.setAnimation(AnimRes.livenessResult);
            fragment.textView.animate().alpha(1f).setDuration(1000).start();
            fragment.animationView.setRepeatCount(0);
            fragment.animationView.setSpeed(1f);
            fragment.animationView.playAnimation();
            fragment.actionButton.setVisibility(View.VISIBLE);
            fragment.progressBar.animate().alpha(0f).setDuration(500);
        }
    }
}
