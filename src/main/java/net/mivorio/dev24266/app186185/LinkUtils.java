package net.mivorio.dev24266.app186185;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Makes the links of a text open through LinkLauncher, with a message for a link that cannot be
 * opened.
 */
public final class LinkUtils {
    private static final LinkUtils INSTANCE = new LinkUtils();

    private LinkUtils() {
    }

    static LinkUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The movement method of a text whose links open through LinkLauncher; errorMessage is a
     * format with one %s, the link that failed.
     */
    static MovementMethod createMovementMethod(final String errorMessage) {
        return new LinkMovementMethod() {
            @Override
            public void initialize(TextView widget, Spannable text) {
                super.initialize(widget, text);
                // Every URLSpan is swapped for a LinkSpan on the same range with the same flags,
                // so each link click goes through LinkLauncher.
                for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
                    int start = text.getSpanStart(span);
                    int end = text.getSpanEnd(span);
                    int flags = text.getSpanFlags(span);
                    text.removeSpan(span);
                    text.setSpan(new LinkSpan(span.getURL(), errorMessage), start, end, flags);
                }
            }
        };
    }

    /**
     * A link that opens the app's own screen or the app that views it.
     */
    private static final class LinkSpan extends URLSpan {
        private final String errorMessage;

        LinkSpan(String url, String errorMessage) {
            super(url);
            this.errorMessage = errorMessage;
        }

        @Override
        public void onClick(View widget) {
            Uri uri = Uri.parse(getURL());
            boolean opened = true;
            if (UriUtils.isInternalUri(uri)) {
                // Opening an internal link needs an Activity, so the text view must sit in one.
                opened = LinkLauncher.tryOpen((Activity) widget.getContext(), uri);
            } else {
                try {
                    LinkLauncher.openInBrowser(widget.getContext(), getURL());
                } catch (ActivityNotFoundException e) {
                    // No app can view the link, so the message is shown.
                    opened = false;
                }
            }
            if (!opened) {
                // The link is shown in its display form in place of the %s in errorMessage.
                Toast.makeText(widget.getContext(), String.format(errorMessage, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
