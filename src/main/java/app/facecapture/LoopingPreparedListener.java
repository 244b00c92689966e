/*
 * Once the video is prepared, turns looping on and resets the seek bars and handler timers through
 * VideoGuideFragment.startPlayback.
 */
package app.facecapture;

import android.media.MediaPlayer;

public class LoopingPreparedListener implements MediaPlayer.OnPreparedListener {
    public final VideoGuideFragment owner;

    public LoopingPreparedListener(VideoGuideFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.setLooping(true);
        VideoGuideFragment.startPlayback(owner);
    }

}
