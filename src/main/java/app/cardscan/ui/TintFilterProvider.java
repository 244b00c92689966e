/*
 * Lottie value callback that returns a new SRC_ATOP filter in the bg_card color, read through
 * CardCaptureFragment's context. Matched layers are painted that color while keeping their own
 * alpha. requireContext throws if the fragment is detached when a frame is drawn.
 */
package app.cardscan.ui;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import res.ColorIds;

public class TintFilterProvider implements SimpleLottieValueCallback<ColorFilter> {
    public final CardCaptureFragment cardCaptureFragment;

    public TintFilterProvider(CardCaptureFragment cardCaptureFragment) {
        this.cardCaptureFragment = cardCaptureFragment;
    }

    @Override
    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
        return new PorterDuffColorFilter(ContextCompat.getColor(cardCaptureFragment.requireContext(), ColorIds.bg_card),
                PorterDuff.Mode.SRC_ATOP);
    }
}
