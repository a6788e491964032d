package io.meldatix.dieselmobile.utils;

import android.content.ActivityNotFoundException;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link handling for post and message text inside lists. A tap on a link clicks it; every other
 * touch is left to the text view and its parents, so the list still scrolls and the view's own
 * click listener still fires. A link no app can open is only logged.
 */
public class CustomMovementMethod extends LinkMovementMethod {

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        return handleLinkTouch(widget, buffer, event, true);
    }

    /**
     * Clicks the link under the finger on ACTION_UP; on ACTION_DOWN the link is highlighted
     * through the selection when highlight is set. Returns whether a link was hit.
     */
    static boolean handleLinkTouch(TextView widget, Spannable buffer, MotionEvent event, boolean highlight) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_CANCEL) {
                Selection.removeSelection(buffer);
            }
            return false;
        }

        ClickableSpan link = findLink(widget, buffer, event);
        if (link == null) {
            Selection.removeSelection(buffer);
            return false;
        }
        if (action == MotionEvent.ACTION_UP) {
            Selection.removeSelection(buffer);
            try {
                link.onClick(widget);
            } catch (ActivityNotFoundException e) {
                Log.w("CustomMovementMethod", "No app opens the link", e);
            }
        } else if (highlight) {
            Selection.setSelection(buffer, buffer.getSpanStart(link), buffer.getSpanEnd(link));
        }
        return true;
    }

    private static ClickableSpan findLink(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (layout == null) {
            return null;
        }
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = layout.getLineForVertical(y);
        // A touch right of the line's end would otherwise map to the last character.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
        return links.length > 0 ? links[0] : null;
    }
}
