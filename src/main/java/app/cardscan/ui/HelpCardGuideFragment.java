/*
 * Shows the document help screen for the current GlobalState.documentType. onCreateView only
 * inflates the layout; onViewCreated wires the buttons, starts a help video from a raw resource
 * and inflates a guide for that document into a stub, with a matching subtitle, title and guide
 * fonts. Completion goes through DoneCallback from the skip button, from the video finishing, or
 * from the next button when enableTutorialCardAdvance is off; when it is on, next swaps the
 * content for the overlay instead. onPause and onResume suspend and resume the video, and
 * onDestroyView stops it and drops the view references.
 */
package app.cardscan.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.idcapture.CaptureOrder;
import app.idcapture.DocumentType;
import app.idcapture.FlowStep;
import app.idcapture.GlobalState;
import app.idcapture.Language;
import app.idcapture.ScreenCode;
import com.telviren.idg.sdk.activity.BaseIdgActivity;
import com.telviren.idg.sdk.widget.BasicGuideDrawable;
import res.BoolRes;
import res.FontIds;
import res.IntegerIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;
import util.ViewUtils;

public class HelpCardGuideFragment extends BaseFragment {

    /**
     * In this file onDone can be triggered by the next button, the skip button and the end of the
     * video, so one screen may call it more than once.
     */
    public interface DoneCallback {
        void onDone();
    }

    public LinearLayout nextButton;
    public LinearLayout bottomLayout;
    public LinearLayout skipButton;
    public ImageView backButtonFirst;
    public ImageView backButtonSecond;
    public VideoView videoView;
    public RelativeLayout overlayLayout;
    public ConstraintLayout contentLayout;
    /**
     * Assigned by the host; while it is null, every completion event is dropped.
     */
    public DoneCallback callback;
    public View guideView;

