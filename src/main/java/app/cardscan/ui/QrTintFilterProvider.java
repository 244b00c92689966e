package app.cardscan.ui;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import res.ColorIds;

/**
 * Supplies a SRC_ATOP filter that recolors the QR animation's drawn pixels with the card animation
 * color, as TintFilterProvider does for the card screens.
 */
public class QrTintFilterProvider implements SimpleLottieValueCallback<ColorFilter> {
    public final QrScanFragment qrScanFragment;

    public QrTintFilterProvider(QrScanFragment qrScanFragment) {
        this.qrScanFragment = qrScanFragment;
    }

    @Override
    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
        // A new filter is built on each call and reads the color from the fragment's context;
        // requireContext throws once the fragment is detached.
        return new PorterDuffColorFilter(ContextCompat.getColor(qrScanFragment.requireContext(), ColorIds.bg_card),
                PorterDuff.Mode.SRC_ATOP);
    }
}
