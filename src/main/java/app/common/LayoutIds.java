package app.common;

import com.zenmenia.mobilesale.R;

/**
 * Layout of the Camera2 preview.
 */
public final class LayoutIds {
    /**
     * Separate from app.res.LayoutIds, whose camera layout uses a SurfaceView.
     */
    public static final int CAMERA_FRAGMENT = R.layout.fragment_camera_texture;
}
