package gb;

import com.zenmenia.mobilesale.R;

/**
 * Layouts of the card-only and portrait activities.
 */
public final class LayoutIds {
    /**
     * Aliases of the app's R ids, so SDK code refers to them through one class.
     */
    public static final int activityLayout = R.layout.activity_layout;
    public static final int vnpt_portrait_activity = R.layout.vnpt_portrait_activity;
}
