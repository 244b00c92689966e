/*
 * Completion listener for the help video. It reads HelpFragment.playbackListener at the moment
 * playback ends and calls onFinished on it, skipping the call when no listener is set.
 */
package app.facecapture;

import android.media.MediaPlayer;

public class HelpVideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final HelpFragment fragment;

    public HelpVideoCompletionListener(HelpFragment helpFragment) {
        fragment = helpFragment;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        HelpFragment.PlaybackListener listener = fragment.playbackListener;
        if (listener != null) {
            listener.onFinished();
        }
    }
}
