/*
 * Drives the screen for capturing the rear side of an ID card. It shows live guidance while the
 * camera scans, then a preview of the captured card with confirm and retake actions. Scan updates
 * arrive through onCardStateChanged, which picks a message through showCardFeedback and recolors
 * the frame through setTintState; both post their view changes to the UI thread. Captured frames
 * enter through onFramesCaptured, which copies them into cardBitmap and frameBitmap and calls
 * setUiState(2) to show the preview. Confirming either hands the copies to resultListener or runs
 * runRecognition to validate them natively and pass rebuilt images on; retaking recycles the
 * copies and returns to state 1.
 */
package app.cardscan.ui;

import ai.icenter.face3d.native_lib.CardConfig;
import ai.icenter.face3d.native_lib.CardWrapper;
import ai.icenter.face3d.native_lib.Utils;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import com.telviren.idg.sdk.activity.BaseIdgActivity;

import app.idcapture.CaptureOrder;
import app.idcapture.DialogHelper;
import app.idcapture.DocumentType;
import app.idcapture.FlowStep;
import app.idcapture.GlobalState;
import app.idcapture.GuideMode;
import app.idcapture.ScreenCode;
import app.idcapture.ScreenPhase;

import res.BoolRes;
import res.ColorIds;
import res.DimenIds;
import res.IntegerIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import util.ViewUtils;

public class CardCaptureFragment extends BaseFragment {


