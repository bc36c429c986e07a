/*
 * Makes URL spans in a TextView tappable by installing a touch listener that maps the touch point
 * to a character offset and opens the link under it. The listener hands the span to openLink,
 * which finds an Activity from the view's context and passes the URL to handleUrl. handleUrl first
 * runs the optional click callback, then routes app links, data-usage links and other links.
 * openUrl may store the URL in ViewUtils.lastOpenedUrl before opening it. setOnLinkClick and
 * setSaveLastUrl are read at tap time, and applyNoUnderline swaps each URL span for one drawn
 * without an underline.
 */
package atws.shared.ui.component;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import atws.shared.util.LaunchTarget;
import atws.shared.util.UriLinkHelper;
import atws.shared.util.ViewUtils;

public class LinkTouchHandler {

    private final TextView m_textView;
    /**
     * Optional callback run before any link is handled; when m_consumeClick is true it replaces
     * the default opening entirely.
     */
    private Runnable m_onLinkClick;
    private boolean m_consumeClick;
    private boolean m_saveLastUrl;

    public void setOnLinkClick(final Runnable onLinkClick, boolean consumeClick) {
        m_onLinkClick = onLinkClick;
        m_consumeClick = consumeClick;
    }

    public void setSaveLastUrl(boolean saveLastUrl) {
        m_saveLastUrl = saveLastUrl;
    }

    public LinkTouchHandler(final TextView a_textView) {
        m_textView = a_textView;
        // Installing this listener replaces any touch listener already set on the view.
        m_textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View a_v, final MotionEvent event) {
                final CharSequence text = m_textView.getText();
                if (text instanceof Spanned) {
                    final Spanned spanned = (Spanned) text;
                    final int action = event.getAction();
                    // Both DOWN and UP over a link return true, which claims the gesture so the
                    // view's own touch handling does not run; only UP opens the link, and MOVE or
                    // other actions fall through to false.
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();

                        // Converts view coordinates to layout coordinates by removing padding and
                        // adding the scroll offset, e.g. a touch at x=120 with 16px total left
                        // padding and scrollX 0 gives layout x=104.
                        x -= m_textView.getTotalPaddingLeft();
                        y -= m_textView.getTotalPaddingTop();

                        x += m_textView.getScrollX();
                        y += m_textView.getScrollY();

                        final Layout layout = m_textView.getLayout();
                        final int line = layout.getLineForVertical(y);
                        // getOffsetForHorizontal returns the nearest character offset on that
                        // line, so a touch past the end of a line maps to the line's last offset.
                        final int off = layout.getOffsetForHorizontal(line, x);

                        // A zero-length range at the offset returns every URL span covering it;
                        // when spans overlap, only the first one found is opened.
                        final URLSpan[] link = spanned.getSpans(off, off, URLSpan.class);
                        if (link.length != 0) {
                            if (action == MotionEvent.ACTION_UP) {
                                openLink(m_textView.getContext(), link[0]);
                            }
                            return true;
                        }
                    }
                }
                // Returning false for plain text, other actions or touches off a link lets the
                // view handle the event normally.
                return false;
            }
        });
    }

    /**
     * Links open only from an Activity context or from a ContextWrapper whose base context is cast
     * to Activity; other contexts do nothing.
     */
    protected void openLink(Context context, URLSpan link) {
        if (context instanceof Activity) {
            handleUrl((Activity) context, link.getURL());
        } else if (context instanceof ContextWrapper) {
            handleUrl((Activity) ((ContextWrapper) context).getBaseContext(), link.getURL());
        }
    }

    private void handleUrl(Activity a_activity, String a_url) {
        // The callback runs even when the link is then opened normally; only consumeClick set to
        // true stops processing here.
        if (null != m_onLinkClick) {
            m_onLinkClick.run();
            if (m_consumeClick) {
                return;
            }
        }
        Uri uri = Uri.parse(a_url);
        String scheme = uri.getScheme();
        if (UriLinkHelper.isTwsLink(scheme)) {
            LaunchTarget linkTarget = UriLinkHelper.getLinkTarget(uri);
            // App links without a target are opened without recording the URL; targeted ones go
            // through openUrl and may record it.
            if (linkTarget == null) {
                LinkOpener.openLink(a_activity, a_url);
            } else {
                openUrl(a_activity, a_url);
            }
        } else if (UriLinkHelper.isDataUsageLink(scheme)) {
            // Data-usage links open the settings screen and never record the URL.
            UriLinkHelper.openDataUsageSettings(a_activity);
        } else {
            openUrl(a_activity, a_url);
        }
    }

    private void openUrl(Activity a_activity, String a_url) {
        // ViewUtils.lastOpenedUrl is a shared static, written only when saving was enabled through
        // setSaveLastUrl.
        if (m_saveLastUrl) {
            ViewUtils.lastOpenedUrl = a_url;
        }
        LinkOpener.openLink(a_activity, a_url);
    }

    public void applyNoUnderline() {
        // Building a SpannableString from the current text copies its spans, so span types other
        // than URLSpan are kept.
        SpannableString strBuilder = new SpannableString(m_textView.getText());
        URLSpan[] urls = strBuilder.getSpans(0, strBuilder.length(), URLSpan.class);
        for (URLSpan span : urls) {
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);
            strBuilder.removeSpan(span);
            // The replacement covers the same range and still extends URLSpan, so the touch
            // listener keeps finding it and opening its URL.
            strBuilder.setSpan(new NoUnderlineUrlSpan(span.getURL()), start, end, 0);
        }
        m_textView.setText(strBuilder);
    }

    /**
     * Keeps the link colour applied by URLSpan.updateDrawState and only turns the underline off
     * afterwards.
     */
    private static class NoUnderlineUrlSpan extends URLSpan {
        public NoUnderlineUrlSpan(final String url) {
            super(url);
        }

        @Override
        public void updateDrawState(final TextPaint tp) {
            super.updateDrawState(tp);
            tp.setUnderlineText(false);
        }
    }
}
