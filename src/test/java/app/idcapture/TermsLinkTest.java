/*
 * Robolectric test of the links in the terms popup: the popup is shown over a WebViewActivity, the
 * second URLSpan in its sub-content text is found, and a touch in the middle of that span is given
 * to the text's movement method. The test then checks that the started intent targets
 * WebViewActivity and carries the span's URL and text as extras.
 */
package app.idcapture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.telviren.idg.sdk.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import res.ViewIds;

/** Tapping a link of the terms popup opens it in the SDK's web page screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TermsLinkTest {

    @Test
    public void tappedLinkOpensInWebViewActivityWithItsText() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        DialogHelper.showTermsDialog(activity, "terms", null);
        ShadowLooper.idleMainLooper();
        TextView links = DialogHelper.currentDialog.findViewById(ViewIds.tvSubContent);
        Spannable text = (Spannable) links.getText();
        // Index 1 picks the second link, so the text needs at least two URLSpans.
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[1];
        int start = text.getSpanStart(link), end = text.getSpanEnd(link);

        Layout layout = links.getLayout();
        // The tap lands on the link's middle character offset, and that offset's line is found so
        // that y can be the centre of the line.
        int middle = (start + end) / 2, line = layout.getLineForOffset(middle);
        // Layout coordinates leave out padding, so the TextView's total left and top padding are
        // added to reach view coordinates.
        float x = layout.getPrimaryHorizontal(middle) + links.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + links.getTotalPaddingTop();
        // Only ACTION_UP is sent, since the link movement method fires the span's click on the up
        // event.
        links.getMovementMethod().onTouchEvent(links, text, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(link.getURL(), opened.getStringExtra("extra.URL"));
        assertEquals(text.subSequence(start, end).toString(), opened.getStringExtra("extra.TITLE"));
    }
}
