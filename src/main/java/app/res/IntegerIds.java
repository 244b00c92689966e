package app.res;

import com.zenmenia.mobilesale.R;

/**
 * Sizes in dp and the button-position choice of the card-scan and face-help screens.
 */
public final class IntegerIds {
    /**
     * captureOrder is the button-position choice; the four panel values are in dp and must be
     * converted before they are used as pixels.
     */
    public static final int captureOrder = R.integer.captureOrder;
    public static final int panelHeight = R.integer.panelHeight;
    public static final int panelWidth = R.integer.panelWidth;
    public static final int sidePanelHeight = R.integer.sidePanelHeight;
    public static final int sidePanelWidth = R.integer.sidePanelWidth;
}
