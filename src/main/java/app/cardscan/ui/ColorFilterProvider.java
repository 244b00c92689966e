/*
 * Tints a Lottie animation property with the filterColor resource. SRC_ATOP draws the color only
 * where the animation already has pixels, which keeps its shape.
 */
package app.cardscan.ui;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import res.ColorIds;

public class ColorFilterProvider implements SimpleLottieValueCallback {
    public final CardScanFragment fragment;

    public ColorFilterProvider(CardScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Object getValue(LottieFrameInfo frameInfo) {
        // The color is resolved on every call; requireContext throws IllegalStateException if the
        // fragment is not attached at that moment.
        int color = ContextCompat.getColor(fragment.requireContext(), ColorIds.filterColor);
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
