/*
 * Builds a MovementMethod for text views with links that behaves like LinkMovementMethod but
 * catches the ActivityNotFoundException thrown when a tapped link has no app to open it, showing
 * the given message as a long toast instead.
 */
package com.music.ammyvirksongs;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Opens the links of a text view, and tells the user when no app can open one.
 */
final class LinkHelper {

    static MovementMethod createMovementMethod(final String failToOpenUrl) {
        return new LinkMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                try {
                    return super.onTouchEvent(widget, buffer, event);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(widget.getContext(), failToOpenUrl, Toast.LENGTH_LONG).show();
                    // Returning true consumes the touch, as if the link had opened.
                    return true;
                }
            }
        };
    }
}
