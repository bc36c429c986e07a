/*
 * Limits watchlist names typed into an edit field. Each edit is applied to a copy of the current
 * text and non-ASCII characters are escaped; if the escaped form exceeds 160 characters, the edit
 * is refused with a short toast.
 */
package atws.activity.ccpcloud;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import app.StringUtils;

import atws.app.R;
import atws.shared.lang.ResourceLookup;

/**
 * Rejects input that would make the escaped watchlist name longer than 160 characters.
 */
public class WatchlistNameFilter implements InputFilter {
    private  Context context;
    public WatchlistNameFilter(Context context) {
        this.context = context;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder result = new StringBuilder();
        // Rebuilds the prospective text from the whole source, e.g. dest "abc" with source "d" at
        // dstart 3 and dend 3 gives "abcd".
        result.append(dest.subSequence(0, dstart)).append(source).append(dest.subSequence(dend, dest.length()));

        String asciiResult = StringUtils.escapeNonAscii(result.toString());
        final int MAX_LENGTH = 160;
        // Returning "" discards the edit; returning null keeps it unchanged. The length is
        // measured after escaping, so non-ASCII characters can count as more than one.
        if (asciiResult.length() > MAX_LENGTH) {
            Toast toast = Toast.makeText(context, ResourceLookup.getString(R.string.WATCHLIST_NAME_TOO_LONG), Toast.LENGTH_SHORT);
            toast.show();
            return "";
        }
        return null;
    }
}
