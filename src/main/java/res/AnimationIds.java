/*
 * Fragment enter and exit animation resource ids, held as constants.
 */
package res;

import com.zenmenia.mobilesale.R;

/**
 * Fragment transition animations.
 */
public final class AnimationIds {
    public static final int enterAnim = R.anim.enter_anim;
    public static final int exitAnim = R.anim.exit_anim;
}
