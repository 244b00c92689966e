/*
 * Runs a card-capture screen with two states, set by setScreenState: capture (1) and preview (2).
 * Scan results arrive through handleCardResult and updateFlipHint. They pick a message and tint
 * the corner marks and a Lottie animation with valid or invalid colors. onCardImagesCaptured
 * copies a captured full/crop pair into fields and switches to state 2 to preview the crop.
 * Tapping captureLayout hands both images to imagesCallback, while helpLayout recycles them and
 * returns to state 1. Screen, flow step, document type and guide mode are shared through static
 * GlobalState fields, and onCreateView must bind the views before any other method uses them.
 */
package app.cardscan.ui;

import ai.icenter.face3d.native_lib.CardConfig;
import ai.icenter.face3d.native_lib.CardWrapper;
import ai.icenter.face3d.native_lib.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import com.telviren.idg.sdk.activity.VnptIdentityActivity;
import com.telviren.idg.sdk.activity.VnptOcrActivity;
import com.telviren.idg.sdk.widget.BasicGuideText;

import app.idcapture.ScreenPhase;
import app.idcapture.DialogHelper;
import app.idcapture.DocumentType;
import app.idcapture.FlowStep;
import app.idcapture.GlobalState;
import app.idcapture.GuideMode;
import app.idcapture.CaptureOrder;
import app.idcapture.ScreenCode;

import app.res.BoolRes;
import app.res.ColorIds;
import app.res.DimenIds;
import app.res.IntegerIds;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import util.ViewUtils;

/**
 * Screen that shows live card-scan feedback and, after a capture, a preview of the cropped
 * image before the caller receives both bitmaps.
 */
public class CardScanFragment extends BaseFragment {

    /**
     * Called with the full bitmap first, then the crop.
     */
    public interface CardImagesCallback {
        /**
         * Called from the click listener, so on the UI thread, and only when a callback is set.
         * With the watermark flag on, both bitmaps are new ones built from the native results.
         * Otherwise they are the fragment's own fullBitmap and cropBitmap, which stay in the
         * fields.
         */
        void onFrontImagesReady(Bitmap full, Bitmap crop);
    }

    /**
     * Native check results for the full image and the crop, filled only on a capture tap with the
     * watermark flag on. When either is null, no callback is made for that capture.
     */
    public CardWrapper.CardResult fullCard;
    public CardWrapper.CardResult cropCard;
    public ImageView cardPreviewView;
    public ImageView previewImage;
    public TextView statusText;
    public TextView hintText;
    public RelativeLayout previewContainer;
    public ConstraintLayout rootLayout;
    public ConstraintLayout cardContainer;

    public LinearLayout leftPanel;
    public LinearLayout rightPanel;
    public LinearLayout helpLayout;
    public LinearLayout touchArea;
    public LinearLayout contentPanel;
    public LinearLayout topPanel;
    public LinearLayout captureLayout;
    public LinearLayout previewPanel;
    public LinearLayout bottomPanel;

    public BasicGuideText guideTextTop;
    public BasicGuideText guideTextBottom;

    public TextView headerText;
    public TextView subtitleText;
    public TextView titleText;
    public TextView titleLabel;

    public ImageView firstSideIcon;
    public ImageView nextIcon;
    public ImageView secondSideIcon;
    public ImageView cornerTopLeft;
    public ImageView cornerTopRight;
    public ImageView cornerBottomLeft;
    public ImageView cornerBottomRight;

    public FrameLayout overlayFrame;
    public TextView messageText;
    public TextView tipText;
    public LottieAnimationView loadingAnimation;
    public LottieAnimationView animationView;
    public View rootView;
    /**
     * ARGB_8888 copies made by onCardImagesCaptured. The inputs it receives are recycled, so these
     * copies are what the preview and the callback use. recycleBitmaps releases them.
     */
    public Bitmap fullBitmap;
    public Bitmap cropBitmap;

    /**
     * When null, capture taps still run their checks and camera steps, but the images are handed
     * to no one.
     */
    public CardImagesCallback imagesCallback;
    public View maskView;
    /**
     * Turns true at the first result that is not NO_CARD and is never reset in this class, so
     * handleCardResult ignores NO_CARD only before that point.
     */
    public boolean initialized = false;

