/*
 * Runs a face-capture guide screen: a spoken intro plays first, and the guide video starts only
 * when that intro ends or cannot be created. onCreateView binds the views and picks the video and
 * voice raw resources by configuration and language. If either resource is missing, it shows a
 * message on a colored background instead. The prepared listeners call startPlayback, which sizes
 * both seek bars to the video and starts two self-reposting handler tasks: progressUpdater every
 * 100 ms and hideControlsTask every 4 s. The continue button stays disabled until the video
 * completes once or a global flag enables it; tapping it notifies closeListener and stops all
 * playback. onDestroyView releases the players and removes both handler tasks.
 */
package app.facecapture;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.LightingColorFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import com.telviren.idg.sdk.activity.BaseIdgActivity;
import app.idcapture.CaptureOrder;
import app.idcapture.GlobalState;
import app.idcapture.Language;
import res.BoolRes;
import res.ColorIds;
import res.DrawableIds;
import res.IntegerIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;
import app.cardscan.ui.BaseFragment;
import util.ViewUtils;

public class VideoGuideFragment extends BaseFragment {
    public VideoView videoView;
    public LinearLayout continueButton;
    public FrameLayout backgroundLayout;
    public TextView instructionText;
    public LinearLayout controlsLayout;
    /**
     * Both periodic tasks are posted on this handler and removed from it in onDestroyView.
     */
    public Handler handler = new Handler();
    public SeekBar videoSeekBar;
    public ImageView pauseButton;
    public AudioManager audioManager;
    public ImageView volumeIcon;
    public ImageView playButton;
    /**
     * Starts at 1, so the first volume click takes the odd branch and mutes; each click adds one.
     */
    public int muteToggleCount = 1;
    public SeekBar miniSeekBar;
    /**
     * Music-stream volume captured at the moment of muting and written back on the next unmute.
     */
    public int savedVolume = 0;
    public LinearLayout faceOvalLayout;
    public TextView messageText;
    public ImageView firstIndicator;
    public ImageView secondIndicator;
    /**
     * Null when creation failed or after releaseVoicePlayer; every use below checks for null
     * first.
     */
    public MediaPlayer voicePlayer;
    /**
     * Set by the host; when it stays null, continue only stops playback.
     */
    public CloseListener closeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(LayoutIds.videoGuideFragment, container, false);
        videoView = rootLayout.findViewById(ViewIds.videoView);
        continueButton = rootLayout.findViewById(ViewIds.continueButton);
        // Stays disabled until the first video completion, unless GlobalState.enableGotIt enables
        // it below.
        continueButton.setEnabled(false);
        backgroundLayout = rootLayout.findViewById(ViewIds.backgroundLayout);
        instructionText = rootLayout.findViewById(ViewIds.instructionText);
        controlsLayout = rootLayout.findViewById(ViewIds.controlsLayout);
        // Controls start hidden; VoiceCompletionListener shows them when the video begins.
        controlsLayout.setVisibility(View.GONE);
        pauseButton = rootLayout.findViewById(ViewIds.pauseButton);
        volumeIcon = rootLayout.findViewById(ViewIds.volumeIcon);
        playButton = rootLayout.findViewById(ViewIds.playButton);
        videoSeekBar = rootLayout.findViewById(ViewIds.videoSeekBar);
        miniSeekBar = rootLayout.findViewById(ViewIds.miniSeekBar);
        // One filter, built with the same color for multiply and add, tints the full bar's track
        // and thumb and the mini bar's track.
        LightingColorFilter colorFilter = new LightingColorFilter(getResources().getColor(ColorIds.seekBarColor), getResources().getColor(ColorIds.seekBarColor));
        videoSeekBar.getProgressDrawable().setColorFilter(colorFilter);
        videoSeekBar.getThumb().setColorFilter(colorFilter);
        miniSeekBar.getProgressDrawable().setColorFilter(colorFilter);
        // Without a thumb the mini bar is only a progress strip, shown while the full controls are
        // hidden.
        miniSeekBar.setThumb(null);
        // All clickable views share one listener that branches on the view id.
        continueButton.setOnClickListener(clickListener);
        pauseButton.setOnClickListener(clickListener);
        volumeIcon.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        faceOvalLayout = rootLayout.findViewById(ViewIds.faceOvalLayout);
        messageText = rootLayout.findViewById(ViewIds.messageText);
        // Keeps the missing-video message drawn above the other views.
        messageText.bringToFront();
        firstIndicator = rootLayout.findViewById(ViewIds.firstIndicator);
        secondIndicator = rootLayout.findViewById(ViewIds.secondIndicator);
        firstIndicator.setOnClickListener(clickListener);
        secondIndicator.setOnClickListener(clickListener);
        if (GlobalState.enableGotIt) {
            enableContinueButton();
        }
        continueButton.bringToFront();
        if (!getResources().getBoolean(BoolRes.showFaceOval)) {
            faceOvalLayout.setVisibility(View.INVISIBLE);
        } else {
            faceOvalLayout.setVisibility(View.VISIBLE);
            // Oval width and height come from integer resources in dp, converted to pixels.
            faceOvalLayout.getLayoutParams().width = ViewUtils.dpToPx(requireContext().getResources().getInteger(IntegerIds.faceOvalWidth));
            faceOvalLayout.getLayoutParams().height = ViewUtils.dpToPx(requireContext().getResources().getInteger(IntegerIds.faceOvalHeight));
            if (!ViewUtils.isEmpty(GlobalState.logo)) {
                ViewUtils.loadImage(faceOvalLayout, getActivity(), GlobalState.logo);
            }
        }
        // The capture order picks the visible indicator; for any other value both keep their
        // layout visibility.
        if (requireContext().getResources().getInteger(IntegerIds.captureOrder) == CaptureOrder.FIRST.getValue()) {
            secondIndicator.setVisibility(View.GONE);
            firstIndicator.setVisibility(View.VISIBLE);
        } else if (requireContext().getResources().getInteger(IntegerIds.captureOrder) == CaptureOrder.SECOND.getValue()) {
            secondIndicator.setVisibility(View.VISIBLE);
            firstIndicator.setVisibility(View.GONE);
        }
        // A configured raw resource name replaces the bundled guide video
        String videoRaw;
        if (ViewUtils.isEmpty(GlobalState.helpVideoFaceName)) {
            videoRaw = "guide_video_face_oval";
            // The English variant needs a non-empty language that equals the English value and not
            // the Vietnamese value; any other language keeps the default name.
            if ((ViewUtils.isEmpty(GlobalState.language) || !GlobalState.language.equals(Language.VIETNAMESE.getValue())) && !ViewUtils.isEmpty(GlobalState.language) && GlobalState.language.equals(Language.ENGLISH.getValue())) {
                videoRaw = "guide_video_face_oval_en";
            }
        } else {
            // A configured name is used as-is, whatever the language.
            videoRaw = GlobalState.helpVideoFaceName;
        }
        String voiceRaw = "voice_start_guide";
        // Same language test as for the video, applied even when a custom video name was
        // configured.
        if ((ViewUtils.isEmpty(GlobalState.language) || !GlobalState.language.equals(Language.VIETNAMESE.getValue())) && !ViewUtils.isEmpty(GlobalState.language) && GlobalState.language.equals(Language.ENGLISH.getValue())) {
            voiceRaw = "voice_start_guide_en";
        }
        // Both resources must exist; if either is missing, neither plays and only the message is
        // shown.
        if (hasRawResource(videoRaw) && hasRawResource(voiceRaw)) {
            try {
                String uri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getActivity().getPackageName() + "/raw/" + videoRaw;
                videoView.setVideoURI(Uri.parse(uri));
                videoView.setDrawingCacheEnabled(true);
                videoView.requestFocus();
                // The first preparation uses the non-looping listener, so completion can fire and
                // enable continue.
                videoView.setOnPreparedListener(new NonLoopingPreparedListener(this));
                videoView.setOnCompletionListener(new GuideVideoCompletionListener(this));
                // A touch brings the controls back after the hide task has hidden them.
                videoView.setOnTouchListener(new ControlsTouchListener(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String uri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getActivity().getPackageName() + "/raw/" + voiceRaw;
                // MediaPlayer.create returns null on failure; the next call then throws, the
                // exception is caught and voicePlayer stays null.
                voicePlayer = MediaPlayer.create(getActivity(), Uri.parse(uri));
                voicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Only the voice starts here; the video waits for VoiceCompletionListener.
                voicePlayer.start();
            } catch (Exception e) {
            }
            // Without a voice player the video starts at once, as if the intro had ended.
            if (voicePlayer != null) {
                voicePlayer.setOnCompletionListener(new VoiceCompletionListener(this));
            } else {
                new VoiceCompletionListener(this).onCompletion(null);
            }
            messageText.setVisibility(View.GONE);
        } else {
            // Missing media leaves the background layout visible, tinted with the missing-video
            // color.
            backgroundLayout.setBackgroundColor(getResources().getColor(ColorIds.missingVideoBackground));
            messageText.setVisibility(View.VISIBLE);
        }
        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (voicePlayer != null) {
            releaseVoicePlayer();
        }
        if (videoView != null) {
            videoView.stopPlayback();
            // With videoView null, onPause, onResume and the pause and continue branches skip the
            // video.
            videoView = null;
        }
        if (handler != null) {
            // Both tasks repost themselves, so without removal they would keep running after the
            // view is destroyed.
            handler.removeCallbacks(progressUpdater);
            handler.removeCallbacks(hideControlsTask);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The spoken intro is only paused, so it plays on at resume and still starts the video.
        if (voicePlayer != null) {
            voicePlayer.pause();
        }
        if (videoView != null) {
            // Suspended here and resumed in onResume.
            videoView.suspend();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (voicePlayer != null) {
            // Restarts the voice only if it has not yet finished, because completion releases it
            // and sets it to null.
            voicePlayer.start();
        }
        if (videoView != null) {
            videoView.resume();
        }
    }

    public final boolean hasRawResource(String name) {
        // getIdentifier returns 0 when this package has no raw resource with that name.
        return getActivity().getResources().getIdentifier(name, "raw", getActivity().getPackageName()) != 0;
    }

    public final void releaseVoicePlayer() {
        if (voicePlayer != null) {
            // Stopped, reset and released in that order, then nulled so later checks skip it and a
            // second release never happens.
            voicePlayer.stop();
            voicePlayer.reset();
            voicePlayer.release();
            voicePlayer = null;
        }
    }

    public static void startPlayback(VideoGuideFragment fragment) {
        // Bars work in milliseconds: max is the duration and progress the current position, so a
        // 30000 ms video at 15000 ms shows half full.
        fragment.videoSeekBar.setProgress(DEFAULT_STATE);
        fragment.videoSeekBar.setMax(fragment.videoView.getDuration());
        fragment.miniSeekBar.setProgress(DEFAULT_STATE);
        fragment.miniSeekBar.setMax(fragment.videoView.getDuration());
        fragment.handler.postDelayed(fragment.progressUpdater, 100);
        // Controls auto-hide 4 s after playback is prepared.
        fragment.handler.postDelayed(fragment.hideControlsTask, 4000);
    }

    public final void enableContinueButton() {
        continueButton.setEnabled(true);
        // Swaps the instruction text and button background to the enabled look.
        instructionText.setText(getResources().getString(StringIds.continueInstruction));
        continueButton.setBackground(getResources().getDrawable(DrawableIds.continueButtonBackground));
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks for which the inherited isDoubleClick check is true are ignored.
            if (isDoubleClick()) {
                return;
            }
            int id = view.getId();
            if (id == ViewIds.pauseButton) {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                // The buttons swap even when the video is not playing; only the pause call is
                // guarded.
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                }
            } else if (id == ViewIds.volumeIcon) {
                audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                // Odd clicks mute, even clicks restore the saved volume
                if (muteToggleCount % 2 == 0) {
                    // The volume saved when muting is restored; if it was 0, 12 is used instead.
                    if (savedVolume == 0) {
                        savedVolume = 12;
                    }
                    volumeIcon.setImageResource(DrawableIds.volumeOn);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                } else {
                    // Example: at volume 8, click one saves 8 and sets 0 (count becomes 2); click
                    // two restores 8 (count becomes 3).
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    volumeIcon.setImageResource(DrawableIds.volumeOff);
                    // A flags value of 0 changes the volume without showing the system volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }
                muteToggleCount++;
            } else if (id == ViewIds.playButton) {
                videoView.start();
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            } else if (id == ViewIds.firstIndicator || id == ViewIds.secondIndicator) {
                // The indicators act as back navigation, but only when the host activity is of the
                // expected base type.
                if (getActivity() != null && getActivity() instanceof BaseIdgActivity) {
                    ((BaseIdgActivity) getActivity()).onBackPressed();
                }
            } else if (id == ViewIds.continueButton) {
                // Copied into a local so the null check and the call use the same reference.
                CloseListener listener = closeListener;
                if (listener != null) {
                    listener.close();
                }
                // Frees the voice if continue is tapped before the intro finishes.
                if (voicePlayer != null) {
                    releaseVoicePlayer();
                }
                if (videoView != null) {
                    videoView.stopPlayback();
                }
            }
        }
    };

    public Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            // The view changes are posted to the UI thread of the host activity.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controlsLayout.setVisibility(View.GONE);
                    miniSeekBar.setVisibility(View.VISIBLE);
                }
            });
            // Reposts itself, so every 4 s the controls are hidden again, even after a touch has
            // shown them.
            handler.postDelayed(this, 4000);
        }
    };

    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Position is in milliseconds, matching the max taken from getDuration.
            long currentPosition = videoView.getCurrentPosition();
            videoSeekBar.setProgress((int) currentPosition);
            miniSeekBar.setProgress((int) currentPosition);
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Callback the host sets so the guide can be closed when continue is tapped.
     */
    public interface CloseListener {
        void close();
    }

    /**
     * Starting progress for both seek bars.
     */
    public static final int DEFAULT_STATE = 0;

}
