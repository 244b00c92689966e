package app.res;

import com.zenmenia.mobilesale.R;

/**
 * Dimensions of the card-scan and face-capture screens.
 */
public final class DimenIds {
    public static final int bottomMargin = R.dimen.bottomMargin;
    /**
     * cardHorizontalMargin reads the frame_margin dimension.
     */
    public static final int cardHorizontalMargin = R.dimen.frame_margin;
}
