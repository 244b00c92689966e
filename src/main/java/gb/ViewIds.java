package gb;

import com.zenmenia.mobilesale.R;

/**
 * View ids of the card-only and portrait activity layouts.
 */
public final class ViewIds {
    /**
     * The ids come from the app's R class, so the layouts must define each one.
     */
    public static final int cameraContainer = R.id.cameraContainer;
    public static final int fl_drawer = R.id.fl_drawer;
    public static final int fl_main = R.id.fl_main;
    public static final int uiContainer = R.id.uiContainer;
}
