/*
 * An AppCompatEditText that installs a character filter in each of its constructors.
 */
package atws.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.util.AttributeSet;

/** EditText that accepts only ASCII characters */
public class AsciiEditText extends AppCompatEditText {
    public AsciiEditText(Context ctx) {
        super(ctx);
        applyAsciiFilter();
    }

    public AsciiEditText(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        applyAsciiFilter();
    }

    public AsciiEditText(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        applyAsciiFilter();
    }

    private void applyAsciiFilter() {
        // setFilters replaces the whole filter array, so any filter applied earlier, for example a
        // length limit from XML attributes, no longer applies.
        setFilters(new InputFilter[] { new AsciiFilter() });
    }

    private static class AsciiFilter extends LoginFilter.UsernameFilterGeneric {
        @Override
        public boolean isAllowed(char c) {
            // Keeps characters from 0x1f through 0x80 inclusive, and the LoginFilter base drops
            // the rest; for example, 'A' (0x41) stays and 'é' (0xE9) is removed.
            return c >= 0x1f && c <= 0x80;
        }
    }
}
