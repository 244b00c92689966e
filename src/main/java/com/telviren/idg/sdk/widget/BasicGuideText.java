package com.telviren.idg.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Guide line above or below the card frame on the basic card scan screen.
 */
public class BasicGuideText extends AppCompatTextView {
    public BasicGuideText(Context context) {
        super(context);
    }

    /**
     * Layout inflation uses the two-argument constructor. The others serve code and styled use.
     */
    public BasicGuideText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasicGuideText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
