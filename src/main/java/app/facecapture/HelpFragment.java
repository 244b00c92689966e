/*
 * Builds the face-capture help screen. onCreateView inflates the layout and records the screen in
 * GlobalState. It then shows one of two layouts, chosen by GlobalState.helpVersion: an oval guide
 * with a Lottie animation, or a V1 layout that plays a bundled raw video. Overlay and control
 * clicks go to OverlayClickListener, and both buttons go to BackClickListener. Video completion
 * goes through HelpVideoCompletionListener to playbackListener. onPause, onResume and
 * onDestroyView suspend, resume and stop that video.
 */
package app.facecapture;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;

import app.cardscan.ui.BaseFragment;
import app.idcapture.CaptureOrder;
import app.idcapture.FaceCaptureMode;
import app.idcapture.FlowStep;
import app.idcapture.GlobalState;
import app.idcapture.HelpVersion;
import app.idcapture.Language;
import app.idcapture.ScreenCode;
import app.res.AnimRes;
import app.res.BoolRes;
import app.res.IntegerIds;
import app.res.LayoutIds;
import app.res.ViewIds;
import util.ViewUtils;

public class HelpFragment extends BaseFragment {
    /**
     * Callback that HelpVideoCompletionListener fires when the help video plays to its end.
     */
    public interface PlaybackListener {
        void onFinished();
    }

    /**
     * May stay null, in which case video completion notifies nobody; set it before playback ends
     * for it to be called.
     */
    public HelpFragment.PlaybackListener playbackListener;

    public ImageView firstButton;
    public ImageView secondButton;
    public VideoView videoView;
    public TextView titleText;
    public LinearLayout leftPanel;
    public LinearLayout rightPanel;
    public TextView fallbackText;
    public LinearLayout overlayLayout;
    public LottieAnimationView animationView;
    public LinearLayout controlsLayout;
    public ConstraintLayout helpOvalLayout;
    public RelativeLayout helpV1Layout;

