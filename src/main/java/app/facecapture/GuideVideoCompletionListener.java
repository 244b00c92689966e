/*
 * When the guide video finishes, enables the continue button, starts the video again and replaces
 * the prepared listener with one that makes later playback loop.
 */
package app.facecapture;

import android.media.MediaPlayer;

public class GuideVideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VideoGuideFragment owner;

    public GuideVideoCompletionListener(VideoGuideFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        owner.enableContinueButton();
        owner.videoView.start();
        owner.videoView.setOnPreparedListener(new LoopingPreparedListener(owner));
    }

}
