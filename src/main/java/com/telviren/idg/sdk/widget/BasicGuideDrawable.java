package com.telviren.idg.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.FontRes;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

/**
 * One step of the card guide: its picture as a compound drawable and its text, in the guide font.
 */
public class BasicGuideDrawable extends AppCompatTextView {
    public BasicGuideDrawable(Context context) {
        super(context);
    }

    public BasicGuideDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasicGuideDrawable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFontFamily(@FontRes int fontId) {
        // getFont loads the font resource synchronously. The typeface replaces any set from XML or
        // a style.
        setTypeface(ResourcesCompat.getFont(getContext(), fontId));
    }
}
