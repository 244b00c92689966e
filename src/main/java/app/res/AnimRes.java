package app.res;

import com.zenmenia.mobilesale.R;

/**
 * Lottie animations (raw JSON) set from code.
 */
public final class AnimRes {
    /**
     * Ids of raw resources, which LottieAnimationView.setAnimation(int) accepts.
     */
    public static final int guideDefault = R.raw.guide_default;
    public static final int guideFar = R.raw.guide_far;
    public static final int livenessResult = R.raw.liveness_result;
}
