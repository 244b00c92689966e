package app.res;

import com.zenmenia.mobilesale.R;

/**
 * Switches of the card-scan and face-help screens.
 */
public final class BoolRes {
    public static final int foldableSupport = R.bool.foldable_support;
    /**
     * keepBackground reads the transparent_background resource.
     */
    public static final int keepBackground = R.bool.transparent_background;
    public static final int showSidePanels = R.bool.showSidePanels;
}
