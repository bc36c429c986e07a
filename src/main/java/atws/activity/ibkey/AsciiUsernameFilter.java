package atws.activity.ibkey;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * Keeps only printable ASCII characters without spaces: passwords and PINs.
 */
public class AsciiUsernameFilter implements InputFilter {

    static boolean isAccepted(char c) {
        return c > ' ' && c < 0x7F;
    }

    /**
     * Returns null (take the input as is) when every character is accepted; otherwise the input
     * without the rejected characters, keeping the spans of a spanned source.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean allAccepted = true;
        for (int i = start; i < end; i++) {
            if (!isAccepted(source.charAt(i))) {
                allAccepted = false;
                break;
            }
        }
        if (allAccepted) {
            return null;
        }
        SpannableStringBuilder result = new SpannableStringBuilder(source, start, end);
        for (int i = end - start - 1; i >= 0; i--) {
            if (!isAccepted(result.charAt(i))) {
                result.delete(i, i + 1);
            }
        }
        return source instanceof Spanned ? result : result.toString();
    }
}
