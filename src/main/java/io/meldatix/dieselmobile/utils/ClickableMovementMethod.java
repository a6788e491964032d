package io.meldatix.dieselmobile.utils;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link handling for a text view that has been given emoji spans. Taps on links click them, as in
 * CustomMovementMethod. When the text may hold GIF spans, a pressed link is not highlighted: each
 * GIF frame and each late emoji load redraws or re-sets the text, which would drop or flicker the
 * highlight.
 */
public class ClickableMovementMethod extends LinkMovementMethod {

    private TextView textView;
    private boolean hasGif;

    public ClickableMovementMethod(TextView textView, boolean hasGif) {
        this.textView = textView;
        this.hasGif = hasGif;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // The widget is normally the text view this method was made for.
        return CustomMovementMethod.handleLinkTouch(widget != null ? widget : textView, buffer, event, !hasGif);
    }
}
