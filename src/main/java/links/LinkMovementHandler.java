/*
 * Opens a tapped link in WebViewActivity instead of taking the default link action; every other
 * touch goes to LinkMovementMethod.
 */
package links;

import android.content.Intent;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.telviren.idg.sdk.activity.WebViewActivity;

/**
 * Link movement that opens a tapped link inside the SDK's WebViewActivity, with the link's URL
 * and text as extra.URL and extra.TITLE.
 */
public class LinkMovementHandler extends LinkMovementMethod {

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Converts the touch point to text layout coordinates, minus padding and plus scroll,
            // so a scrolled text still hits the right character.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            // Gets the character under the touch: the line from y, then the offset nearest x on
            // that line.
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                // Where spans overlap at this offset, only the first one returned is opened.
                URLSpan link = links[0];
                Intent intent = new Intent(widget.getContext(), WebViewActivity.class);
                intent.putExtra("extra.URL", link.getURL());
                // The title is the linked text itself, cut from the span's start to its end.
                intent.putExtra("extra.TITLE", buffer.subSequence(buffer.getSpanStart(link), buffer.getSpanEnd(link)).toString());
                widget.getContext().startActivity(intent);
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
