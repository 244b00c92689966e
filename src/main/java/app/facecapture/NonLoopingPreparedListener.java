/*
 * Prepared listener for the first play: resets seek bars and timers through startPlayback, then
 * turns looping off so the completion listener can fire.
 */
package app.facecapture;

import android.media.MediaPlayer;

public class NonLoopingPreparedListener implements MediaPlayer.OnPreparedListener {
    public final VideoGuideFragment owner;

    public NonLoopingPreparedListener(VideoGuideFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        VideoGuideFragment.startPlayback(owner);
        mediaPlayer.setLooping(false);
    }

}
