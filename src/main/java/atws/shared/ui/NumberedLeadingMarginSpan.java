package atws.shared.ui;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

@SuppressLint("ParcelCreator")
public class NumberedLeadingMarginSpan extends LeadingMarginSpan.Standard {

    /**
     * This is shown until setNumber is called, for example "3." after setNumber(3).
     */
    private String numberToDraw = "0";

    public NumberedLeadingMarginSpan(int every) {
        super(every);
    }

    void setNumber(int numberPosition) {
        numberToDraw = Integer.toString(numberPosition) + ".";
    }

    /**
     * The position of the item in its list, drawn as "3." for 3.
     */
    public void assignNumber(int numberPosition) {
        setNumber(numberPosition);
    }

    /**
     * Draws the list item number in the margin of the span's first line.
     */
    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline,
                                  int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        // drawLeadingMargin runs for every line the span covers, so the number is drawn only on
        // the line where the span starts.
        if (((Spanned) text).getSpanStart(this) == start) {
            c.drawText(numberToDraw, x, baseline, p);
        }
    }
}
