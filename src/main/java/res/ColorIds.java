/*
 * Colour resource ids of the SDK screens, held as constants.
 */
package res;

import com.zenmenia.mobilesale.R;

/**
 * Colours of the SDK screens.
 */
public final class ColorIds {
    public static final int LOADING_TINT = R.color.LOADING_TINT;
    public static final int NAVIGATION_BAR = R.color.NAVIGATION_BAR;
    public static final int background = R.color.background;
    public static final int bg_card = R.color.bg_card;
    /**
     * filterColor has no resource of its own: it points at bg_card, so changing that colour
     * changes both names.
     */
    public static final int filterColor = R.color.bg_card;
    /**
     * Frame colours come as a valid/invalid pair, as do the status colours further down.
     */
    public static final int frame_invalid = R.color.frame_invalid;
    public static final int frame_valid = R.color.frame_valid;
    public static final int message_text_color = R.color.message_text_color;
    public static final int missingVideoBackground = R.color.missingVideoBackground;
    public static final int oval_accent = R.color.oval_accent;
    public static final int oval_background = R.color.oval_background;
    public static final int oval_white = R.color.oval_white;
    public static final int seekBarColor = R.color.seekBarColor;
    public static final int status_invalid = R.color.status_invalid;
    public static final int status_valid = R.color.status_valid;
}