    public static final int DEFAULT_MODE = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragmentHelp, container, false);

        // Marks the help-oval screen and flow step in the shared GlobalState before any view
        // setup.
        GlobalState.currentScreen = ScreenCode.HELP_OVAL.getValue();
        GlobalState.flowStep = FlowStep.Help_Oval.getValue();

        helpOvalLayout = view.findViewById(ViewIds.helpOvalContainer);
        helpV1Layout = view.findViewById(ViewIds.helpV1Container);
        controlsLayout = view.findViewById(ViewIds.controlsContainer);
        animationView = view.findViewById(ViewIds.guideAnimation);
        firstButton = view.findViewById(ViewIds.firstButton);
        secondButton = view.findViewById(ViewIds.secondButton);
        videoView = view.findViewById(ViewIds.guideVideo);
        overlayLayout = view.findViewById(ViewIds.overlayContainer);

        rightPanel = view.findViewById(ViewIds.rightPanel);
        leftPanel = view.findViewById(ViewIds.leftPanel);
        titleText = view.findViewById(ViewIds.titleText);
        fallbackText = view.findViewById(ViewIds.fallbackText);



        // FACE_FAR mode gets the far-distance guide animation; every other face mode gets the
        // default one.
        if (GlobalState.faceMode == FaceCaptureMode.FACE_FAR.getValue()) {
            animationView.setAnimation(AnimRes.guideFar);
        } else {
            animationView.setAnimation(AnimRes.guideDefault);
        }

        // Raises the overlay above its siblings in the parent, so it draws on top and gets touches
        // first when visible.
        overlayLayout.bringToFront();

        // Exactly one of the two help containers is visible: V1 shows the video layout, any other
        // version shows the oval layout.
        if (GlobalState.helpVersion == HelpVersion.HELP_V1.getValue()) {
            helpOvalLayout.setVisibility(View.GONE);
            helpV1Layout.setVisibility(View.VISIBLE);
        } else {
            helpOvalLayout.setVisibility(View.VISIBLE);
            helpV1Layout.setVisibility(View.GONE);
        }


        // The overlay and the controls are shown or hidden together, and both route clicks to the
        // same OverlayClickListener.
        if (GlobalState.enableGotIt) {
            overlayLayout.setVisibility(View.VISIBLE);
            controlsLayout.setVisibility(View.VISIBLE);
        } else {
            overlayLayout.setVisibility(View.GONE);
            controlsLayout.setVisibility(View.GONE);
        }


        animationView.addAnimatorUpdateListener(new GuideTextUpdateListener(this));

        overlayLayout.setOnClickListener(new OverlayClickListener(this));

        controlsLayout.setOnClickListener(new OverlayClickListener(this));

        firstButton.setOnClickListener(new BackClickListener(this));

        secondButton.setOnClickListener(new BackClickListener(this));

        // INVISIBLE rather than GONE keeps the panels' space in the layout when they are turned
        // off.
        if (!this.getResources().getBoolean(BoolRes.showSidePanels)) {
            rightPanel.setVisibility(View.INVISIBLE);
            leftPanel.setVisibility(View.INVISIBLE);
        } else {
            rightPanel.setVisibility(View.VISIBLE);
            // Panel size comes from integer resources read as dp and converted to pixels. Editing
            // the layout params in place is enough here because the view has not been laid out
            // yet.
            rightPanel.getLayoutParams().width = ViewUtils.dpToPx(this.requireContext().getResources().getInteger(IntegerIds.panelWidth));
            rightPanel.getLayoutParams().height = ViewUtils.dpToPx(this.requireContext().getResources().getInteger(IntegerIds.panelHeight));

            // The logo is loaded into a panel only when GlobalState.logo is non-empty, otherwise
            // the panel stays as inflated.
            if (!ViewUtils.isEmpty(GlobalState.logo)) {
                ViewUtils.loadImage(rightPanel, this.getActivity(), GlobalState.logo);
            }

            leftPanel.setVisibility(View.VISIBLE);
            leftPanel.getLayoutParams().width = ViewUtils.dpToPx(this.requireContext().getResources().getInteger(IntegerIds.panelWidth));
            leftPanel.getLayoutParams().height = ViewUtils.dpToPx(this.requireContext().getResources().getInteger(IntegerIds.panelHeight));

            if (!ViewUtils.isEmpty(GlobalState.logo)) {
                ViewUtils.loadImage(leftPanel, this.getActivity(), GlobalState.logo);
            }
        }

        // FIRST shows only the first button and SECOND only the second; any other captureOrder
        // value leaves both as inflated.
        if (this.requireContext().getResources().getInteger(IntegerIds.captureOrder) == CaptureOrder.FIRST.getValue()) {
            secondButton.setVisibility(View.GONE);
            firstButton.setVisibility(View.VISIBLE);
        } else if (this.requireContext().getResources().getInteger(IntegerIds.captureOrder) == CaptureOrder.SECOND.getValue()) {
            secondButton.setVisibility(View.VISIBLE);
            firstButton.setVisibility(View.GONE);
        }

        // The video only plays in the V1 layout; the oval layout relies on the Lottie animation
        // instead.
        if (GlobalState.helpVersion == HelpVersion.HELP_V1.getValue()) {
            String rawId;
            // A non-empty helpVideoFaceName always wins. Otherwise the English language value
            // selects "guide_video_help_oval_en", and Vietnamese, an empty language or any other
            // value falls back to "guide_video_help_oval".
            if (ViewUtils.isEmpty(GlobalState.helpVideoFaceName)) {
                if (ViewUtils.isEmpty(GlobalState.language) || !GlobalState.language.equals(Language.VIETNAMESE.getValue())) {
                    if (!ViewUtils.isEmpty(GlobalState.language) && GlobalState.language.equals(Language.ENGLISH.getValue())) {
                        rawId = "guide_video_help_oval_en";
                    } else {
                        rawId = "guide_video_help_oval";
                    }
                } else {
                    rawId = "guide_video_help_oval";
                }
            } else {
                rawId = GlobalState.helpVideoFaceName;
            }

            // getIdentifier returns 0 when no raw resource has that name, so a missing video shows
            // the fallback text instead of the video view.
            boolean videoFileExists = getActivity().getResources().getIdentifier(rawId, "raw", getActivity().getPackageName()) != 0;

            if (!videoFileExists) {
                fallbackText.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
            } else {
                fallbackText.setVisibility(View.GONE);

                try {
                    String videoUri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getActivity().getPackageName() + "/raw/" + rawId;
                    videoView.setVideoURI(Uri.parse(videoUri));
                    videoView.setDrawingCacheEnabled(true);
                    videoView.requestFocus();

                    videoView.setOnCompletionListener(new HelpVideoCompletionListener(this));

                    videoView.start();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // stopPlayback releases the player. The videoView reference itself is kept, so the null
        // checks in the other lifecycle methods still pass.
        secondButton = null;
        firstButton = null;
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            // suspend frees the player's resources while the fragment is paused, and onResume
            // calls resume to reload and continue.
            videoView.suspend();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.resume();
        }
    }


}
