/*
 * Int aliases of R.color ids. The corner frame and status text each have an invalid and a valid
 * colour.
 */
package app.res;

import com.zenmenia.mobilesale.R;

/**
 * Colours of the front-side card-scan screen.
 */
public final class ColorIds {
    public static final int background = R.color.background;
    public static final int cornerInvalid = R.color.frame_invalid;
    public static final int cornerValid = R.color.frame_valid;
    public static final int textInvalid = R.color.status_invalid;
    public static final int textValid = R.color.status_valid;
}
