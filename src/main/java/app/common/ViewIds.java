package app.common;

import com.zenmenia.mobilesale.R;

/**
 * View ids of the Camera2 preview layout.
 */
public final class ViewIds {
    /**
     * The view id inside CAMERA_FRAGMENT's layout; app.res.ViewIds is a separate set.
     */
    public static final int TEXTURE_VIEW = R.id.TEXTURE_VIEW;
}
