/*
 * Click listener that LivenessFragment attaches to its action button; it keeps a reference to that
 * fragment.
 */
package app.facecapture;

import android.view.View;

public class ActionClickListener implements View.OnClickListener {
    public final LivenessFragment fragment;

    public ActionClickListener(LivenessFragment livenessFragment) {
        fragment = livenessFragment;
    }

    @Override
    public void onClick(View view) {
        // The button has no action here.
    }
}