    /**
     * The argument bundle is empty; onCreateView reads all setup from resources and GlobalState
     * instead.
     */
    public static CardScanFragment newInstance() {
        Bundle args = new Bundle();
        CardScanFragment fragment = new CardScanFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sizes the card area to the camera width taken from viewBounds[2]. With bounds, the preview
     * is 16 px wider and the bottom panel 64 dp narrower. For a width of 900 and 64 dp converting
     * to 168 px, the preview gets 916 and the bottom panel 732.
     */
    public final void applyCardSize(CardCameraFragment controller) {
        int height = ViewUtils.dpToPx(64);
        int width = controller.viewBounds != null ? controller.viewBounds[2] : ConstraintLayout.LayoutParams.MATCH_PARENT;

        setViewWidth(topPanel, width);
        setViewWidth(cardContainer, width);
        // Only real bounds are widened or narrowed; MATCH_PARENT is kept as it is.
        setViewWidth(cardPreviewView, controller.viewBounds != null ? width + 16 : width);
        setViewWidth(bottomPanel, controller.viewBounds != null ? width - height : width);
    }

    /**
     * Updates views from any thread by posting to the UI thread. Nothing happens once the fragment
     * has no activity, or no view by the time the update runs.
     */
    public final void updateResultState(boolean isValid) {
        if (getIdgActivity() == null) return;
        getIdgActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) return;
                // Once any result arrives the tip stays hidden, because setScreenState changes its
                // text but never its visibility.
                tipText.setVisibility(View.GONE);
                overlayFrame.setVisibility(View.VISIBLE);
                if (isValid) {
                    messageText.setTextColor(getResources().getColor(ColorIds.textValid));
                    updateCornerTint();
                    nextIcon.setVisibility(View.VISIBLE);
                    // Recolors every layer of the loading animation ("**" matches all key paths)
                    // with SRC_ATOP, which keeps each layer's shape and replaces its color. A new
                    // callback is added on every valid result.
                    loadingAnimation.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback() {
                        @Override
                        public Object getValue(LottieFrameInfo frameInfo) {
                            return new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), ColorIds.cornerValid), PorterDuff.Mode.SRC_ATOP);
                        }
                    });
                } else {
                    messageText.setTextColor(getResources().getColor(ColorIds.textInvalid));
                    nextIcon.setVisibility(View.GONE);
                    // A corner tint equal to the background would be invisible, so fall back to the text color
                    if (!String.format("#%06X", (0xFFFFFF & getResources().getColor(ColorIds.cornerInvalid))).equals(String.format("#%06X", (0xFFFFFF & getResources().getColor(ColorIds.background))))) {
                        cornerBottomRight.setColorFilter(getResources().getColor(ColorIds.cornerInvalid));
                        cornerTopRight.setColorFilter(getResources().getColor(ColorIds.cornerInvalid));
                        cornerTopLeft.setColorFilter(getResources().getColor(ColorIds.cornerInvalid));
                        cornerBottomLeft.setColorFilter(getResources().getColor(ColorIds.cornerInvalid));
                    } else {
                        cornerBottomRight.setColorFilter(getResources().getColor(ColorIds.textInvalid));
                        cornerTopRight.setColorFilter(getResources().getColor(ColorIds.textInvalid));
                        cornerTopLeft.setColorFilter(getResources().getColor(ColorIds.textInvalid));
                        cornerBottomLeft.setColorFilter(getResources().getColor(ColorIds.textInvalid));
                        // In the fallback the loading animation is hidden with alpha 0, and
                        // nothing in this class sets it back.
                        loadingAnimation.setAlpha(0f);
                    }
                    loadingAnimation.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback() {
                        @Override
                        public Object getValue(LottieFrameInfo frameInfo) {
                            return new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), ColorIds.cornerInvalid), PorterDuff.Mode.SRC_ATOP);
                        }
                    });
                }
            }
        });
    }

    /**
     * Maps a detector status to a message and to the valid or invalid styling. The four edge
     * statuses share one out-of-frame message, and every status not listed here falls to the valid
     * branch. handleCardResult never passes NO_CARD here. Both calls post to the UI thread, so
     * this can be called from the analysis thread.
     */
    public final void showStatusMessage(Utils.Status result) {
        if (result == Utils.Status.CARD_BLUR) {
            setMessage(getIdgActivity().getResources().getString(StringIds.cardBlur));
            updateResultState(false);
        } else if (result == Utils.Status.CARD_NEAR) {
            setMessage(getIdgActivity().getResources().getString(StringIds.cardTooNear));
            updateResultState(false);
        } else if (result == Utils.Status.CARD_FAR) {
            setMessage(getIdgActivity().getResources().getString(StringIds.cardTooFar));
            updateResultState(false);
        } else if (result == Utils.Status.CARD_TILT) {
            setMessage(getIdgActivity().getResources().getString(StringIds.cardTilted));
            updateResultState(false);
        } else if (result == Utils.Status.CARD_LEFT) {
            setMessage(getIdgActivity().getResources().getString(StringIds.cardOutOfFrame));
            updateResultState(false);
        } else if (result == Utils.Status.CARD_TOP) {
            setMessage(getIdgActivity().getResources().getString(StringIds.cardOutOfFrame));
            updateResultState(false);
        } else if (result == Utils.Status.CARD_RIGHT) {
            setMessage(getIdgActivity().getResources().getString(StringIds.cardOutOfFrame));
            updateResultState(false);
        } else if (result == Utils.Status.CARD_BOTTOM) {
            setMessage(getIdgActivity().getResources().getString(StringIds.cardOutOfFrame));
            updateResultState(false);
        } else {
            setMessage(getIdgActivity().getResources().getString(StringIds.cardValid));
            updateResultState(true);
        }
    }

    /**
     * Posts the text change to the UI thread so it works from the analysis thread. Nothing happens
     * when the fragment has no activity.
     */
    public final void setMessage(final String text) {
        if (getIdgActivity() == null) return;
        getIdgActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageText.setText(text);
            }
        });
    }

    /**
     * Applies the valid corner color directly on the calling thread, so it must run on the UI
     * thread. It is called from onCreateView for the starting tint and from the valid branch of
     * updateResultState. The alpha-masked hex comparison picks the text color when the corner
     * color would match the background.
     */
    public final void updateCornerTint() {
        int color = getResources().getColor(ColorIds.cornerValid);
        String colorHex = String.format("#%06X", (0xFFFFFF & color));
        String bgHex = String.format("#%06X", (0xFFFFFF & getResources().getColor(ColorIds.background)));
        if (!colorHex.equals(bgHex)) {
            cornerBottomRight.setColorFilter(getResources().getColor(ColorIds.cornerValid));
            cornerTopRight.setColorFilter(getResources().getColor(ColorIds.cornerValid));
            cornerTopLeft.setColorFilter(getResources().getColor(ColorIds.cornerValid));
            cornerBottomLeft.setColorFilter(getResources().getColor(ColorIds.cornerValid));
        } else {
            cornerBottomRight.setColorFilter(getResources().getColor(ColorIds.textValid));
            cornerTopRight.setColorFilter(getResources().getColor(ColorIds.textValid));
            cornerTopLeft.setColorFilter(getResources().getColor(ColorIds.textValid));
            cornerBottomLeft.setColorFilter(getResources().getColor(ColorIds.textValid));
            loadingAnimation.setAlpha(0f);
        }
    }

    /**
     * A bitmap is recycled and its field cleared only when isNullOrRecycled returns false;
     * otherwise the field is left as it is. Called after the native check has used the bitmaps,
     * and when the help layout discards a capture.
     */
    public final void recycleBitmaps() {
        if (!ViewUtils.isNullOrRecycled(fullBitmap)) {
            fullBitmap.recycle();
            fullBitmap = null;
        }

        if (!ViewUtils.isNullOrRecycled(cropBitmap)) {
            cropBitmap.recycle();
            cropBitmap = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(LayoutIds.fragmentCardScan, container, false);
        // Paired with stopBackgroundThread in onDestroy rather than in onDestroyView.
        startBackgroundThread();
        // Static and shared by every BaseFragment, so this marks the front phase for the whole
        // flow.
        BaseFragment.screenPhase = ScreenPhase.FRONT.getValue();
        bottomPanel = fragmentView.findViewById(ViewIds.bottomPanel);
        cardContainer = fragmentView.findViewById(ViewIds.cardContainer);
        topPanel = fragmentView.findViewById(ViewIds.topPanel);
        maskView = fragmentView.findViewById(ViewIds.maskView);
        touchArea = fragmentView.findViewById(ViewIds.touchArea);
        titleLabel = fragmentView.findViewById(ViewIds.titleLabel);
        contentPanel = fragmentView.findViewById(ViewIds.contentPanel);
        subtitleText = fragmentView.findViewById(ViewIds.subtitleText);
        firstSideIcon = fragmentView.findViewById(ViewIds.firstSideIcon);
        secondSideIcon = fragmentView.findViewById(ViewIds.secondSideIcon);
        tipText = fragmentView.findViewById(ViewIds.tipText);
        nextIcon = fragmentView.findViewById(ViewIds.nextIcon);
        leftPanel = fragmentView.findViewById(ViewIds.leftPanel);
        previewPanel = fragmentView.findViewById(ViewIds.previewPanel);
        rootLayout = fragmentView.findViewById(ViewIds.rootLayout);
        animationView = fragmentView.findViewById(ViewIds.animationView);
        // Brought to the front so the animation draws above its siblings; its layers are recolored
        // through a ColorFilterProvider built with this fragment.
        animationView.bringToFront();
        animationView.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new ColorFilterProvider(this));
        previewContainer = fragmentView.findViewById(ViewIds.previewContainer);
        titleText = fragmentView.findViewById(ViewIds.titleText);
        titleText.setVisibility(View.GONE);
        helpLayout = fragmentView.findViewById(ViewIds.helpLayout);
        previewImage = fragmentView.findViewById(ViewIds.previewImage);
        captureLayout = fragmentView.findViewById(ViewIds.captureLayout);
        statusText = fragmentView.findViewById(ViewIds.statusText);
        hintText = fragmentView.findViewById(ViewIds.hintText);
        rightPanel = fragmentView.findViewById(ViewIds.rightPanel);
        guideTextTop = fragmentView.findViewById(ViewIds.guideTextTop);
        guideTextBottom = fragmentView.findViewById(ViewIds.guideTextBottom);
        cornerTopLeft = fragmentView.findViewById(ViewIds.cornerTopLeft);
        cornerTopRight = fragmentView.findViewById(ViewIds.cornerTopRight);
        cornerBottomLeft = fragmentView.findViewById(ViewIds.cornerBottomLeft);
        cornerBottomRight = fragmentView.findViewById(ViewIds.cornerBottomRight);
        overlayFrame = fragmentView.findViewById(ViewIds.overlayFrame);
        messageText = fragmentView.findViewById(ViewIds.messageText);
        loadingAnimation = fragmentView.findViewById(ViewIds.loadingAnimation);
        headerText = fragmentView.findViewById(ViewIds.headerText);
        messageText.bringToFront();
        // Needs the corner views and loadingAnimation bound above, which is why it follows all the
        // lookups. It gives the corners their starting valid tint.
        updateCornerTint();
        fragmentView.findViewById(ViewIds.separatorView);
        Context ctx = requireContext();
        // Width is the screen width minus the margin once, and height scales with the screen's
        // aspect ratio. For a 1080×2400 screen and a 40 px margin, width = 1040 and height =
        // 2400/1080/1.78 × (0.67 × 1040) ≈ 1.248 × 696.8 ≈ 869.9, truncated to 869 below.
        float margin = getResources().getDimensionPixelSize(DimenIds.cardHorizontalMargin);
        float cardWidth = (int) (ctx.getResources().getDisplayMetrics().widthPixels - margin);
        DisplayMetrics metrics = requireContext().getResources().getDisplayMetrics();
        float cardHeight = (float) metrics.heightPixels / metrics.widthPixels / 1.78f * (0.67f * cardWidth);
        this.cardPreviewView = fragmentView.findViewById(ViewIds.cardPreviewView);
        // Skipped when the layout has no such view; both sizes are truncated to whole pixels.
        if (this.cardPreviewView != null) {
            ViewGroup.LayoutParams params = cardPreviewView.getLayoutParams();
            params.width = (int) cardWidth;
            params.height = (int) cardHeight;
            cardPreviewView.setLayoutParams(params);
            cardPreviewView.requestLayout();
        }
        headerText.bringToFront();
        // FROM_HTML_MODE_COMPACT exists only from API 24 (N), so older devices use the
        // one-argument fromHtml. The same split recurs in setScreenState and updateFlipHint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            headerText.setText(Html.fromHtml(getString(StringIds.headerGuide), Html.FROM_HTML_MODE_COMPACT));
        } else {
            headerText.setText(Html.fromHtml(getString(StringIds.headerGuide)));
        }
        // INVISIBLE rather than GONE keeps the panels' space in the layout. When shown, their
        // sizes come from integer resources in dp, and both get GlobalState.logo loaded when it is
        // set.
        if (!requireContext().getResources().getBoolean(BoolRes.showSidePanels)) {
            leftPanel.setVisibility(View.INVISIBLE);
            rightPanel.setVisibility(View.INVISIBLE);
        } else {
            leftPanel.setVisibility(View.VISIBLE);
            rightPanel.setVisibility(View.VISIBLE);
            leftPanel.getLayoutParams().width = ViewUtils.dpToPx(requireContext().getResources().getInteger(IntegerIds.sidePanelWidth));
            leftPanel.getLayoutParams().height = ViewUtils.dpToPx(requireContext().getResources().getInteger(IntegerIds.sidePanelHeight));
            rightPanel.getLayoutParams().width = ViewUtils.dpToPx(requireContext().getResources().getInteger(IntegerIds.sidePanelWidth));
            rightPanel.getLayoutParams().height = ViewUtils.dpToPx(requireContext().getResources().getInteger(IntegerIds.sidePanelHeight));
            if (!ViewUtils.isEmpty(GlobalState.logo)) {
                ViewUtils.loadImage(leftPanel, getActivity(), GlobalState.logo);
                ViewUtils.loadImage(rightPanel, getActivity(), GlobalState.logo);
            }
        }
        // Only the icon for the configured side is shown. A captureOrder matching neither value
        // leaves both icons as the layout defines them.
        if (requireContext().getResources().getInteger(IntegerIds.captureOrder) == CaptureOrder.FIRST.getValue()) {
            secondSideIcon.setVisibility(View.GONE);
            firstSideIcon.setVisibility(View.VISIBLE);
        } else if (requireContext().getResources().getInteger(IntegerIds.captureOrder) == CaptureOrder.SECOND.getValue()) {
            secondSideIcon.setVisibility(View.VISIBLE);
            firstSideIcon.setVisibility(View.GONE);
        }
        // Unless keepBackground is set, the root takes the background color that updateCornerTint
        // and updateResultState compare the corner colors against.
        if (!requireContext().getResources().getBoolean(BoolRes.keepBackground)) {
            rootLayout.setBackgroundResource(ColorIds.background);
        }
        // Must follow every lookup above, since state 1 touches most of the bound views.
        setScreenState(1);
        touchArea.setOnTouchListener(new ActionDownTouchListener(this));

        // All six views share one listener that dispatches on the view id.
        nextIcon.setOnClickListener(clickListener);
        firstSideIcon.setOnClickListener(clickListener);
        secondSideIcon.setOnClickListener(clickListener);
        captureLayout.setOnClickListener(clickListener);
        helpLayout.setOnClickListener(clickListener);
        headerText.setOnClickListener(clickListener);

        rootView = fragmentView.findViewById(ViewIds.rootView);
        if (rootView != null) {
            // Added only when the layout has a rootView. LayoutListener gets this fragment and is
            // called on each global layout change until it is removed.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));
        }
        return fragmentView;
    }

    /**
     * Taps that isDoubleClick flags are dropped before any branch runs; every other tap is logged
     * after its branch.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isDoubleClick()) return;
            int id = v.getId();
            if (id == ViewIds.captureLayout) {
                // Disabled so a second tap cannot hand over the same images twice. State 2 enables
                // it again, and state 1 keeps it off.
                captureLayout.setEnabled(false);
                // The shown crop is let go first: both paths below recycle it.
                previewImage.setImageDrawable(null);
                if (GlobalState.enableWatermark) {
                    // Both images go through the native check with the same config, and the source
                    // bitmaps are recycled right after. From then on only the native results are
                    // used.
                    CardConfig config = new CardConfig(false, 0);
                    cropCard = CardWrapper.validateCard(ViewUtils.toImageData(cropBitmap), config);
                    fullCard = CardWrapper.validateCard(ViewUtils.toImageData(fullBitmap), config);
                    recycleBitmaps();
                    // The version is set only once, from the full result, and only while it is
                    // still empty.
                    if (ViewUtils.isEmpty(GlobalState.watermarkToken)) {
                        if (fullCard != null) {
                            GlobalState.watermarkToken = fullCard.getPayload();
                        }
                    }
                    // The callback fires only when both checks returned a result. If either is
                    // null the caller gets nothing for this capture, though the source bitmaps are
                    // already recycled.
                    if (cropCard != null && fullCard != null) {
                        Bitmap cropMirrored = ViewUtils.toBitmap(cropCard.getPoints());
                        Bitmap fullMirrored = ViewUtils.toBitmap(fullCard.getPoints());
                        if (imagesCallback != null) {
                            imagesCallback.onFrontImagesReady(fullMirrored, cropMirrored);
                        }
                    }
                } else if (imagesCallback != null) {
                    // Without the watermark flag the fields themselves are passed and stay set, so
                    // any later recycleBitmaps call also recycles what the callback holds.
                    imagesCallback.onFrontImagesReady(fullBitmap, cropBitmap);
                }

                // Passports and driver's licences only flush recorded frames when OCR recording is
                // on. The other document types resume the controller and set its facing field to
                // 1.
                if (DocumentType.PASSPORT.getValue() == GlobalState.documentType || DocumentType.DRIVER_LICENSE.getValue() == GlobalState.documentType) {
                    if (GlobalState.enableRecordingOcr) {
                        getIdgActivity().ocrController.flushFrames();
                    }
                } else if (getIdgActivity().ocrController != null) {
                    // The Camera1 path has no ocrController; its preview restarts after each picture.
                    getIdgActivity().ocrController.setResumed(true);
                    getIdgActivity().ocrController.facing = 1;
                }
            } else if (id == ViewIds.helpLayout) {
                // Discards the capture: the copies are recycled, analysis resumes when a
                // controller exists, and state 1 disables captureLayout again.
                recycleBitmaps();
                if (getIdgActivity().ocrController != null) getIdgActivity().ocrController.setResumed(true);
                setScreenState(1);
            } else if (id == ViewIds.firstSideIcon || id == ViewIds.secondSideIcon) {
                // Back navigation is passed to the activity, and only when the host is a
                // BaseIdgActivity.
                if (getActivity() != null && getActivity() instanceof BaseIdgActivity) {
                    getActivity().onBackPressed();
                }
            } else if (id == ViewIds.nextIcon) {
                BaseFragment fragmentObj = CardScanFragment.this;
                if (fragmentObj.getIdgActivity() != null) {
                    if (ViewUtils.isCamera2Supported()) {
                        // The scan runs off the UI thread. Outside OCR mode the camera controller
                        // takes the picture instead.
                        new Thread(new ScanRunnable(fragmentObj.getIdgActivity().ocrController)).start();
                    } else {
                        // Without Camera2 support the activity's cameraController takes the photo
                        // here, on the UI thread.
                        fragmentObj.getIdgActivity().cameraController.takePhoto(false);
                    }
                }
            } else if (id == ViewIds.headerText) {
                // Passes the tap to onTimeExceeded on the two activity types that define it; any
                // other host ignores it.
                if (getIdgActivity() != null) {
                    if (getIdgActivity() instanceof VnptOcrActivity) {
                        ((VnptOcrActivity) getIdgActivity()).onTimeExceeded();
                    } else if (getIdgActivity() instanceof VnptIdentityActivity) {
                        ((VnptIdentityActivity) getIdgActivity()).onTimeExceeded();
                    }
                }
            }
            // Runs after every branch, including taps on ids that match none of them.
            logClick(v);
        }
    };

    @Override
    public void onDestroy() {
        // The background thread is stopped before super.onDestroy, matching its start in
        // onCreateView.
        stopBackgroundThread();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Clears view references so they are not held after the view is gone. Fields such as
        // messageText, headerText, titleText, statusText and cardPreviewView keep their
        // references.
        super.onDestroyView();
        leftPanel = null;
        rightPanel = null;
        animationView = null;
        captureLayout = null;
        rootLayout = null;
        loadingAnimation = null;
        guideTextTop = null;
        guideTextBottom = null;
        maskView = null;
        helpLayout = null;
        bottomPanel = null;
        cornerBottomLeft = null;
        cornerTopRight = null;
        cornerTopLeft = null;
        cornerBottomRight = null;
        secondSideIcon = null;
        previewImage = null;
        firstSideIcon = null;
        nextIcon = null;
        tipText = null;
        previewContainer = null;
        overlayFrame = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseIdgActivity idgActivity = getIdgActivity();
        if (idgActivity != null) {
            CardCameraFragment controller = idgActivity.ocrController;
            // Resizing applies only when there is a controller, the foldable resource flag is set
            // and the device reports a hinge angle sensor.
            if (controller != null && idgActivity.getResources().getBoolean(BoolRes.foldableSupport)
                    && idgActivity.getPackageManager().hasSystemFeature("android.hardware.sensor.hinge_angle")) {
                // If the camera is ready the sizes are applied now. Otherwise the listener runs
                // applyCardSize later, replacing any listener set by an earlier resume.
                if (controller.cameraReady) {
                    applyCardSize(controller);
                } else {
                    controller.readyListener = new ReadyListener() {
                        @Override
                        public void onReady() {
                            applyCardSize(controller);
                        }
                    };
                }
            }
        }
    }

    /**
     * The state is looked up at index state − 1 in StateMap.indexMap, and the stored value picks
     * the case. A slot holding 0 falls to default and changes nothing. A negative state throws
     * ArrayIndexOutOfBoundsException. Views are touched directly, so this must run on the UI
     * thread after onCreateView.
     */
    public final void setScreenState(int state) {
        int[] stateMap = StateMap.indexMap;
        // States are 1-based; 0 stands for a missing state
        if (state == 0) {
            throw new NullPointerException();
        }
        switch (stateMap[state - 1]) {
            case 1:
                GlobalState.currentScreen = ScreenCode.FRONT_SCREEN.getValue();
                GlobalState.flowStep = FlowStep.Capture_Front.getValue();
                // Capture stays disabled here; only state 2 enables it.
                captureLayout.setEnabled(false);
                maskView.setVisibility(View.VISIBLE);
                contentPanel.setVisibility(View.VISIBLE);
                if (requireContext().getResources().getInteger(IntegerIds.captureOrder) == CaptureOrder.FIRST.getValue()) {
                    firstSideIcon.setVisibility(View.VISIBLE);
                } else if (requireContext().getResources().getInteger(IntegerIds.captureOrder) == CaptureOrder.SECOND.getValue()) {
                    secondSideIcon.setVisibility(View.VISIBLE);
                }
                // Each document type sets its own title, tip, subtitle and guide texts. A type
                // matching none of these leaves the previous texts in place.
                if (GlobalState.documentType == DocumentType.IDENTITY_CARD.getValue()) {
                    titleLabel.setText(getString(StringIds.titleFrontIdCard));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        tipText.setText(Html.fromHtml(getString(StringIds.tipFront)));
                        subtitleText.setText(Html.fromHtml(getString(StringIds.guideIdentityCard)));
                    } else {
                        tipText.setText(Html.fromHtml(getString(StringIds.tipFront), Html.FROM_HTML_MODE_COMPACT));
                        subtitleText.setText(Html.fromHtml(getString(StringIds.guideIdentityCard), Html.FROM_HTML_MODE_COMPACT));
                    }
                    guideTextTop.setText(getString(StringIds.guideTopCard));
                    guideTextBottom.setText(getString(StringIds.guideBottom));
                } else if (GlobalState.documentType == DocumentType.IDENTITY_CARD_CHIP.getValue()) {
                    titleLabel.setText(getString(StringIds.titleFrontIdCard));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        tipText.setText(Html.fromHtml(getString(StringIds.tipFront)));
                        subtitleText.setText(Html.fromHtml(getString(StringIds.guideIdentityCardChip)));
                    } else {
                        tipText.setText(Html.fromHtml(getString(StringIds.tipFront), Html.FROM_HTML_MODE_COMPACT));
                        subtitleText.setText(Html.fromHtml(getString(StringIds.guideIdentityCardChip), Html.FROM_HTML_MODE_COMPACT));
                    }
                    guideTextTop.setText(getString(StringIds.guideTopCard));
                    guideTextBottom.setText(getString(StringIds.guideBottom));
                } else if (GlobalState.documentType == DocumentType.MILITARY_CARD.getValue()) {
                    titleLabel.setText(getString(StringIds.titleFrontIdCard));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        tipText.setText(Html.fromHtml(getString(StringIds.tipFront)));
                        subtitleText.setText(Html.fromHtml(getString(StringIds.guideMilitaryCard)));
                    } else {
                        tipText.setText(Html.fromHtml(getString(StringIds.tipFront), Html.FROM_HTML_MODE_COMPACT));
                        subtitleText.setText(Html.fromHtml(getString(StringIds.guideMilitaryCard), Html.FROM_HTML_MODE_COMPACT));
                    }
                    guideTextTop.setText(getString(StringIds.guideTopCard));
                    guideTextBottom.setText(getString(StringIds.guideBottom));
                } else if (GlobalState.documentType == DocumentType.PASSPORT.getValue()) {
                    // Passes a resource id directly, so setText(int) looks up the string instead
                    // of calling getString.
                    titleLabel.setText(StringIds.titlePassport);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        tipText.setText(Html.fromHtml(getString(StringIds.tipPassport)));
                        subtitleText.setText(Html.fromHtml(getString(StringIds.guidePassport)));
                    } else {
                        tipText.setText(Html.fromHtml(getString(StringIds.tipPassport), Html.FROM_HTML_MODE_COMPACT));
                        subtitleText.setText(Html.fromHtml(getString(StringIds.guidePassport), Html.FROM_HTML_MODE_COMPACT));
                    }
                    guideTextTop.setText(getString(StringIds.guideTopDocument));
                    guideTextBottom.setText(getString(StringIds.guideBottom));
                } else if (GlobalState.documentType == DocumentType.DRIVER_LICENSE.getValue()) {
                    titleLabel.setText(StringIds.titleDriverLicense);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        tipText.setText(Html.fromHtml(getString(StringIds.tipFront)));
                        subtitleText.setText(Html.fromHtml(getString(StringIds.guideDriverLicense)));
                    } else {
                        tipText.setText(Html.fromHtml(getString(StringIds.tipFront), Html.FROM_HTML_MODE_COMPACT));
                        subtitleText.setText(Html.fromHtml(getString(StringIds.guideDriverLicense), Html.FROM_HTML_MODE_COMPACT));
                    }
                    guideTextTop.setText(getString(StringIds.guideTopDocument));
                    guideTextBottom.setText(getString(StringIds.guideBottom));
                }
                // In Advance and MediumFlip modes the next icon waits for a completed flip.
                // flipCompleted is never reset, so returning to state 1 after a flip shows the
                // flip tip and the icon at once.
                if (GlobalState.guideMode == GuideMode.Advance.getValue() || GlobalState.guideMode == GuideMode.MediumFlip.getValue()) {
                    nextIcon.setVisibility(View.GONE);
                    if (flipCompleted) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            tipText.setText(Html.fromHtml(getString(StringIds.tipFlipCard), Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            tipText.setText(Html.fromHtml(getString(StringIds.tipFlipCard)));
                        }
                        nextIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    nextIcon.setVisibility(View.VISIBLE);
                }
                // Hides the preview and shows the header, undoing what state 2 set.
                previewPanel.setVisibility(View.GONE);
                previewContainer.setVisibility(View.GONE);
                headerText.setVisibility(View.VISIBLE);
                break;
            case 2:
                // The preview state enables capture and shows the crop, which the caller
                // sets after this call.
                GlobalState.currentScreen = ScreenCode.PREVIEW_FRONT_SCREEN.getValue();
                GlobalState.flowStep = FlowStep.Preview_Front.getValue();
                // Enabled only here, so captureLayout works only while a preview is shown.
                captureLayout.setEnabled(true);
                animationView.playAnimation();
                subtitleText.setText("");
                tipText.setText("");
                nextIcon.setVisibility(View.GONE);
                previewPanel.setVisibility(View.VISIBLE);
                if (requireContext().getResources().getInteger(IntegerIds.captureOrder) == CaptureOrder.FIRST.getValue()) {
                    firstSideIcon.setVisibility(View.GONE);
                } else if (requireContext().getResources().getInteger(IntegerIds.captureOrder) == CaptureOrder.SECOND.getValue()) {
                    secondSideIcon.setVisibility(View.GONE);
                }
                titleText.setVisibility(View.VISIBLE);
                // titleText is shown for every type, but the three card types leave its text
                // unchanged; passports and driver's licences get their own title.
                if (GlobalState.documentType == DocumentType.IDENTITY_CARD.getValue()
                        || GlobalState.documentType == DocumentType.IDENTITY_CARD_CHIP.getValue()
                        || GlobalState.documentType == DocumentType.MILITARY_CARD.getValue()) {
                    statusText.setText(getResources().getString(StringIds.previewStatusCard));
                } else if (GlobalState.documentType == DocumentType.PASSPORT.getValue()) {
                    titleText.setText(StringIds.previewTitlePassport);
                    statusText.setText(getResources().getString(StringIds.previewStatusDocument));
                } else if (GlobalState.documentType == DocumentType.DRIVER_LICENSE.getValue()) {
                    titleText.setText(StringIds.previewTitleDriverLicense);
                    statusText.setText(getResources().getString(StringIds.previewStatusDocument));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    hintText.setText(Html.fromHtml(getString(StringIds.previewHint), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    hintText.setText(Html.fromHtml(getString(StringIds.previewHint)));
                }
                previewImage.setVisibility(View.VISIBLE);
                previewContainer.setVisibility(View.VISIBLE);
                headerText.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Set by updateFlipHint on CARD_FLIPPING_DONE and read by state 1; nothing in this class
     * resets it.
     */
    public boolean flipCompleted = false;

    /**
     * Every status other than NO_CARD and CARD_FLIPPING_DONE shows the flip tip.
     * CARD_FLIPPING_DONE sets flipCompleted and shows the next icon, and NO_CARD changes nothing.
     * Views are touched directly, so callers must be on the UI thread.
     */
    public void updateFlipHint(Utils.Status scanResult) {
        if (scanResult != Utils.Status.NO_CARD) {
            if (scanResult != Utils.Status.CARD_FLIPPING_DONE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tipText.setText(Html.fromHtml(getString(StringIds.tipFlipCard), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    tipText.setText(Html.fromHtml(getString(StringIds.tipFlipCard)));
                }
            }
        }
        if (scanResult == Utils.Status.CARD_FLIPPING_DONE) {
            flipCompleted = true;
            nextIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before the first real result, NO_CARD is ignored. For example, with NO_CARD, NO_CARD, then
     * CARD_BLUR with hasCard true, the first two do nothing and the third sets initialized and
     * shows the blur message. After that, hasCard false is checked before NO_CARD, so cardNotFound
     * wins even when the status is NO_CARD.
     */
    public void handleCardResult(Utils.Status scanResult, boolean hasCard) {
        if (getIdgActivity() == null) return;
        if (!initialized) {
            if (scanResult != Utils.Status.NO_CARD) {
                initialized = true;
                if (!hasCard) {
                    setMessage(getIdgActivity().getResources().getString(StringIds.cardNotFound));
                    updateResultState(false);
                } else {
                    showStatusMessage(scanResult);
                }
            }
        } else {
            if (!hasCard) {
                setMessage(getIdgActivity().getResources().getString(StringIds.cardNotFound));
                updateResultState(false);
            } else if (scanResult == Utils.Status.NO_CARD) {
                setMessage(getIdgActivity().getResources().getString(StringIds.noCardDetected));
                updateResultState(false);
            } else {
                showStatusMessage(scanResult);
            }
        }
    }

    public void onCardImagesCaptured(Bitmap fullImage, Bitmap cropImage) {
        // A null or recycled input drops the capture with nothing changed.
        if (ViewUtils.anyNullOrRecycled(fullImage, cropImage)) return;
        // The crop is copied first because the card check below runs on it.
        cropBitmap = cropImage.copy(Bitmap.Config.ARGB_8888, false);
        // Only Basic and MediumFlip modes check the crop with the native library before the
        // preview; other modes go straight to the preview.
        if (GlobalState.guideMode == GuideMode.Basic.getValue()
                || GlobalState.guideMode == GuideMode.MediumFlip.getValue()) {
            CardConfig config = new CardConfig(false, 0);
            // In these guide modes, a crop with no card stops capture and shows a dialog.
            // The inputs are not recycled and fullBitmap stays unchanged.
            if (!CardWrapper.validateBitmap(cropBitmap, config)) {
                if (getIdgActivity() == null) return;
                if (getIdgActivity().ocrController != null) getIdgActivity().ocrController.stopCapture();
                DialogHelper.showTrackedDialog(getIdgActivity(), alignedListener);
                return;
            }
        }
        fullBitmap = fullImage.copy(Bitmap.Config.ARGB_8888, false);
        if (getActivity() != null) {
            // Posted because this can run off the UI thread. The runnable uses the copies, so
            // recycling the inputs below does not affect the preview. Without an activity the
            // copies are kept but no preview appears.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setScreenState(2);
                    previewImage.setImageBitmap(cropBitmap);
                }
            });
        }
        // On this path the inputs are recycled, so callers must not use them after this call
        // returns.
        fullImage.recycle();
        cropImage.recycle();
    }

    /**
     * Changes only the width and reapplies the params so the layout updates; a null view is
     * ignored.
     */
    public final void setViewWidth(View targetView, int width) {
        if (targetView == null) return;
        ViewGroup.LayoutParams params = targetView.getLayoutParams();
        params.width = width;
        targetView.setLayoutParams(params);
    }

    /**
     * Runs when the dialog from onCardImagesCaptured is tapped. The session is reconfigured before
     * analysis resumes, which undoes the stopCapture made there.
     */
    public DialogHelper.TapListener alignedListener = new DialogHelper.TapListener() {
        @Override
        public void onTap() {
            if (getIdgActivity().ocrController == null) return;
            getIdgActivity().ocrController.reconfigureSession();
            getIdgActivity().ocrController.setResumed(true);
        }
    };
}
