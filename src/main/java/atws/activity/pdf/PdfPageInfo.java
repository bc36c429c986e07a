/*
 * Holds a symbol, an expiry and a bounds rectangle fixed at construction; the Rect is kept as
 * passed, so changes to it by the caller stay visible.
 */
package atws.activity.pdf;

import android.graphics.Rect;

public class PdfPageInfo {

    private final String symbol;
    private final String expiry;
    private final Rect bounds;

    public String getSymbol() {
        return symbol;
    }

    public String getExpiry() {
        return expiry;
    }

    public Rect getBounds() {
        return bounds;
    }

    public PdfPageInfo(String symbol, String expiry, Rect rect) {
        this.symbol = symbol;
        this.expiry = expiry;
        this.bounds = rect;
    }
}
