/*
 * Shows the face-capture screen: a Lottie oval animation recoloured from color resources, a title
 * and hint, a logo, a guide image, back and next buttons, near and far indicators, and a message
 * overlay. onViewCreated marks the far-oval screen in GlobalState, binds and arranges the views,
 * and forces full window brightness, which onDestroyView undoes. The animation runs in phases. An
 * update listener pauses it at fixed frame windows, and setMode jumps past a window and resumes.
 * setMode, showFaceStatus and showMessage use the bound views, so they must run after
 * onViewCreated. They act only while the fragment tagged "UIFragment" is a CaptureFragment.
 */
package app.facecapture;

import ai.icenter.face3d.native_lib.Utils;

import android.animation.ValueAnimator;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.LottieValueCallback;

import app.callback.ErrorCallback;
import app.idcapture.CaptureOrder;
import app.idcapture.FaceCaptureMode;
import app.idcapture.FlowStep;
import app.idcapture.GlobalState;
import app.idcapture.LivenessMode;
import app.idcapture.ScreenCode;
import res.BoolRes;
import res.ColorIds;
import res.IntegerIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;
import app.cardscan.ui.BaseFragment;
import util.ViewUtils;

public class CaptureFragment extends BaseFragment {
    /**
     * Attaches an empty argument Bundle; no argument is read back in this class.
     */
    public static CaptureFragment newInstance() {

        Bundle args = new Bundle();

        CaptureFragment fragment = new CaptureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stays INVISIBLE unless the show_guide_image resource is true; when shown and
     * GlobalState.logo is non-empty, it loads that logo.
     */
    public ImageView guideImage;

    /**
     * Only one pair is visible after onViewCreated: the far pair when the device has both a front
     * and a back camera, otherwise the near pair or neither, depending on show_indicators.
     */
    public View nearIndicatorLeft, nearIndicatorRight, farIndicatorLeft, farIndicatorRight;
    public TextView titleText;
    public TextView hintText;
    public TextView messageText;
    public ImageView logoImage;
    public ImageView backButton;
    public ImageView nextButton;

    public RelativeLayout animationContainer;
    public RelativeLayout nearOverlayLayout;
    public RelativeLayout farOverlayLayout;
    public FrameLayout messageLayout;
    public View shutterView;

    public LottieAnimationView animationView;
    /**
     * Phase of the oval animation as set by setMode: 0 is the start, 1 the near oval and 2 the
     * done animation. setMode(2) is ignored while this is still 0.
     */
    public int mode = 0;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_capture, container, false);
    }


    /**
     * Set from outside; the hint-text tap calls it with an empty string.
     */
    public ErrorCallback captureListener;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs before the view fields are cleared and needs getActivity(), so it does nothing once
        // the fragment is detached.
        restoreBrightness();
        // Clearing messageLayout matters for the 2000 ms runnable posted in setMode, which checks
        // it for null before use.
        guideImage = null;
        animationView = null;
        animationContainer = null;
        logoImage = null;
        nearOverlayLayout = null;
        messageLayout = null;
        farOverlayLayout = null;
        backButton = null;
        nextButton = null;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The screen starts in the far-face phase; setMode(1) later switches both values to the
        // near phase.
        GlobalState.currentScreen = ScreenCode.CHECK_OVAL_FAR.getValue();
        GlobalState.flowStep = FlowStep.Authen_Far_Face.getValue();

        animationView = view.findViewById(ViewIds.animation_view);
        final LottieAnimationView tooltipView = view.findViewById(ViewIds.tooltip_view);
        // The "**" key path matches every layer of the tooltip animation, so the whole tooltip
        // takes the accent colour.
        tooltipView.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new LottieValueCallback<ColorFilter>() {
            @Override
            public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                // The color is resolved on every frame through requireContext(), so this callback assumes the
                // fragment is still attached while the animation plays.
                int color = ContextCompat.getColor(requireContext(), ColorIds.oval_accent);
                return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        });
        // The three roll-oval layers take the accent colour and the white oval takes oval_white.
        // SRC_ATOP paints the colour only where the layer already has pixels.
        animationView.addValueCallback(new KeyPath("Roll oval 3", "**"), LottieProperty.COLOR_FILTER, new LottieValueCallback<ColorFilter>() {
            @Override
            public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                int color = ContextCompat.getColor(requireContext(), ColorIds.oval_accent);
                return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        });
        animationView.addValueCallback(new KeyPath("Roll oval 2", "**"), LottieProperty.COLOR_FILTER, new LottieValueCallback<ColorFilter>() {
            @Override
            public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                int color = ContextCompat.getColor(requireContext(), ColorIds.oval_accent);
                return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        });
        animationView.addValueCallback(new KeyPath("Roll oval 1", "**"), LottieProperty.COLOR_FILTER, new LottieValueCallback<ColorFilter>() {
            @Override
            public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                int color = ContextCompat.getColor(requireContext(), ColorIds.oval_accent);
                return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        });
        animationView.addValueCallback(new KeyPath("White oval", "**"), LottieProperty.COLOR_FILTER, new LottieValueCallback<ColorFilter>() {
            @Override
            public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                int color = ContextCompat.getColor(requireContext(), ColorIds.oval_white);
                return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        });
        // SRC_IN fills the layer's alpha shape with the colour, so the background and final shape
        // lose their own colours entirely.
        animationView.addValueCallback(new KeyPath("Background", "**"), LottieProperty.COLOR_FILTER, new LottieValueCallback<ColorFilter>() {
            @Override
            public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                int color = ContextCompat.getColor(requireContext(), ColorIds.oval_background);
                return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        });
        animationView.addValueCallback(new KeyPath("Final shape", "**"), LottieProperty.COLOR_FILTER, new LottieValueCallback<ColorFilter>() {
            @Override
            public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                int color = ContextCompat.getColor(requireContext(), ColorIds.oval_background);
                return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        });

        animationContainer = view.findViewById(ViewIds.animation_container);
        nearOverlayLayout = view.findViewById(ViewIds.near_overlay_layout);
        farOverlayLayout = view.findViewById(ViewIds.far_overlay_layout);
        messageLayout = view.findViewById(ViewIds.message_layout);
        shutterView = view.findViewById(ViewIds.shutter_view);

        messageText = view.findViewById(ViewIds.message_text);
        hintText = view.findViewById(ViewIds.hint_text);
        logoImage = view.findViewById(ViewIds.logo_image);
        titleText = view.findViewById(ViewIds.title_text);
        backButton = view.findViewById(ViewIds.back_button);
        nextButton = view.findViewById(ViewIds.next_button);
        guideImage = view.findViewById(ViewIds.guide_image);

        nearIndicatorLeft = view.findViewById(ViewIds.near_indicator_left);
        nearIndicatorRight = view.findViewById(ViewIds.near_indicator_right);
        farIndicatorLeft = view.findViewById(ViewIds.far_indicator_left);
        farIndicatorRight = view.findViewById(ViewIds.far_indicator_right);

        // bringToFront raises a view within its parent, so the later calls end up higher. Here the
        // buttons are raised first, then the shutter, then the message layout and text, and the
        // hint text last at the end of the method.
        backButton.bringToFront();
        nextButton.bringToFront();

        ImageView imageBadge = view.findViewById(ViewIds.image_badge);
        // The badge is only ever made visible here: for the iBETA liveness level when
        // hiddenDiplomaIbeta is false. Otherwise it keeps its layout visibility.
        if (GlobalState.livenessLevel == LivenessMode.iBETA.getValue() && !GlobalState.hiddenDiplomaIbeta) {
            imageBadge.setVisibility(View.VISIBLE);
        }

        shutterView.bringToFront();
        // The shutter starts fully opaque above the buttons, and only the message layout and text
        // are raised over it.
        shutterView.setAlpha(1f);
        messageLayout.bringToFront();
        messageText.bringToFront();

        messageText.setTextColor(getResources().getColor(ColorIds.message_text_color));

        // Frame windows are used instead of exact frames because update callbacks can skip frames.
        // For example, a jump from frame 18 to 21 still lands in 19–24 and pauses. Pause 19–24
        // holds the intro until setMode. Pause 112–117 ends the near phase. Pause 58–63 applies
        // only while GlobalState.faceMode is FACE_FAR.
        animationView.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int position = animationView.getFrame();
                if (position >= 19 && position < 25) {
                    Log.d("devuser", "pause");
                    animationView.pauseAnimation();
                }
                if (position >= 112 && position < 118) {
                    Log.d("devuser", "pause");
                    animationView.pauseAnimation();
                }
                if (GlobalState.faceMode == FaceCaptureMode.FACE_FAR.getValue()) {
                    if (position >= 58 && position < 64) {
                        animationView.pauseAnimation();
                    }
                }
            }
        });
        // HtmlCompat handles API levels itself. The hint below takes the same two paths by hand,
        // since Html.FROM_HTML_MODE_COMPACT exists only from API 24 (N).
        titleText.setText(HtmlCompat.fromHtml(getString(StringIds.capture_title), HtmlCompat.FROM_HTML_MODE_COMPACT));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            hintText.setText(Html.fromHtml(getString(StringIds.capture_hint), Html.FROM_HTML_MODE_COMPACT));
        } else {
            hintText.setText(Html.fromHtml(getString(StringIds.capture_hint)));
        }

        if (!requireContext().getResources().getBoolean(BoolRes.show_guide_image)) {
            guideImage.setVisibility(View.INVISIBLE);
        } else {
            guideImage.setVisibility(View.VISIBLE);
            // The size is taken from integer resources in dp and converted to pixels before the
            // logo is loaded. With an empty logo, the image stays visible with its layout size and
            // content.
            if (!ViewUtils.isEmpty(GlobalState.logo)) {
                guideImage.getLayoutParams().width = ViewUtils.dpToPx(requireContext().getResources().getInteger(IntegerIds.guide_image_width));
                guideImage.getLayoutParams().height = ViewUtils.dpToPx(requireContext().getResources().getInteger(IntegerIds.guide_image_height));
                ViewUtils.loadImage(guideImage, getActivity(), GlobalState.logo);
            }
        }

        if (requireContext().getResources().getBoolean(BoolRes.show_logo)) {
            logoImage.setVisibility(View.VISIBLE);
        } else {
            logoImage.setVisibility(View.INVISIBLE);
        }

        // Exactly one of the two buttons is shown for the values FIRST and SECOND. Any other value
        // leaves both with their layout visibility. Both buttons do the same thing when tapped.
        if (requireContext().getResources().getInteger(IntegerIds.back_button_position) == CaptureOrder.FIRST.getValue()) {
            nextButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        } else if (requireContext().getResources().getInteger(IntegerIds.back_button_position) == CaptureOrder.SECOND.getValue()) {
            nextButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
        }

        // Traced case by case, the far pair is visible exactly when both cameras exist. The near
        // pair is visible only when show_indicators is true and the device lacks a front or a back
        // camera.
        if (!requireContext().getResources().getBoolean(BoolRes.show_indicators)) {
            nearIndicatorLeft.setVisibility(View.GONE);
            nearIndicatorRight.setVisibility(View.GONE);
            if (ViewUtils.hasFrontCamera(requireContext()) && ViewUtils.hasBackCamera(requireContext())) {
                farIndicatorLeft.setVisibility(View.VISIBLE);
                farIndicatorRight.setVisibility(View.VISIBLE);
            } else {
                farIndicatorLeft.setVisibility(View.GONE);
                farIndicatorRight.setVisibility(View.GONE);
            }
        } else {
            if (!ViewUtils.hasFrontCamera(requireContext()) || !ViewUtils.hasBackCamera(requireContext())) {
                nearIndicatorLeft.setVisibility(View.VISIBLE);
                nearIndicatorRight.setVisibility(View.VISIBLE);
                farIndicatorLeft.setVisibility(View.GONE);
                farIndicatorRight.setVisibility(View.GONE);
            } else {
                nearIndicatorLeft.setVisibility(View.GONE);
                nearIndicatorRight.setVisibility(View.GONE);
                farIndicatorLeft.setVisibility(View.VISIBLE);
                farIndicatorRight.setVisibility(View.VISIBLE);
            }
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back action is dispatched before the click is logged, and the next button
                // below does exactly the same.
                requireActivity().onBackPressed();
                logClick(view);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().onBackPressed();
                logClick(view);
            }
        });

        // Raised last so it draws above every sibling, including the shutter and the message
        // layout, and receives taps there.
        hintText.bringToFront();
        hintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the hint enables the timeout flag and reports an empty error through
                // captureListener; without a listener only logClick runs.
                if (captureListener != null) {
                    GlobalState.enableGotIt = true;
                    captureListener.onDataReady("");
                }
                logClick(view);
            }
        });

        // Paired with restoreBrightness in onDestroyView.
        setFullBrightness();
    }

    /**
     * Needs the views bound in onViewCreated. A newMode other than 0, 1 or 2 only logs after
     * passing the guard.
     */
    public void setMode(final int newMode) {
        try {
            // Returns early when the fragment tagged "UIFragment" is not this class. If the lookup
            // throws, for example because no fragment has that tag, the exception is printed and
            // it returns as well.
            if (getActivity() == null) return;
            if (!getActivity().getSupportFragmentManager().findFragmentByTag("UIFragment").getClass().getName().equals(CaptureFragment.class.getName()))
                return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Log.d("devuser", "mode: " + newMode);

        if (newMode == 0) {
            mode = newMode;
            // playAnimation starts from the beginning, so the listener stops it again in the 19–24
            // window.
            animationView.playAnimation();

        } else if (newMode == 1) { // near oval
            GlobalState.currentScreen = ScreenCode.CHECK_OVAL_NEAR.getValue();
            GlobalState.flowStep = FlowStep.Authen_Near_Face.getValue();
            mode = newMode;
            // The message layout is hidden while the near phase starts and shown again 2000 ms
            // later. The null check covers a view torn down in onDestroyView during the delay.
            messageLayout.setAlpha(0);
            // Frame 26 is just past the 19–24 pause window, so resuming does not pause at once.
            // Playback runs to 58–63 in far mode, otherwise to 112–117.
            animationView.setFrame(26);
            animationView.resumeAnimation();

            messageLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (messageLayout != null) {
                        messageLayout.setAlpha(1);

                    }
                }
            }, 2000);
        } else if (newMode == 2) { // done animation
            // The done animation needs mode 1 or 2 first, so a FIT status before the near phase
            // cannot skip ahead.
            if (mode == 0) return;
            GlobalState.currentScreen = ScreenCode.DONE_OVAL.getValue();
            mode = newMode;
            messageLayout.setAlpha(0);
            // Frame 119 lies past the 112–117 window, and no pause window follows it, so the
            // animation plays to its end.
            animationView.setFrame(119);
            animationView.resumeAnimation();
        }
    }


    /**
     * Each status makes the message layout visible and then shows its text through showMessage,
     * which checks the tag again. A null bioError throws NullPointerException at the switch,
     * outside the try block.
     */
    public void showFaceStatus(Utils.Status bioError) {
        try {
            if (getActivity() == null) return;
            if (!getActivity().getSupportFragmentManager().findFragmentByTag("UIFragment").getClass().getName().equals(CaptureFragment.class.getName()))
                return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        String msg;
        switch (bioError) {
            case TOO_NEAR:
                messageLayout.setVisibility(View.VISIBLE);
                msg = getResources().getString(StringIds.face_too_near);
                break;
            case TOO_FAR:
                messageLayout.setVisibility(View.VISIBLE);
                msg = getResources().getString(StringIds.face_too_far);
                break;
            case MANY_FACES:
                messageLayout.setVisibility(View.VISIBLE);
                // The one case that uses a fixed literal instead of a string resource.
                msg = "Có nhiều hơn một khuôn mặt";
                break;
            case FIT:
                messageLayout.setVisibility(View.VISIBLE);
                msg = getResources().getString(StringIds.face_fit);
                break;
            default:
                messageLayout.setVisibility(View.VISIBLE);
                msg = getResources().getString(StringIds.face_status_default);
                break;
        }
        showMessage(msg);
    }

    /**
     * A null activity or a different tagged fragment returns early. An exception in the first
     * check is only printed and does not return. The second block repeats the lookup and sets the
     * text only if it now succeeds and matches, again printing any exception.
     */
    public final void showMessage(final String message) {
        try {
            if (getActivity() == null) return;
            if (!getActivity().getSupportFragmentManager().findFragmentByTag("UIFragment").getClass().getName().equals(CaptureFragment.class.getName()))
                return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (getActivity().getSupportFragmentManager().findFragmentByTag("UIFragment").getClass().getName().equals(CaptureFragment.class.getName())) {
                messageText.setText(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full screen brightness while the face is captured, for an evenly lit face.
     */
    public void setFullBrightness() {
        // The override applies only to this activity's window, not the system brightness setting.
        if (getActivity() == null) return;
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getActivity().getWindow().setAttributes(params);
    }

    public void restoreBrightness() {
        if (getActivity() == null) return;
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE hands the window back to the user's system brightness
        // preference.
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getActivity().getWindow().setAttributes(params);
    }

}
