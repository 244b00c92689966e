package app.res;

import com.zenmenia.mobilesale.R;

/**
 * Layouts of the card-scan, face camera, help and liveness screens.
 */
public final class LayoutIds {
    /**
     * The SurfaceView camera layout; app.common.LayoutIds holds the Camera2 texture layout.
     */
    public static final int fragmentCamera = R.layout.fragment_camera_surface;
    public static final int fragmentCardScan = R.layout.fragment_card_scan;
    public static final int fragmentHelp = R.layout.fragment_help;
    public static final int fragmentLiveness = R.layout.fragment_liveness;
}
