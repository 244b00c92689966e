package res;

import com.zenmenia.mobilesale.R;

/**
 * Dimensions of the card-capture screen.
 */
public final class DimenIds {
    /**
     * A dimen resource, so its pixel value depends on screen density.
     */
    public static final int frame_margin = R.dimen.frame_margin;
}
