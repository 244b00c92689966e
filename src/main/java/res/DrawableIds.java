/*
 * Drawable resource ids set from code: the continue button background, the QR result icons and the
 * volume on/off icons.
 */
package res;

import com.zenmenia.mobilesale.R;

/**
 * Images set from code.
 */
public final class DrawableIds {
    public static final int continueButtonBackground = R.drawable.continue_button_background;
    public static final int ic_qr_fail = R.drawable.ic_qr_fail;
    public static final int ic_qr_success = R.drawable.ic_qr_success;
    public static final int volumeOff = R.drawable.volume_off;
    public static final int volumeOn = R.drawable.volume_on;
}
