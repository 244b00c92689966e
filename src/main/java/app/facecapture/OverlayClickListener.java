package app.facecapture;

import android.view.View;

/**
 * Overlay and controls on the help screen, shown only with the timeout enabled: they skip the
 * help and report it finished, then log the click.
 */
public class OverlayClickListener implements View.OnClickListener {
    public final HelpFragment fragment;

    public OverlayClickListener(HelpFragment helpFragment) {
        fragment = helpFragment;
    }

    @Override
    public void onClick(View view) {
        if (fragment.playbackListener != null) {
            fragment.playbackListener.onFinished();
        }
        // The click is logged even when no playback listener is set.
        fragment.logClick(view);
    }
}
