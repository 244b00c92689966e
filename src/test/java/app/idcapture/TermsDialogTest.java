package app.idcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telviren.idg.sdk.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import res.StringIds;
import res.ViewIds;

/** The terms popup: its links lead to the policy page, and Next works only once the box is ticked. */
@RunWith(RobolectricTestRunner.class)
public class TermsDialogTest {

    @Test
    public void nextNeedsTheBoxAndLinksPointAtThePolicyPage() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        final int[] answers = new int[2];
        DialogHelper.showTermsDialog(activity, activity.getString(StringIds.termsMessage), new DialogHelper.ConfirmListener() {
            @Override
            public void onConfirm() {
                answers[0]++;
            }

            @Override
            public void onCancel() {
                answers[1]++;
            }
        });
        AlertDialog dialog = DialogHelper.currentDialog;
        assertTrue(dialog.isShowing());

        TextView links = dialog.findViewById(ViewIds.tvSubContent);
        URLSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), URLSpan.class);
        assertTrue(spans.length > 0);
        for (URLSpan span : spans) {
            assertEquals("https://policy.example/vi/policy", span.getURL());
        }

        TextView next = dialog.findViewById(ViewIds.btnTermsNext);
        assertFalse(next.isEnabled());
        ((CheckBox) dialog.findViewById(ViewIds.cbTerms)).setChecked(true);
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals(1, answers[0]);
        assertEquals(0, answers[1]);
        assertFalse(dialog.isShowing());
    }
}
