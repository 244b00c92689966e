/*
 * Integer resource ids read by the SDK screens, held as constants.
 */
package res;

import com.zenmenia.mobilesale.R;

/**
 * Sizes in dp and button-position choices of the SDK screens.
 */
public final class IntegerIds {
    public static final int NAV_MODE = R.integer.NAV_MODE;
    public static final int backButtonPosition = R.integer.backButtonPosition;
    /**
     * backButtonPosition and back_button_position are separate resources, as are captureOrder and
     * capture_order, so each pair can hold different values.
     */
    public static final int back_button_position = R.integer.back_button_position;
    public static final int bottomLayoutHeight = R.integer.bottomLayoutHeight;
    public static final int bottomLayoutWidth = R.integer.bottomLayoutWidth;
    public static final int captureOrder = R.integer.captureOrder;
    public static final int capture_order = R.integer.capture_order;
    /**
     * Sizes come as width/height pairs, one pair for each of face oval, guide image, logo and QR.
     */
    public static final int faceOvalHeight = R.integer.faceOvalHeight;
    public static final int faceOvalWidth = R.integer.faceOvalWidth;
    public static final int guide_image_height = R.integer.guide_image_height;
    public static final int guide_image_width = R.integer.guide_image_width;
    public static final int logo_height = R.integer.logo_height;
    public static final int logo_width = R.integer.logo_width;
    public static final int qr_height = R.integer.qr_height;
    public static final int qr_width = R.integer.qr_width;
}
