package app.cardscan.ui;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.core.content.ContextCompat;

import o1.b_2;
import o1.e_2;
import res.ColorIds;

/**
 * Supplies a SRC_ATOP colour filter that tints drawn pixels with the configured filter colour; the
 * frame info argument is ignored.
 */
public class ColorFilterProvider implements e_2 {
    public final CardScanFragment fragment;

    public ColorFilterProvider(CardScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Object a(b_2 frameInfo) {
        int color = ContextCompat.getColor(fragment.T1(), ColorIds.filterColor);
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