    /**
     * The arguments Bundle is empty; behaviour comes from GlobalState and resources instead.
     */
    public static HelpCardGuideFragment newInstance() {

        Bundle args = new Bundle();

        HelpCardGuideFragment fragment = new HelpCardGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Next either swaps the content for the overlay when enableTutorialCardAdvance is set, or reports
     * completion; both back buttons forward to the activity's back handling.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The double-click check runs before the id switch, so it also covers the back
            // buttons, and a flagged click returns without being logged.
            if (isDoubleClick()) return;
            int id = view.getId();
            if (id == ViewIds.nextButton) {
                if (GlobalState.enableTutorialCardAdvance) {
                    // Only the visibility swap happens on this path; callback is not called.
                    contentLayout.setVisibility(View.GONE);
                    overlayLayout.setVisibility(View.VISIBLE);
                } else {
                    if (callback != null) {
                        callback.onDone();
                    }
                }
            } else if (id == ViewIds.backButtonFirst || id == ViewIds.backButtonSecond) {
                if (getActivity() != null && getActivity() instanceof BaseIdgActivity) {
                    getActivity().onBackPressed();
                }
            }

            logClick(view);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflation happens here; view lookups and listeners are set up in onViewCreated.
        return inflater.inflate(LayoutIds.fragmentHelpCard, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        nextButton = null;
        bottomLayout = null;
        skipButton = null;
        guideView = null;
        overlayLayout = null;
        contentLayout = null;
        // Playback is stopped before the reference is dropped, so the video is not left playing
        // for a destroyed view.
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Overwritten each time the view is created, so these globals name this screen and flow
        // step.
        GlobalState.currentScreen = ScreenCode.HELP_CARD.getValue();
        GlobalState.flowStep = FlowStep.Help_Document.getValue();
        // The next button is raised to the front at the end of setup,
        // so it stays clickable above the inflated guide.
        nextButton = view.findViewById(ViewIds.nextButton);
        // subtitle is set later from the document type; if no type matches, it keeps the text from
        // the layout.
        TextView subtitle = view.findViewById(ViewIds.subtitleText);
        nextButton.setOnClickListener(clickListener);
        this.bottomLayout = view.findViewById(ViewIds.bottomLayout);
        this.contentLayout = view.findViewById(ViewIds.contentLayout);
        this.backButtonFirst = view.findViewById(ViewIds.backButtonFirst);
        this.backButtonSecond = view.findViewById(ViewIds.backButtonSecond);
        this.backButtonFirst.setOnClickListener(clickListener);
        this.backButtonSecond.setOnClickListener(clickListener);
        this.overlayLayout = view.findViewById(ViewIds.overlayLayout);
        this.videoView = view.findViewById(ViewIds.guideVideo);
        skipButton = view.findViewById(ViewIds.skipButton);
        // Raised to the front so the skip button is drawn above the other content.
        skipButton.bringToFront();
        // The skip button is shown only when enableGotIt is set.
        if (GlobalState.enableGotIt) {
            skipButton.setVisibility(View.VISIBLE);
        } else {
            skipButton.setVisibility(View.GONE);
        }
        // The skip button reports completion directly and does not pass through clickListener's
        // double-click check.
        skipButton.setOnClickListener(new HelpCardNextClickListener(this));

        // A non-empty helpVideoDocumentName is used as the raw video resource name; otherwise the name is
        // chosen by language, defaulting to the Vietnamese video.
        String uriPath = GlobalState.helpVideoDocumentName;

        if (ViewUtils.isEmpty(uriPath)) {
            // A language equal to ENGLISH's value gives guide_video_help_card_en; null, empty or
            // any other value keeps the default name.
            if (!ViewUtils.isEmpty(GlobalState.language) && GlobalState.language.equals(Language.VIETNAMESE.getValue()))
                uriPath = "guide_video_help_card";
            else if (!ViewUtils.isEmpty(GlobalState.language) && GlobalState.language.equals(Language.ENGLISH.getValue()))
                uriPath = "guide_video_help_card_en";
            else uriPath = "guide_video_help_card";
        }

        // Any exception here, including a NullPointerException from getActivity() when no activity
        // is attached, is only printed, and guide setup below still runs.
        try {
            //set the uri of the video to be played
            String uri = "android.resource://" + getActivity().getPackageName() + "/raw/" + uriPath;

            videoView.setVideoURI(Uri.parse(uri));
            videoView.setDrawingCacheEnabled(true);
            videoView.requestFocus();
            // When the video ends, VideoCompletionListener reports completion through callback.
            videoView.setOnCompletionListener(new VideoCompletionListener(this));
            videoView.start();

        } catch (Exception e) {
            e.printStackTrace();
        }

        ViewStub stub = view.findViewById(ViewIds.guideStub);
        // Put a fresh stub back in place of a previously inflated guide
        if (guideView != null) {
            ViewParent parent = guideView.getParent();
            if (parent != null && (parent instanceof ViewGroup)) {
                ViewGroup vpParent = (ViewGroup) parent;
                // An index of -1 means guideView is no longer a child of its parent and throws
                // IllegalArgumentException; a null or non-ViewGroup parent throws
                // IllegalStateException.
                int index = vpParent.indexOfChild(guideView);
                if (index >= 0) {
                    int id = guideView.getId();
                    ViewGroup.LayoutParams layoutParams = guideView.getLayoutParams();
                    vpParent.removeView(guideView);
                    ViewStub replacer = new ViewStub(vpParent.getContext());

                    replacer.setInflatedId(id);
                    replacer.setLayoutParams(layoutParams);
                    vpParent.addView(replacer, index);
                } else {
                    throw new IllegalArgumentException("ViewStub must have a valid layoutResource");
                }
            } else {
                throw new IllegalStateException("ViewStub must have a non-null ViewGroup viewParent");
            }
        }

        // Identity and military cards share one guide layout and subtitle; the chip card's
        // subtitle depends on enableScanQr; passports and driver licenses share the document
        // subtitle.
        if (GlobalState.documentType == DocumentType.IDENTITY_CARD.getValue() || GlobalState.documentType == DocumentType.MILITARY_CARD.getValue()) {
            stub.setLayoutResource(LayoutIds.guideIdentityCard);
            subtitle.setText(getString(StringIds.cardGuideSubtitle));
        } else if (GlobalState.documentType == DocumentType.IDENTITY_CARD_CHIP.getValue()) {
            stub.setLayoutResource(LayoutIds.guideChipCard);
            if (GlobalState.enableScanQr) {
                subtitle.setText(getString(StringIds.chipTrackingSubtitle));
            } else {
                subtitle.setText(getString(StringIds.cardGuideSubtitle));
            }
        } else if (GlobalState.documentType == DocumentType.PASSPORT.getValue()) {
            stub.setLayoutResource(LayoutIds.guidePassport);
            subtitle.setText(getString(StringIds.documentGuideSubtitle));
        } else if (GlobalState.documentType == DocumentType.DRIVER_LICENSE.getValue()) {
            stub.setLayoutResource(LayoutIds.guideDriverLicense);
            subtitle.setText(getString(StringIds.documentGuideSubtitle));
        }

        // inflate replaces the stub with the chosen layout and returns its root, which is kept in
        // guideView so a later pass can swap it back.
        this.guideView = stub.inflate();

        TextView tabTitle = guideView.findViewById(ViewIds.guideTitle);
        // The title view may be absent from the inflated layout, hence the null check; only
        // identity and military cards get a title here.
        if (tabTitle != null) {
            if (GlobalState.documentType == DocumentType.IDENTITY_CARD.getValue()) {
                tabTitle.setText(StringIds.identityCardTitle);
            } else if (GlobalState.documentType == DocumentType.MILITARY_CARD.getValue()) {
                tabTitle.setText(StringIds.militaryCardTitle);
            }
        }
        if (GlobalState.documentType == DocumentType.IDENTITY_CARD_CHIP.getValue()) {
            // All three chip guide views are looked up and used without null checks, so the chip
            // layout has to contain each of them.
            BasicGuideDrawable guide1 = guideView.findViewById(ViewIds.chipGuideFirst);
            BasicGuideDrawable guide2 = guideView.findViewById(ViewIds.chipGuideSecond);
            BasicGuideDrawable guide3 = guideView.findViewById(ViewIds.chipGuideThird);
            guide1.setFontFamily(FontIds.guideFont);
            guide2.setFontFamily(FontIds.guideFont);
            guide3.setFontFamily(FontIds.guideFont);
            // Without QR scanning, the first chip step is hidden and steps two and three get their
            // alternative texts.
            if (!GlobalState.enableScanQr) {
                guide1.setVisibility(View.GONE);
                guide2.setText(getResources().getString(StringIds.chipGuideSecondText));
                guide3.setText(getResources().getString(StringIds.chipGuideThirdText));
            }
        } else if (GlobalState.documentType == DocumentType.IDENTITY_CARD.getValue() || GlobalState.documentType == DocumentType.MILITARY_CARD.getValue()) {
            BasicGuideDrawable guide1 = guideView.findViewById(ViewIds.cardGuideFirst);
            guide1.setFontFamily(FontIds.guideFont);
            BasicGuideDrawable guide2 = guideView.findViewById(ViewIds.cardGuideSecond);
            guide2.setFontFamily(FontIds.guideFont);
        } else if (GlobalState.documentType == DocumentType.PASSPORT.getValue()) {
            BasicGuideDrawable guide = guideView.findViewById(ViewIds.passportGuide);
            guide.setFontFamily(FontIds.guideFont);
        } else if (GlobalState.documentType == DocumentType.DRIVER_LICENSE.getValue()) {
            BasicGuideDrawable guide = guideView.findViewById(ViewIds.driverLicenseGuide);
            guide.setFontFamily(FontIds.guideFont);
        }

        // INVISIBLE keeps the bar's space. When the bar is shown, its size comes from dp integer
        // resources passed through dpToPx, and the logo is loaded only if GlobalState.logo is
        // non-empty.
        if (!getResources().getBoolean(BoolRes.showBottomLayout)) {
            this.bottomLayout.setVisibility(View.INVISIBLE);
        } else {
            this.bottomLayout.setVisibility(View.VISIBLE);
            this.bottomLayout.getLayoutParams().width = ViewUtils.dpToPx(requireContext().getResources().getInteger(IntegerIds.bottomLayoutWidth));
            this.bottomLayout.getLayoutParams().height = ViewUtils.dpToPx(requireContext().getResources().getInteger(IntegerIds.bottomLayoutHeight));

            if (!ViewUtils.isEmpty(GlobalState.logo)) {
                ViewUtils.loadImage(bottomLayout, getActivity(), GlobalState.logo);
            }
        }

        // If backButtonPosition matches neither FIRST nor SECOND, both back buttons keep their
        // layout visibility.
        if (requireContext().getResources().getInteger(IntegerIds.backButtonPosition) == CaptureOrder.FIRST.getValue()) {
            backButtonSecond.setVisibility(View.GONE);
            backButtonFirst.setVisibility(View.VISIBLE);
        } else if (requireContext().getResources().getInteger(IntegerIds.backButtonPosition) == CaptureOrder.SECOND.getValue()) {
            backButtonSecond.setVisibility(View.VISIBLE);
            backButtonFirst.setVisibility(View.GONE);
        }

        this.nextButton.bringToFront();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            // suspend releases the player while the screen is paused, and the resume call in
            // onResume reopens it.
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
