/*
 * Shows the liveness result screen. onCreateView only inflates; onViewCreated binds the views,
 * posts LivenessLayoutTask and shows the container. It then registers ProgressLayoutListener,
 * which starts a five-second progress animation once the bar has a width, and starts an endless
 * blink on the text. ProgressUpdateListener later moves the bar and switches the screen to its
 * result state. The views and the animator are public fields so these listener classes can reach
 * them.
 */
package app.facecapture;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.airbnb.lottie.LottieAnimationView;

import app.cardscan.ui.BaseFragment;
import app.res.LayoutIds;
import app.res.ViewIds;

public class LivenessFragment extends BaseFragment {
    public static final int DEFAULT_SCALE_STATE = 0;

    public float scaleFactor = 1.2f;
    public AppCompatImageView imageView;
    /**
     * Stays null until ProgressLayoutListener runs on the first layout pass.
     */
    public ValueAnimator progressAnimator = null;

    public ProgressBar progressBar;
    public LottieAnimationView animationView;
    public AppCompatTextView textView;
    public AppCompatButton actionButton;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(LayoutIds.fragmentLiveness, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        imageView = view.findViewById(ViewIds.livenessImage);
        animationView = view.findViewById(ViewIds.livenessAnimation);
        textView = view.findViewById(ViewIds.livenessText);
        actionButton = view.findViewById(ViewIds.livenessButton);

        // post queues the task on the UI thread to run after this method returns, by which time
        // the view can be measured.
        imageView.post(new LivenessLayoutTask(this, view));

        LinearLayoutCompat linearLayoutCompat = view.findViewById(ViewIds.livenessContainer);
        linearLayoutCompat.setVisibility(View.VISIBLE);

        progressBar = view.findViewById(ViewIds.livenessProgress);
        setupProgressBar();
        actionButton.setOnClickListener(new ActionClickListener(this));
        // The text view is assigned in onViewCreated before this call, since the animation starts on it
        // immediately.
        setupBlinkingEffect();
    }

    private void setupProgressBar() {
        // The bar's width is 0 before layout, so the animation setup waits for a global layout
        // callback.
        progressBar.getViewTreeObserver().addOnGlobalLayoutListener(new ProgressLayoutListener(this));
    }


    private void setupBlinkingEffect() {
       // Alpha goes 0 to 1 over 450 ms and then back in reverse, forever, so one full fade-in and
       // fade-out takes 900 ms after a 10 ms start offset.
       Animation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);

       blinkAnimation.setDuration(450);
       blinkAnimation.setStartOffset(10);
       blinkAnimation.setRepeatMode(Animation.REVERSE);
       blinkAnimation.setRepeatCount(Animation.INFINITE);

       textView.startAnimation(blinkAnimation);

    }
}
