/*
 * Runs when the spoken intro ends, or directly with a null player when none was created: hides the
 * background cover, starts the video, frees the voice player and shows the controls.
 */
package app.facecapture;

import android.media.MediaPlayer;
import android.view.View;

public class VoiceCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VideoGuideFragment owner;

    public VoiceCompletionListener(VideoGuideFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        owner.backgroundLayout.setVisibility(View.GONE);
        owner.videoView.start();
        owner.releaseVoicePlayer();
        owner.controlsLayout.setVisibility(View.VISIBLE);
        owner.miniSeekBar.setVisibility(View.GONE);
    }

}
