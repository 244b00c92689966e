/*
 * On each animation update, sets the owner's title to the first or second guide text according to
 * the frame the animation view has reached.
 */
package app.facecapture;

import android.animation.ValueAnimator;
import android.widget.TextView;
import res.StringIds;

public class GuideTextUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final HelpFragment owner;

    public GuideTextUpdateListener(HelpFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The text switches once the animation passes frame 210
        if (owner.animationView.getFrame() < 210.0f) {
            // The text is set again on every update, so moving back below the threshold, say to
            // frame 150, restores the first text.
            owner.titleText.setText(StringIds.guideTextFirstPart);
        } else {
            owner.titleText.setText(StringIds.guideTextSecondPart);
        }
    }
}
