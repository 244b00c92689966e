/*
 * Boolean resource ids naming on/off switches of the SDK screens; the values live in bool
 * resources, so each can change by resource qualifier.
 */
package res;

import com.zenmenia.mobilesale.R;

/**
 * Switches of the SDK screens.
 */
public final class BoolRes {
    public static final int enable_qr_overlay = R.bool.enable_qr_overlay;
    public static final int foldable_support = R.bool.foldable_support;
    public static final int showBottomLayout = R.bool.showBottomLayout;
    public static final int showFaceOval = R.bool.showFaceOval;
    public static final int show_guide_image = R.bool.show_guide_image;
    public static final int show_indicators = R.bool.show_indicators;
    public static final int show_logo = R.bool.show_logo;
    public static final int transparent_background = R.bool.transparent_background;
}
