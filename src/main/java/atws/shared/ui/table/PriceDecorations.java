/*
 * Static helpers that style price text in FixedColumnTextView and IndexCallback views. One group
 * sets the decoration width from the count that countDecimals returns. Another sets the border
 * width and highlight by alignment, and another sets cell padding and trend. Two methods draw a
 * dot or a diamond on a canvas inside the view's drawing rectangle. Most of the remaining public
 * methods only forward to one of these with default arguments, and the style setters leave views
 * of any other type unchanged.
 */
package atws.shared.ui.table;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.widget.TextView;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import contract.TrendState;

public class PriceDecorations {

    /**
     * Pixel sizes are read from resources once when the class loads.
     */
    public static final int DIAMOND_WIDTH = ResourceLookup.getDimensionPixels(AppResources.DimenRes.diamond_decoration_width);
    public static final int DOT_CIRCLE_RADIUS = ResourceLookup.getDimensionPixels(AppResources.DimenRes.dot_circle_decoration_radius);
    private static final int PRICE_GAP = ResourceLookup.getDimensionPixels(AppResources.DimenRes.price_decoration_gap);

    public static void applyDecorationWidth(TextColorProvider aTextColorProvider, TextView aTextView, String aText) {
        if (aTextView instanceof IndexCallback) {
            // Only IndexCallback views take a decoration width; other views skip the calculation.
            final int decorationWidth = calcDecorationWidth(aTextColorProvider, aText);
            ((IndexCallback) aTextView).setDecorationWidth(decorationWidth);
        }
    }

    public static int calcDecorationWidth(TextColorProvider aTextColorProvider, String aText) {
        // A null provider gives 0.
        return aTextColorProvider != null ? countDecimals(aText, aTextColorProvider.getDecimals()) : 0;
    }

    public static int countDecimals(CharSequence aValue, int aDecimals) {
        int decimalsCount = 0;

        // Example: "12.3456" with 2 decimals has its dot at index 2, giving 7 - 2 - 2 = 3; "12.3"
        // with 4 decimals gives -2, which is clamped to 0. Empty text, zero decimals, no dot or a
        // dot at index 0 all give 0.
        if (LogUtils.isNotEmpty(aValue) && !LogUtils.isZero(aDecimals)) {
            int dotIndex = aValue.toString().indexOf('.');

            if (dotIndex > 0) {
                decimalsCount = aValue.length() - dotIndex - aDecimals;
            }
        }

        return decimalsCount >= 0 ? decimalsCount : 0;
    }

    public static void applyDecimalStyle(TextView aTextView, int aAlignment) {
        applyDecimalStyle(aTextView, aAlignment, PRICE_GAP);
    }

    public static void applyDecimalStyle(TextView aTextView, int aAlignment, int aBorderWidth) {
        if (aTextView instanceof FixedColumnTextView) {
            FixedColumnTextView fixedColunm = (FixedColumnTextView) aTextView;
            final CharSequence text = aTextView.getText();
            fixedColunm.setBorderWidth(aBorderWidth);
            // The view is highlighted only when the alignment is 6 and the text is not blank; a
            // null text counts as empty.
            fixedColunm.setHighlighted(aAlignment == 6 && ViewUtils.isNotBlank(text != null ? text.toString() : ""));
        }
    }

    public static void applyTrendStyle(TextView aTextView, int aTrend) {
        applyTrendStyle(aTextView, aTrend, PRICE_GAP);
    }

    public static void applyTrendStyle(TextView aTextView, int aTrend, int aPadding) {
        if (aTextView instanceof FixedColumnTextView) {
            FixedColumnTextView fixedColunm = (FixedColumnTextView) aTextView;
            // The padding is set before the trend, which TrendState.fromValue decodes from the
            // int.
            fixedColunm.setCellPadding(aPadding);
            fixedColunm.setTrend(TrendState.fromValue(aTrend));
        }
    }

    /**
     * Marks the decimals of the price beyond those the source expects; a source that is no
     * TextColorProvider (a position, a row without prices) marks none.
     */
    public static void decorate(Object aSource, TextView aTextView, String aText) {
        applyDecorationWidth(aSource instanceof TextColorProvider ? (TextColorProvider) aSource : null, aTextView, aText);
    }

