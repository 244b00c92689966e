/*
 * When the help video finishes playing, reports completion through the help fragment's callback,
 * and does nothing if no callback is set.
 */
package app.cardscan.ui;

import android.media.MediaPlayer;

public class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final HelpCardGuideFragment fragment;

    public VideoCompletionListener(HelpCardGuideFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (fragment.callback != null) {
            fragment.callback.onDone();
        }
    }
}