    /**
     * Receives the confirmed rear images. While it is null, both delivery paths skip the call and
     * nothing is handed on.
     */
    public ResultListener resultListener;
    /**
     * Latches to true on the first status that is not NO_CARD. Until then, onCardStateChanged
     * ignores NO_CARD updates and leaves the title as it was.
     */
    public boolean cardSeen = false;
    public TextView subtitleText;
    public ImageView frontIcon, backIcon;
    public TextView hintText;
    public ImageButton actionButton, retakeButton;
    public LinearLayout resultPanel;
    public RelativeLayout overlayLayout;
    public TextView statusText;
    public ImageView previewImage;
    public TextView previewHint;
    public LinearLayout secondaryFrame;
    public ImageView cornerTopLeft, cornerTopRight, cornerBottomLeft, cornerBottomRight;
    public FrameLayout overlayFrame;
    public TextView titleText;
    public LinearLayout topPanel;
    public LottieAnimationView colorAnimation;
    public LinearLayout bottomPanel, backPanel;
    public ConstraintLayout contentLayout;
    public View overlayView;
    public LinearLayout touchPanel;
    public TextView instructionTitle;
    public LinearLayout previewPanel;
    /**
     * Creates the fragment with an empty argument bundle; its settings come from resources and
     * GlobalState, not from arguments.
     */
    public static CardCaptureFragment newInstance() {
        Bundle args = new Bundle();
        CardCaptureFragment fragment = new CardCaptureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ConstraintLayout rootLayout;
    public LinearLayout cardFrame;
    /**
     * Immutable ARGB_8888 copy of the cropped card made in onFramesCaptured. It is shown in
     * previewImage and released by recycleBitmaps or runRecognition.
     */
    public Bitmap cardBitmap;
    /**
     * Immutable copy of the full camera frame, made only after the card crop has passed any
     * guide-mode check.
     */
    public Bitmap frameBitmap;
    public ImageView cameraView;
    public LottieAnimationView loadingAnimation;
    public LinearLayout captureButton;
    @Override
    public void onDestroy() {
        // Pairs with startBackgroundThread in onCreateView, and runs before the superclass
        // teardown.
        stopBackgroundThread();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view fields are dropped so the destroyed view tree is not held. The UI-thread
        // runnable in setTintState checks getView() before touching them, because it can run after
        // this point.
        cardFrame = null;
        secondaryFrame = null;
        loadingAnimation = null;
        captureButton = null;
        rootLayout = null;
        colorAnimation = null;
        overlayView = null;
        backPanel = null;
        subtitleText = null;
        hintText = null;
        instructionTitle = null;
        overlayLayout = null;
        previewImage = null;
        actionButton = null;
        frontIcon = null;
        backIcon = null;
        cornerBottomLeft = null;
        cornerBottomRight = null;
        cornerTopLeft = null;
        cornerTopRight = null;
        resultPanel = null;
        overlayFrame = null;
        previewPanel = null;
        retakeButton = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseIdgActivity activity = getIdgActivity();
        if (activity != null) {
            final CardCameraFragment scanner = activity.ocrController;
            // on foldable devices the capture frame follows the preview width
            if (scanner != null && activity.getResources().getBoolean(BoolRes.foldable_support)
                    && activity.getPackageManager().hasSystemFeature("android.hardware.sensor.hinge_angle")) {
                // If the camera is already running, its preview size is known and the widths are
                // set at once. Otherwise the adjustment is stored as the scanner's readyListener,
                // replacing any listener set there before, and runs when that listener fires.
                if (scanner.cameraReady) {
                    adjustLayoutWidths(scanner);
                } else {
                    scanner.readyListener = new ReadyListener() {
                        @Override
                        public void onReady() {
                            adjustLayoutWidths(scanner);
                        }
                    };
                }
            }
        }
    }

    /**
     * Maps one scan status to a title message and a frame tint. Blur, near, far and tilt each have
     * their own message, and the four edge statuses share card_out_of_frame. Any other status
     * counts as a good card and tints the frame valid. setTitleText is called before setTintState,
     * so their UI posts run in that order. Callers must ensure getIdgActivity() is non-null, as
     * onCardStateChanged does.
     */
    public final void showCardFeedback(Utils.Status value) {
        if (value == Utils.Status.CARD_BLUR) {
            setTitleText(getIdgActivity().getResources().getString(StringIds.card_blur));
            setTintState(false);
            return;
        } else if (value == Utils.Status.CARD_NEAR) {
            setTitleText(getIdgActivity().getResources().getString(StringIds.card_near));
            setTintState(false);
            return;
        } else if (value == Utils.Status.CARD_FAR) {
            setTitleText(getIdgActivity().getResources().getString(StringIds.card_far));
            setTintState(false);
            return;
        } else if (value == Utils.Status.CARD_TILT) {
            setTitleText(getIdgActivity().getResources().getString(StringIds.card_tilt));
            setTintState(false);
            return;
        } else if (value == Utils.Status.CARD_LEFT) {
            setTitleText(getIdgActivity().getResources().getString(StringIds.card_out_of_frame));
            setTintState(false);
            return;
        } else if (value == Utils.Status.CARD_TOP) {
            setTitleText(getIdgActivity().getResources().getString(StringIds.card_out_of_frame));
            setTintState(false);
            return;
        } else if (value == Utils.Status.CARD_RIGHT) {
            setTitleText(getIdgActivity().getResources().getString(StringIds.card_out_of_frame));
            setTintState(false);
            return;
        } else if (value == Utils.Status.CARD_BOTTOM) {
            setTitleText(getIdgActivity().getResources().getString(StringIds.card_out_of_frame));
            setTintState(false);
            return;
        } else {
            setTitleText(getIdgActivity().getResources().getString(StringIds.card_ok));
            setTintState(true);
            return;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_card_capture, container, false);
        // Paired with stopBackgroundThread in onDestroy.
        startBackgroundThread();

        // Records in the shared BaseFragment state that the rear side is being captured.
        BaseFragment.screenPhase = ScreenPhase.REAR.getValue();

        bottomPanel = view.findViewById(ViewIds.bottom_panel);
        contentLayout = view.findViewById(ViewIds.content_layout);
        topPanel = view.findViewById(ViewIds.top_panel);
        overlayView = view.findViewById(ViewIds.overlay_view);
        touchPanel = view.findViewById(ViewIds.touch_panel);
        instructionTitle = view.findViewById(ViewIds.instruction_title);
        previewPanel = view.findViewById(ViewIds.preview_panel);

        subtitleText = view.findViewById(ViewIds.subtitle_text);
        frontIcon = view.findViewById(ViewIds.front_icon);
        backIcon = view.findViewById(ViewIds.back_icon);

        hintText = view.findViewById(ViewIds.hint_text);
        actionButton = view.findViewById(ViewIds.action_button);
        retakeButton = view.findViewById(ViewIds.retake_button);
        cardFrame = view.findViewById(ViewIds.card_frame);
        resultPanel = view.findViewById(ViewIds.result_panel);
        rootLayout = view.findViewById(ViewIds.root_layout);
        loadingAnimation = view.findViewById(ViewIds.loading_animation);
        // Raised above its siblings so the loading animation draws on top. KeyPath "**" matches
        // every layer, so the color filter reaches the whole animation.
        loadingAnimation.bringToFront();
        loadingAnimation.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new TintFilterProvider(this));
        overlayLayout = view.findViewById(ViewIds.overlay_layout);
        statusText = view.findViewById(ViewIds.status_text);
        // Hidden until setUiState(2) shows it in the preview state.
        statusText.setVisibility(View.GONE);
        backPanel = view.findViewById(ViewIds.back_panel);
        previewImage = view.findViewById(ViewIds.preview_image);
        captureButton = view.findViewById(ViewIds.capture_button);
        previewHint = view.findViewById(ViewIds.preview_hint);
        TextView hintTv = view.findViewById(ViewIds.hint_label);
        secondaryFrame = view.findViewById(ViewIds.secondary_frame);
        cornerTopLeft = view.findViewById(ViewIds.corner_top_left);
        cornerTopRight = view.findViewById(ViewIds.corner_top_right);
        cornerBottomLeft = view.findViewById(ViewIds.corner_bottom_left);
        cornerBottomRight = view.findViewById(ViewIds.corner_bottom_right);
        overlayFrame = view.findViewById(ViewIds.overlay_frame);
        titleText = view.findViewById(ViewIds.title_text);
        colorAnimation = view.findViewById(ViewIds.color_animation);
        titleText.bringToFront();
        // Width is the screen width minus the frame margin. Height starts at 0.67 of that width
        // and is scaled by the screen's height/width ratio divided by 1.78. For a 1080x2400 screen
        // and a 40 px margin: width 1040, height 696.8, ratio 2400/1080/1.78 ≈ 1.248, scaled
        // height ≈ 869.9, stored as 869.
        int width = (int) (requireContext().getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(DimenIds.frame_margin));
        float height = width * 0.67f;
        DisplayMetrics metrics = requireContext().getResources().getDisplayMetrics();
        float aspectRatio = ((float) metrics.heightPixels / metrics.widthPixels) / 1.78f;
        height = height * aspectRatio;
        cameraView = view.findViewById(ViewIds.camera_view);
        // The camera view may be absent from the layout; then the computed size is unused.
        if (cameraView != null) {
            ViewGroup.LayoutParams params = cameraView.getLayoutParams();
            params.width = width;
            params.height = (int) height;
            cameraView.setLayoutParams(params);
            cameraView.requestLayout();
        }
        // INVISIBLE rather than GONE keeps the frames' layout space when the logo is off. When it
        // is on, both frames get the configured dp size, and the image is loaded only if
        // GlobalState.logo is non-empty.
        if (!getResources().getBoolean(BoolRes.show_logo)) {
            cardFrame.setVisibility(View.INVISIBLE);
            secondaryFrame.setVisibility(View.INVISIBLE);
        } else {
            cardFrame.setVisibility(View.VISIBLE);
            secondaryFrame.setVisibility(View.VISIBLE);
            cardFrame.getLayoutParams().width = ViewUtils.dpToPx(requireContext().getResources().getInteger(IntegerIds.logo_width));
            cardFrame.getLayoutParams().height = ViewUtils.dpToPx(requireContext().getResources().getInteger(IntegerIds.logo_height));
            secondaryFrame.getLayoutParams().width = ViewUtils.dpToPx(requireContext().getResources().getInteger(IntegerIds.logo_width));
            secondaryFrame.getLayoutParams().height = ViewUtils.dpToPx(requireContext().getResources().getInteger(IntegerIds.logo_height));
            if (!ViewUtils.isEmpty(GlobalState.logo)) {
                ViewUtils.loadImage(cardFrame, getActivity(), GlobalState.logo);
                ViewUtils.loadImage(secondaryFrame, getActivity(), GlobalState.logo);
            }
        }
        // back_button_position decides which icon starts visible. Any value other than FIRST or
        // SECOND leaves both icons as the layout defines them.
        if (requireContext().getResources().getInteger(IntegerIds.back_button_position) == CaptureOrder.FIRST.getValue()) {
            backIcon.setVisibility(View.GONE);
            frontIcon.setVisibility(View.VISIBLE);
        } else if (requireContext().getResources().getInteger(IntegerIds.back_button_position) == CaptureOrder.SECOND.getValue()) {
            backIcon.setVisibility(View.VISIBLE);
            frontIcon.setVisibility(View.GONE);
        }
        if (!requireContext().getResources().getBoolean(BoolRes.transparent_background)) {
            rootLayout.setBackgroundResource(ColorIds.background);
        }
        // Runs only after every view above is bound, because state 1 writes to many of them.
        setUiState(1);
        touchPanel.setOnTouchListener(new TouchDownListener(this));
        actionButton.setOnClickListener(clickListener);
        frontIcon.setOnClickListener(clickListener);
        backIcon.setOnClickListener(clickListener);
        captureButton.setOnClickListener(clickListener);
        backPanel.setOnClickListener(clickListener);

        layoutProbe = view.findViewById(ViewIds.layout_probe);
        // layoutProbe is optional; when it is present it gets a global-layout listener.
        if (layoutProbe != null) {
            layoutProbe.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutLocationListener(this));
        }
        return view;
    }

    /**
     * One listener serves five views and branches on view id. A click flagged by isDoubleClick is
     * dropped before anything else; every other click reaches logClick at the end.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            if (isDoubleClick()) {
                return;
            }
            final View v = clickedView;
            int id = v.getId();
            if (id == ViewIds.capture_button) {
                // Disabled at once so a second tap cannot confirm again; setUiState(2) enables it
                // again for the next preview.
                captureButton.setEnabled(false);
                // The shown card image is let go first: both paths below recycle it.
                previewImage.setImageDrawable(null);
                // With enableWatermark, native recognition runs on the background handler when one
                // exists, or inline otherwise. Without it, the raw captured bitmaps go straight to
                // the listener.
                if (GlobalState.enableWatermark) {
                    if (backgroundHandler != null) {
                        backgroundHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                runRecognition(CardCaptureFragment.this);
                            }
                        });
                    } else {
                        runRecognition(CardCaptureFragment.this);
                    }
                } else if (CardCaptureFragment.this.resultListener != null) {
                    CardCaptureFragment.this.resultListener.onRearImagesReady(frameBitmap, cardBitmap);
                }
                // Recorded OCR frames are flushed after the images have been handed off or queued
                // for recognition.
                if (GlobalState.enableRecordingOcr) {
                    getIdgActivity().ocrController.flushFrames();
                }
            } else if (id == ViewIds.back_panel) {
                // Retake: the copies are released, scanning resumes, and the screen returns to the
                // capture state.
                recycleBitmaps();
                if (getIdgActivity().ocrController != null) getIdgActivity().ocrController.setResumed(true);
                setUiState(1);
            } else if (id != ViewIds.front_icon && id != ViewIds.back_icon) {
                // Ids other than the two icons reach here. Only action_button acts; any other id
                // is only logged.
                if (id == ViewIds.action_button) {
                    BaseFragment baseFragment = CardCaptureFragment.this;
                    if (baseFragment.getIdgActivity() != null) {
                        // With Camera2 support the scan runs on a new thread through ScanRunnable;
                        // otherwise the camera controller takes a photo.
                        if (ViewUtils.isCamera2Supported()) {
                            new Thread(new ScanRunnable(baseFragment.getIdgActivity().ocrController)).start();
                        } else {
                            baseFragment.getIdgActivity().cameraController.takePhoto(false);
                        }
                    }
                }
            } else if (getActivity() != null && getActivity() instanceof BaseIdgActivity) {
                // The front and back icons both act as a back press, and only when the host is a
                // BaseIdgActivity.
                getActivity().onBackPressed();
            }
            logClick(v);
        }
    };
    public View layoutProbe;
    /**
     * Tap handler for the dialog that onFramesCaptured shows after stopping capture on a failed
     * card check. The session is reconfigured before scanning resumes. Nothing happens when there
     * is no OCR controller.
     */
    public DialogHelper.TapListener captureCallback = new DialogHelper.TapListener() {
        @Override
        public void onTap() {
            if (getIdgActivity().ocrController == null) return;
            getIdgActivity().ocrController.reconfigureSession();
            getIdgActivity().ocrController.setResumed(true);
        }
    };
    /**
     * Null views are skipped, since some panels may be absent. Setting the params again makes the
     * view lay out with the new width.
     */
    public final void setViewWidth(View view, int width) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    /**
     * Views are changed inside a UI-thread runnable, so this can be called from any thread. It
     * does nothing when the fragment has no activity, or no view by the time the runnable runs.
     */
    public final void setTintState(final boolean valid) {
        if (getIdgActivity() == null) {
            return;
        }
        getIdgActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (getView() == null) {
                    return;
                }
                // Any scan feedback replaces the hint and shows the overlay frame.
                hintText.setVisibility(View.GONE);
                overlayFrame.setVisibility(View.VISIBLE);
                SimpleLottieValueCallback colorFilterProvider;
                KeyPath lottieKeyPath;
                if (valid) {
                    titleText.setTextColor(getResources().getColor(ColorIds.status_valid));
                    // Colors are compared by RGB only: & 16777215 drops the alpha byte, and %06X
                    // prints six hex digits. So a frame color 0x8000FF00 and a background
                    // 0xFF00FF00 both give #00FF00 and match. On a match the corners take the
                    // status color and colorAnimation is hidden with alpha 0.
                    if (String.format("#%06X", new Object[]{Integer.valueOf(getResources().getColor(ColorIds.frame_valid) & 16777215)}).equals(String.format("#%06X", new Object[]{Integer.valueOf(getResources().getColor(ColorIds.background) & 16777215)}))) {
                        cornerBottomRight.setColorFilter(getResources().getColor(ColorIds.status_valid));
                        cornerTopRight.setColorFilter(getResources().getColor(ColorIds.status_valid));
                        cornerTopLeft.setColorFilter(getResources().getColor(ColorIds.status_valid));
                        cornerBottomLeft.setColorFilter(getResources().getColor(ColorIds.status_valid));
                        colorAnimation.setAlpha(0.0f);
                    } else {
                        cornerBottomRight.setColorFilter(getResources().getColor(ColorIds.frame_valid));
                        cornerTopRight.setColorFilter(getResources().getColor(ColorIds.frame_valid));
                        cornerTopLeft.setColorFilter(getResources().getColor(ColorIds.frame_valid));
                        cornerBottomLeft.setColorFilter(getResources().getColor(ColorIds.frame_valid));
                    }
                    // The action button is visible only in the valid state; the invalid branch
                    // below hides it.
                    actionButton.setVisibility(View.VISIBLE);
                    lottieKeyPath = new KeyPath("**");
                    // Lottie asks for this value while drawing, and the color is looked up on each
                    // call. SRC_ATOP paints it over each layer's own pixels, keeping their alpha.
                    // requireContext throws if the fragment is detached when this runs.
                    colorFilterProvider = new SimpleLottieValueCallback() {
                        @Override
                        public Object getValue(LottieFrameInfo frameInfo) {
                            int colorRes = ContextCompat.getColor(requireContext(), ColorIds.frame_valid);
                            return new PorterDuffColorFilter(colorRes, PorterDuff.Mode.SRC_ATOP);
                        }
                    };
                    colorAnimation.addValueCallback(lottieKeyPath, LottieProperty.COLOR_FILTER, colorFilterProvider);
                    return;
                }
                // Invalid state: mirrors the valid branch with the invalid colors, and hides the
                // action button.
                titleText.setTextColor(getResources().getColor(ColorIds.status_invalid));
                actionButton.setVisibility(View.GONE);
                // Same RGB-only comparison as in the valid branch, this time with frame_invalid.
                if (String.format("#%06X", new Object[]{Integer.valueOf(getResources().getColor(ColorIds.frame_invalid) & 16777215)}).equals(String.format("#%06X", new Object[]{Integer.valueOf(getResources().getColor(ColorIds.background) & 16777215)}))) {
                    cornerBottomRight.setColorFilter(getResources().getColor(ColorIds.status_invalid));
                    cornerTopRight.setColorFilter(getResources().getColor(ColorIds.status_invalid));
                    cornerTopLeft.setColorFilter(getResources().getColor(ColorIds.status_invalid));
                    cornerBottomLeft.setColorFilter(getResources().getColor(ColorIds.status_invalid));
                    colorAnimation.setAlpha(0.0f);
                } else {
                    cornerBottomRight.setColorFilter(getResources().getColor(ColorIds.frame_invalid));
                    cornerTopRight.setColorFilter(getResources().getColor(ColorIds.frame_invalid));
                    cornerTopLeft.setColorFilter(getResources().getColor(ColorIds.frame_invalid));
                    cornerBottomLeft.setColorFilter(getResources().getColor(ColorIds.frame_invalid));
                }
                lottieKeyPath = new KeyPath("**");
                colorFilterProvider = new SimpleLottieValueCallback() {
                    @Override
                    public Object getValue(LottieFrameInfo frameInfo) {
                        int colorRes = ContextCompat.getColor(requireContext(), ColorIds.frame_invalid);
                        return new PorterDuffColorFilter(colorRes, PorterDuff.Mode.SRC_ATOP);
                    }
                };
                colorAnimation.addValueCallback(lottieKeyPath, LottieProperty.COLOR_FILTER, colorFilterProvider);
            }
        });
    }

    public final void setTitleText(final String text) {
        if (getIdgActivity() == null) {
            return;
        }
        // Posted to the UI thread, so scan callbacks from any thread can call this. titleText is
        // not among the fields cleared in onDestroyView.
        getIdgActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleText.setText(text);
            }
        });
    }

    /**
     * Each bitmap is recycled and its field nulled only while it is still live, so a second call
     * finds both null and does nothing. Views that show these bitmaps must drop them before this
     * runs.
     */
    public final void recycleBitmaps() {
        if (!ViewUtils.isNullOrRecycled(frameBitmap)) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
        if (!ViewUtils.isNullOrRecycled(cardBitmap)) {
            cardBitmap.recycle();
            cardBitmap = null;
        }
    }

    /**
     * Static and given the fragment so it can run on the background handler or on the calling
     * thread. Both bitmaps are converted and validated with the same config, and the results are
     * stored in cardResult and frameResult. The bitmaps are recycled only after that, once their
     * pixels have been read. The listener runs on whichever thread ran this method.
     */
    public static void runRecognition(CardCaptureFragment fragment) {
        CardConfig config = new CardConfig(false, 1);

         fragment.cardResult = CardWrapper.validateCard(ViewUtils.toImageData(fragment.cardBitmap), config);
         fragment.frameResult = CardWrapper.validateCard(ViewUtils.toImageData(fragment.frameBitmap), config);

         fragment.recycleBitmaps();
        // The token is taken from the full frame's payload only while none is stored, so once one
        // is stored, later captures do not replace it.
        if (ViewUtils.isEmpty(GlobalState.watermarkToken)) {
            CardWrapper.CardResult result = fragment.frameResult;
            if (result!= null) {
                GlobalState.watermarkToken = result.getPayload();
            }
        }

        CardWrapper.CardResult cardResult = fragment.cardResult;
        CardWrapper.CardResult frameResult = fragment.frameResult;
        // If either validation returned null, the listener is not called for this capture.
        // Otherwise it gets new bitmaps built from each result's points.
        if (cardResult!= null && frameResult != null) {
            Bitmap cardImage = ViewUtils.toBitmap(cardResult.getPoints());
            Bitmap frameImage = ViewUtils.toBitmap(frameResult.getPoints());
            if (fragment.resultListener != null) {
                fragment.resultListener.onRearImagesReady(frameImage, cardImage);
            }
        }
    }

    /**
     * Matches panel widths to the camera preview width. The top panel and content get that width,
     * the camera view 16 px more, and the bottom panel 64 dp less. For a 1000 px preview: 1000,
     * 1000, 1016, and 1000 minus the pixel value of 64 dp.
     */
    public final void adjustLayoutWidths(CardCameraFragment camera) {
        int bottomMargin = ViewUtils.dpToPx(64);
        Size previewSize = camera.previewSize;
        int targetWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        // A targetWidth of -1 equals ViewGroup.LayoutParams.MATCH_PARENT, which every view keeps
        // unchanged while the preview size is not known.
        if (previewSize != null) {
            targetWidth = previewSize.getWidth();
        }
        setViewWidth(topPanel, targetWidth);
        setViewWidth(contentLayout, targetWidth);
        setViewWidth(cameraView, previewSize != null ? targetWidth + 16 : targetWidth);
        setViewWidth(bottomPanel, previewSize != null ? targetWidth - bottomMargin : targetWidth);
    }

    /**
     * Switches between the capture state (1) and the preview state (2); any other value changes
     * nothing. It writes to views directly, so it must run on the UI thread, which is why
     * onFramesCaptured posts its call. Both states record the current screen and flow step in
     * GlobalState.
     */
    public final void setUiState(int state) {
        if (state != 1){
            if (state != 2) {
            } else {
                GlobalState.currentScreen = ScreenCode.PREVIEW_BACK_SCREEN.getValue();

                GlobalState.flowStep = FlowStep.Preview_Back.getValue();
                // Re-enabled here after the capture click disabled it.
                captureButton.setEnabled(true);
                loadingAnimation.playAnimation();
                overlayView.setVisibility(View.VISIBLE);
                previewPanel.setVisibility(View.VISIBLE);
                retakeButton.setVisibility(View.GONE);
                subtitleText.setText("");
                hintText.setText("");
                // In the preview, the icon that state 1 showed for this back_button_position is
                // hidden.
                if (requireContext().getResources().getInteger(IntegerIds.back_button_position) == CaptureOrder.FIRST.getValue()) {
                    frontIcon.setVisibility(View.GONE);
                }else if (requireContext().getResources().getInteger(IntegerIds.back_button_position) == CaptureOrder.SECOND.getValue()) {
                    backIcon.setVisibility(View.GONE);
                }
                actionButton.setVisibility(View.GONE);
                resultPanel.setVisibility(View.VISIBLE);
                // The Html.fromHtml overload with flags exists from API 24 (N); older devices use
                // the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    previewHint.setText(Html.fromHtml(getString(StringIds.preview_hint), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    previewHint.setText(Html.fromHtml(getString(StringIds.preview_hint)));
                }
                statusText.setVisibility(View.VISIBLE);
                previewImage.setVisibility(View.VISIBLE);
                overlayLayout.setVisibility(View.VISIBLE);
            }
        } else {
            GlobalState.currentScreen = ScreenCode.BACK_SCREEN.getValue();

            GlobalState.flowStep = FlowStep.Capture_Back.getValue();
            // Stays disabled while capturing; only state 2 enables it.
            captureButton.setEnabled(false);
            instructionTitle.setText(getString(StringIds.capture_back_title));
            subtitleText.setText("");
            if (requireContext().getResources().getInteger(IntegerIds.back_button_position) == CaptureOrder.FIRST.getValue()) {
                frontIcon.setVisibility(View.VISIBLE);
            }else if (requireContext().getResources().getInteger(IntegerIds.back_button_position) == CaptureOrder.SECOND.getValue()) {
                backIcon.setVisibility(View.VISIBLE);
            }

            // The guide text depends on the document type. For any other type the hint keeps its
            // previous text and the subtitle stays empty, as cleared above.
            if (GlobalState.documentType.intValue() == DocumentType.IDENTITY_CARD.getValue()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    hintText.setText(Html.fromHtml(getString(StringIds.capture_hint)));
                    subtitleText.setText(Html.fromHtml(getString(StringIds.back_guide_identity_card)));
                } else {
                    hintText.setText(Html.fromHtml(getString(StringIds.capture_hint), Html.FROM_HTML_MODE_COMPACT));
                    subtitleText.setText(Html.fromHtml(getString(StringIds.back_guide_identity_card), Html.FROM_HTML_MODE_COMPACT));
                }
            } else if (GlobalState.documentType.intValue() == DocumentType.IDENTITY_CARD_CHIP.getValue()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    hintText.setText(Html.fromHtml(getString(StringIds.capture_hint)));
                    subtitleText.setText(Html.fromHtml(getString(StringIds.back_guide_chip_card)));
                } else {
                    hintText.setText(Html.fromHtml(getString(StringIds.capture_hint), Html.FROM_HTML_MODE_COMPACT));
                    subtitleText.setText(Html.fromHtml(getString(StringIds.back_guide_chip_card), Html.FROM_HTML_MODE_COMPACT));
                }
            } else if (GlobalState.documentType.intValue() == DocumentType.MILITARY_CARD.getValue()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    hintText.setText(Html.fromHtml(getString(StringIds.capture_hint)));
                    subtitleText.setText(Html.fromHtml(getString(StringIds.back_guide_military_card)));
                } else {
                    hintText.setText(Html.fromHtml(getString(StringIds.capture_hint), Html.FROM_HTML_MODE_COMPACT));
                    subtitleText.setText(Html.fromHtml(getString(StringIds.back_guide_military_card), Html.FROM_HTML_MODE_COMPACT));
                }
            }
            // The capture state shows the scan button and hides the preview result and overlay.
            actionButton.setVisibility(View.VISIBLE);
            resultPanel.setVisibility(View.GONE);
            overlayLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Filters raw scan updates before showCardFeedback. For example, (NO_CARD, true) first returns
     * with no change; then (CARD_FAR, true) sets cardSeen and shows card_far; then (NO_CARD, true)
     * shows no_card; then (CARD_TILT, false) shows card_not_ready.
     */
    public void onCardStateChanged(Utils.Status status, boolean sharp) {
        if (getIdgActivity() == null) {
            return;
        }

        if (!cardSeen) {
            if (status == Utils.Status.NO_CARD) {
                return;
            }
            cardSeen = true;
            // When sharp is false the card is always shown as not ready, whatever the status,
            // and the specific feedback is skipped.
            if (!sharp) {
                setTitleText(getIdgActivity().getResources().getString(StringIds.card_not_ready));
                setTintState(false);
                return;
            }
        } else if (!sharp) {
            setTitleText(getIdgActivity().getResources().getString(StringIds.card_not_ready));
            setTintState(false);
            return;
        } else if (status == Utils.Status.NO_CARD) {
            // NO_CARD after a card has been seen gets its own message and never reaches
            // showCardFeedback.
            setTitleText(getIdgActivity().getResources().getString(StringIds.no_card));
            setTintState(false);
            return;
        }
        showCardFeedback(status);
    }

    /**
     * Takes a full frame and its cropped card, returning at once if either is null or recycled.
     * The inputs are copied so they can be recycled at the end while the copies stay in use. This
     * includes the UI runnable, which may run after that recycle.
     */
    public void onFramesCaptured(Bitmap fullImage, Bitmap cropImage) {

        if (ViewUtils.anyNullOrRecycled(fullImage, cropImage)) {
            return;
        }
        cardBitmap = cropImage.copy(Bitmap.Config.ARGB_8888, false);
        // The native card check runs only in the Basic and MediumFlip guide modes; other modes
        // accept every crop. On a failed check capture stops and a dialog waits for a tap, handled
        // by captureCallback.
        if (GlobalState.guideMode == GuideMode.Basic.getValue() || GlobalState.guideMode == GuideMode.MediumFlip.getValue()) {
            CardConfig config = new CardConfig(false, 1);
            if (!CardWrapper.validateBitmap(cardBitmap, config)) {
                if (getIdgActivity() == null) {
                    return;
                }
                if (getIdgActivity().ocrController != null) getIdgActivity().ocrController.stopCapture();
                DialogHelper.showTrackedDialog(getIdgActivity(), captureCallback);
                return;
            }
        }
        // The full frame is copied only after the card check passes, so a failed check leaves
        // frameBitmap unchanged.
        frameBitmap = fullImage.copy(Bitmap.Config.ARGB_8888, false);

        // The switch to preview must run on the UI thread. Without an activity the copies are
        // kept, but the screen does not change.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setUiState(2);
                    previewImage.setImageBitmap(cardBitmap);
                }
            });
        }
        // The inputs can be recycled now because only the copies are used after this point.
        fullImage.recycle();
        cropImage.recycle();
    }



    /**
     * Latest native results, written by runRecognition and read back from these fields right
     * after.
     */
    public CardWrapper.CardResult frameResult, cardResult;
    /**
     * Receives the full frame first and the cropped card second. The click listener calls it on
     * the UI thread with the raw copies. runRecognition calls it, possibly on the background
     * handler's thread, with bitmaps rebuilt from the recognition points.
     */
    public interface ResultListener {
        void onRearImagesReady(Bitmap full, Bitmap crop);
    }
}
