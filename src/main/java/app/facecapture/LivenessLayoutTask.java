package app.facecapture;

import android.view.View;

/**
 * Runs once the liveness image has been laid out and enlarges it by the fragment's scale factor.
 */
public class LivenessLayoutTask implements Runnable {
    public final LivenessFragment fragment;
    public final View view;

    public LivenessLayoutTask(LivenessFragment livenessFragment, View view) {
        fragment = livenessFragment;
        this.view = view;
    }

    @Override
    public void run() {
        // Runs after layout, so the image has its size; scaling is about the view's pivot, which
        // is its centre by default.
        fragment.imageView.setScaleX(fragment.scaleFactor);
        fragment.imageView.setScaleY(fragment.scaleFactor);
    }
}