    public static void applyDecorations(Object aSource, TextView aTextView, String aText) {
        decorate(aSource, aTextView, aText);
    }

    public static void applyPriceDecoration(Object aSource, TextView aTextView, String aText) {
        decorate(aSource, aTextView, aText);
    }

    public static void setDecoratedText(Object aSource, TextView aTextView, String aText) {
        decorate(aSource, aTextView, aText);
    }

    /**
     * Decimal marks and, from the provider's precision hint, the trend of the price.
     */
    public static void applyPriceStyle(TextColorProvider aProvider, TextView aTextView, String aText) {
        applyDecorationWidth(aProvider, aTextView, aText);
        // When getIndex returns Integer.MAX_VALUE, setTrend is not called, so the view keeps
        // whatever trend it had.
        if (aProvider != null && aProvider.getIndex() != Integer.MAX_VALUE) {
            applyTrendStyle(aTextView, aProvider.getIndex());
        }
    }

    public static void applyPriceStyle(TextView aTextView, int aAlignment) {
        applyDecimalStyle(aTextView, aAlignment);
    }

    public static void applyColor(TextColorProvider aProvider, TextView aTextView, String aText) {
        applyPriceStyle(aProvider, aTextView, aText);
    }

    public static void applyDecorationLevel(TextView aTextView, int aLevel) {
        applyDecimalStyle(aTextView, aLevel);
    }

    public static void setDecorationInset(TextView aTextView, int aAlignment) {
        applyDecimalStyle(aTextView, aAlignment);
    }

    /**
     * Padding between the text and the decoration of the cell.
     */
    public static void setDecorationPadding(TextView aTextView, int aPadding) {
        if (aTextView instanceof FixedColumnTextView) {
            ((FixedColumnTextView) aTextView).setCellPadding(aPadding);
        }
    }

    /**
     * Trend (tick direction) of the price, drawn with the given gap.
     */
    public static void applyTickOffset(TextView aTextView, int aTrend, int aOffset) {
        applyTrendStyle(aTextView, aTrend, aOffset);
    }

    public static void setPriceTick(TextView aTextView, int aTrend) {
        applyTrendStyle(aTextView, aTrend);
    }

    /**
     * Alignment of the price in the cell (6 highlights it).
     */
    public static void setColorIndex(TextView aTextView, int aAlignment) {
        applyDecimalStyle(aTextView, aAlignment);
    }

    public static void drawDot(TextView aTextView, Canvas aCanvas, int aRadius, int aDotColor, int aTranslateX) {
        Paint p = aTextView.getPaint();
        // The paint belongs to the text view, so its colour is saved here and restored after
        // drawing, which leaves the text colour unchanged.
        final int initialCoolor = p.getColor();
        p.setColor(aDotColor);

        Rect r = new Rect();
        aTextView.getDrawingRect(r);
        // The circle's left edge sits aTranslateX from the rectangle's left and it is centred
        // vertically; for example, left 0, offset 4 and radius 3 give a centre x of 7.
        aCanvas.drawCircle(r.left + aTranslateX + aRadius, r.centerY(), aRadius, p);

        p.setColor(initialCoolor);
    }

    public static void drawDiamond(TextView aTextView, Canvas aCanvas, int aWidth, int aTranslateX) {
        TextPaint tp = aTextView.getPaint();

        Rect r = new Rect();
        aTextView.getDrawingRect(r);

        int from = r.left + aTranslateX;

        Path p = new Path();
        // Example: width 10, offset 0, left 0 and centre y 20 give the points (0,20), (5,15),
        // (10,20) and (5,25); odd widths lose a pixel to integer division.
        p.moveTo(from + 0, r.centerY());
        p.lineTo(from + aWidth / 2, r.centerY() - aWidth / 2);
        p.lineTo(from + 0 + aWidth, r.centerY());
        p.lineTo(from + aWidth / 2, r.centerY() + aWidth / 2);
        p.close();

        // Drawn with the text paint as it is, so the diamond takes the current text colour and
        // style.
        aCanvas.drawPath(p, tp);
    }
}
