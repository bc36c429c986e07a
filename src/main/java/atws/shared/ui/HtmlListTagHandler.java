/*
 * Numbers the items of ol lists while Html.fromHtml builds an Editable, which calls handleTag for
 * each tag it does not handle itself. Opening tags drop zero-width marker spans at the current end
 * of the text. Closing tags turn them into NumberedLeadingMarginSpan instances given 1-based
 * numbers. create picks one of two private subclasses by platform level: the legacy one tracks
 * each li itself, while the newer one leaves li to the platform and, when an ol closes, swaps the
 * BulletSpans inside it for numbered spans. Tags other than li and ol are ignored.
 */
package atws.shared.ui;

import android.app.Activity;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;

import org.xml.sax.XMLReader;

import atws.shared.R;

public abstract class HtmlListTagHandler implements Html.TagHandler {

    protected final int indentPx;

    private static class OrderedListMarker {
    }

    private static class ListItemMarker {
    }

    public static HtmlListTagHandler fromActivity(Activity a) {
        // The indent comes from a dimension resource, converted to whole pixels.
        return create(a.getResources().getDimensionPixelSize(R.dimen.ordered_list_intend));
    }

    public static HtmlListTagHandler create(int indentPx) {
        // Levels above M, that is Nougat onward, take the BulletSpan-converting path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            return new NougatListTagHandler(indentPx);
        }
        return new LegacyListTagHandler(indentPx);
    }

    /**
     * Private, so only the nested subclasses can extend it. The float is truncated to int.
     */
    private HtmlListTagHandler(float indentPx) {
        this.indentPx = (int) indentPx;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable editable, XMLReader xmlReader) {
        if (opening) {
            handleOpenTag(tag, editable);
        } else {
            handleCloseTag(tag, editable);
        }
    }

    private void handleOpenTag(String tag, Editable editable) {
        if (tag.equalsIgnoreCase("li")) {
            openListItem(editable);
        } else if (tag.equalsIgnoreCase("ol")) {
            openList(editable);
        }
    }

    private void handleCloseTag(String tag, Editable editable) {
        if (tag.equalsIgnoreCase("li")) {
            closeListItem(editable);
        } else if (tag.equalsIgnoreCase("ol")) {
            closeList(editable);
        }
    }

    /**
     * Returns the last element getSpans gives, or null when no span of that type exists. Both
     * callers treat that element as the most recently opened marker.
     */
    private static <T> T findLastSpan(Spanned spanned, Class<T> cls) {
        T[] spans = spanned.getSpans(0, spanned.length(), cls);
        return spans.length == 0 ? null : spans[spans.length - 1];
    }

    private static void appendSpanMarker(Editable editable, Object marker) {
        int length = editable.length();
        // SPAN_MARK_MARK keeps a zero-length span at its offset while text is appended after it.
        // So getSpanStart later gives the point where the item or list began.
        editable.setSpan(marker, length, length, Spanned.SPAN_MARK_MARK);
    }

    private static void replaceLastSpan(Editable editable, Class type, Object spanBack) {
        Object lastSpan = findLastSpan(editable, type);
        if (lastSpan != null) {
            int endIndex = editable.length();
            int startIndex = editable.getSpanStart(lastSpan);
            editable.removeSpan(lastSpan);
            // An item that added no text leaves start equal to end. Then no span is set and the
            // marker is simply dropped.
            if (startIndex != endIndex) {
                editable.setSpan(spanBack, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Appends newlines until the text ends with at least numNewlines of them; for example, abc
     * followed by one newline, asked for 2, gets one more. Empty text gets none, so a list at the
     * very start adds no leading blank line.
     */
    private static void ensureNewlines(Editable editable, int numNewlines) {
        int length = editable.length();
        if (length == 0) {
            return;
        }
        int end = length - 1;
        int existingNewlines = 0;
        while (end >= 0 &&
                editable.charAt(end) == '\n') {
            end--;
            existingNewlines++;
        }
        for (int i = existingNewlines; i < numNewlines; i++) {
            editable.append("\n");
        }
    }

    protected abstract void openListItem(Editable text);
    protected abstract void closeListItem(Editable text);
    protected abstract void openList(Editable text);
    protected abstract void closeList(Editable text);

    private static class LegacyListTagHandler extends HtmlListTagHandler {
        private LegacyListTagHandler(int indentPx) {
            super(indentPx);
        }

        protected void openListItem(Editable editable) {
            // Starts each item on its own line before marking where it begins.
            ensureNewlines(editable, 1);
            appendSpanMarker(editable, new ListItemMarker());
        }

        protected void closeListItem(Editable editable) {
            // Two trailing newlines separate items. The numbered span then covers the item text
            // plus those newlines, from the marker to the end.
            ensureNewlines(editable, 2);
            replaceLastSpan(editable, ListItemMarker.class, new NumberedLeadingMarginSpan(indentPx));
        }

        protected void openList(Editable editable) {
            appendSpanMarker(editable, new OrderedListMarker());
        }

        protected void closeList(Editable editable) {
            OrderedListMarker marker = findLastSpan(editable, OrderedListMarker.class);
            if (marker != null) {
                int listStart = editable.getSpanStart(marker);
                editable.removeSpan(marker);
                NumberedLeadingMarginSpan[] spans = editable.getSpans(
                        0, editable.length(), NumberedLeadingMarginSpan.class);

                int i = spans.length - 1;
                // Walks back over spans that start inside this list, so i stops on the last span
                // before it, or at -1. For span starts 0, 10, 20 and 30 with listStart 15, i ends
                // at 1, and the spans starting at 20 and 30 get numbers 1 and 2.
                while (i >= 0 && editable.getSpanStart(spans[i]) >= listStart) {
                    i--;
                }
                for (int counter = 1; i + counter < spans.length; ++counter) {
                    spans[i + counter].assignNumber(counter);
                }
            }
        }
    }

    private static class NougatListTagHandler extends HtmlListTagHandler {
        private NougatListTagHandler(int indentPx) {
            super(indentPx);
        }

        /**
         * Items are left to the platform's own li handling; only the enclosing ol is tracked here.
         */
        @Override
        protected void openListItem(Editable text) {
        }

        @Override
        protected void closeListItem(Editable text) {
        }

        @Override
        protected void openList(Editable text) {
            appendSpanMarker(text, new OrderedListMarker());
        }

        @Override
        protected void closeList(Editable text) {
            Object listMarker = findLastSpan(text, OrderedListMarker.class);
            if (listMarker != null) {
                int listStart = text.getSpanStart(listMarker);
                text.removeSpan(listMarker);
                BulletSpan spans[] = text.getSpans(0, text.length(), BulletSpan.class);

                int i = spans.length - 1;
                // Same backward scan as in the legacy handler, run here over BulletSpans.
                while (i >= 0 && text.getSpanStart(spans[i]) >= listStart) {
                    i--;
                }
                int counter = 1;
                for (int j = i + 1; j < spans.length; j++) {
                    BulletSpan bullet = spans[j];
                    int start = text.getSpanStart(bullet);
                    int end = text.getSpanEnd(bullet);
                    // Each bullet is replaced in place by a numbered span over the same range,
                    // numbered in array order from 1.
                    text.removeSpan(bullet);

                    final NumberedLeadingMarginSpan numberedLeadingMarginSpan = new NumberedLeadingMarginSpan(indentPx);
                    numberedLeadingMarginSpan.assignNumber(counter);
                    text.setSpan(numberedLeadingMarginSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    counter++;
                }
            }
        }
    }
}
