/*
 * Handles the help screen's skip button: it reports completion to the fragment's callback when one
 * is set, then logs the click either way.
 */
package app.cardscan.ui;

import android.view.View;

public class HelpCardNextClickListener implements View.OnClickListener {
    public final HelpCardGuideFragment fragment;

    public HelpCardNextClickListener(HelpCardGuideFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.callback != null) {
            fragment.callback.onDone();
        }
        fragment.logClick(v);
    }
}
