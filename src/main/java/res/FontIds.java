package res;

import com.zenmenia.mobilesale.R;

/**
 * Fonts of the guide drawings.
 */
public final class FontIds {
    /**
     * A font resource id of the kind BasicGuideDrawable.setFontFamily takes.
     */
    public static final int guideFont = R.font.guide_font;
}
