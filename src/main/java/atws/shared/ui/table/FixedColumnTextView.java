package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import app.StringUtils;
import app.StringVector;
import atws.shared.AppResources;
import atws.shared.ui.component.ExtendedUiStatDisplay;
import atws.shared.util.ViewUtils;
import contract.TrendState;

/**
 * FixedWithTextView provides a way to auto fit
 * text into fixed size box using ellipsis for overflow.
 * Also encapsulates any kind of ui fx like trend indication.
 */
public class FixedColumnTextView extends AppCompatTextView implements FixedTextSize, HighlightDrawable.FixedTextSizeProvider {

    /**
     * Passed to ViewUtils.ellipsize on every setText, so changing it only takes effect once the
     * text is set again.
     */
    protected int ellipsisMode;
    protected final ExtendedUiStatDisplay tracer = ExtendedUiStatDisplay.createExtended(Color.MAGENTA);
    /**
     * Fixed at construction, so every trace call below is skipped when createExtended returned
     * null.
     */
    protected final boolean tracingEnabled = (tracer != null);
    private int cellPadding;
    private float fixedTextSize;
    private int fixedWidth;
    private Integer positiveColor;
    private Integer negativeColor;
    private int borderWidth;
    private int widthPercent;
    private int textWidth;
    private int widthOffset;
    /**
     * Zero means no usable width yet; onMeasure then falls back to the display width.
     */
    private int computedWidth = 0;
    private boolean highlighted;
    private TrendState trend = TrendState.NONE;
    private float measuredTextWidth;
    private CountProvider measureSource;
    private int lastMeasureSpec;

    public FixedColumnTextView(Context context) {
        super(context);
    }

    public FixedColumnTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedColumnTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getFixedTextSize() {
        return fixedTextSize;
    }

    public float getMeasuredTextWidth() {
        return measuredTextWidth;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setFixedTextSize(float textSize) {
        fixedTextSize = textSize;
    }

    public void setMeasureSource(CountProvider measureSource) {
        this.measureSource = measureSource;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setWidthPercent(int widthPercent) {
        this.widthPercent = widthPercent;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setFixedWidth(int width) {
        this.fixedWidth = width;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setCellPadding(int padding) {
        cellPadding = padding;
    }

    @Override
    public void setEllipsisMode(int ellipsisMode) {
        this.ellipsisMode = ellipsisMode;
        // Sets the text again so the new ellipsis mode is applied to what is already shown.
        setText(getText().toString());
    }

    private TrendState getTrend() {
        return trend == null ? TrendState.NONE : trend;
    }

    /**
     * Using an highlight state to signal that this View should be displayed in highlight way.
     */
    public void setHighlighted(boolean highlighted) {
        // Layout runs with the new flag before the field is stored, so layoutText must use its
        // argument and not the field.
        updateText(highlighted != this.highlighted, highlighted, getTrend());
        this.highlighted = highlighted;
    }

    /**
     * Using an trend state to signal that this View should be displayed in trend way.
     */
    public void setTrend(TrendState newTrend) {
        if (newTrend == null)
            newTrend = TrendState.NONE;
        // Layout runs before trend is stored; colors are loaded only once, the first time a trend
        // needs them.
        updateText(newTrend != trend, highlighted, newTrend);
        trend = newTrend;
        if (newTrend.hasTrend()) {
            if (positiveColor == null)
                positiveColor = ViewUtils.getColor(getContext(), AppResources.ColorRes.positive_green_100);
            if (negativeColor == null)
                negativeColor = ViewUtils.getColor(getContext(), AppResources.ColorRes.negative_red_100);
        }
    }

    /**
     * Since FixedWidthTextView can be in a highlight or trend state these view usually
     * has wider empty border area to show the ui fx for highlight or trend. If any of the states was changed we need
     * to re-layout text with that in mind to keep the text aligned identical regardless of highlight/trend states.
     */
    private void updateText(boolean changed, boolean highlighted, TrendState trend) {
        if (changed) {
            layoutText(getText(), highlighted, trend);
            invalidate();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setWidthOffset(int widthOffset) {
        this.widthOffset = widthOffset;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (tracingEnabled)
            tracer.modelStat.start();
        // Order of width sources: a fixed width first, then the parent's latest width spec only
        // when it changed, then the display width if nothing has been computed yet.
        if (fixedWidth > 0) {
            updateTextWidth(fixedWidth);
        } else if (measureSource != null && lastMeasureSpec != measureSource.getLastWidthSpec()) {
            updateTextWidth(MeasureSpec.getSize(measureSource.getLastWidthSpec()));
            lastMeasureSpec = measureSource.getLastWidthSpec();
        } else if (isUnspecifiedWidth(computedWidth)) { // width of 0 means nothing were set or size is unsupported.
            // In the layout editor a width of 500 pixels is used in place of the real display
            // width.
            updateTextWidth(isInEditMode() ? 500 : ViewUtils.getDisplayMetrics(getContext()).widthPixels);
        }
        if (!isUnspecifiedWidth(computedWidth)) {
            // Text is fitted before super.onMeasure so that the measured height reflects the
            // fitted text size.
            layoutText(getText(), highlighted, getTrend());
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!isUnspecifiedWidth(computedWidth))
            setMeasuredDimension(computedWidth, getMeasuredHeight());
        if (tracingEnabled)
            tracer.modelStat.stop();
    }

    private static boolean isUnspecifiedWidth(int width) {
        // Integer.MAX_VALUE is also the starting spec of the Measurable layouts, so it counts as
        // unset as well.
        return width == 0 || width == Integer.MAX_VALUE;
    }

    /**
     * Since we try to fit our text to give area we need to find longest string to measure.
     * In case of a empty string the measured size will be 0.
     */
    public String getLongestLine(String text) {
        String res = text;
        if (text.indexOf("\n") != -1) {
            StringVector split = StringUtils.splitToStrings(text, "\n");
            final Paint paint = getPaint();
            int max = 0;
            // Starts at 1 because index 0 is the first candidate; on equal widths the earlier line
            // wins.
            for (int i = 1; i < split.size(); i++) {
                if (paint.measureText(split.getString(i)) > paint.measureText(split.getString(max))) {
                    max = i;
                }
            }
            res = split.getString(max);
        }
        return res;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (tracingEnabled)
            tracer.trackStat.start();
        // Ellipsizing happens before layout so the fitting measures the same text that is
        // displayed.
        text = ViewUtils.ellipsize(text, ellipsisMode);
        layoutText(text, highlighted, getTrend());
        super.setText(text, type);
        if (tracingEnabled)
            tracer.trackStat.stop();
    }

    private void layoutText(CharSequence text, boolean highlighted, TrendState trend) {
        // A null text leaves the paint and measuredTextWidth unchanged.
        if (isInEditMode() || text == null)
            return;

        final String unsafeText = text.toString();
        int workingWidth = textWidth;
        if (highlighted) {
            // we need to allow room for the ui fx of four corners if the View is highlighted.
            // The highlight branch only narrows the working width; the paint size is left as is.
            workingWidth -= PriceDecorations.DIAMOND_WIDTH + cellPadding * 2;
        } else if (trend.hasTrend()) {
            workingWidth -= PriceDecorations.DOT_CIRCLE_RADIUS * 2 + cellPadding * 2;
        }

        if (getPaint() != null && fixedTextSize != 0) {
            getPaint().setTextSize(fixedTextSize);
        }

        final String longestLine = getLongestLine(unsafeText);
        // Fits to the widest line only; this is the one that overflows first.
        ViewUtils.fitText(FixedColumnTextView.this, longestLine, workingWidth);
        // Measures the longest line, so multi-line text reports the width of its widest line.
        measuredTextWidth = getPaint().measureText(longestLine);
    }

    /**
     * Computes the actually possible width that we can use to draw text inside.
     * 6% of the column width is kept free of text.
     */
    private void updateTextWidth(int maxWidth) {
        // A widthPercent of 0 resets both widths, which disables the width override in onMeasure.
        if (isUnspecifiedWidth(widthPercent)) {
            computedWidth = 0;
            textWidth = 0;
        } else {
            // Example: maxWidth 1000, widthPercent 20, widthOffset 10 gives computedWidth 210 and
            // textWidth 210-12=198 minus the horizontal padding.
            computedWidth = (maxWidth * widthPercent) / 100 + widthOffset;
            textWidth = (computedWidth - (int) (computedWidth * 0.06)) - getPaddingLeft() - getPaddingRight();
        }
    }

    /**
     * Draws the text plus highlight/trend indicators and all decorations.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (tracingEnabled)
            tracer.dataStat.start();
        super.onDraw(canvas);
        if (highlighted) {
            PriceDecorations.drawDiamond(FixedColumnTextView.this, canvas, PriceDecorations.DIAMOND_WIDTH, borderWidth);
        } else if (getTrend().hasTrend()) {
            // The colors are non-null here because setTrend loads them before any trend is drawn.
            PriceDecorations.drawDot(FixedColumnTextView.this, canvas, PriceDecorations.DOT_CIRCLE_RADIUS, getTrend().isPositive() ? positiveColor : negativeColor, cellPadding);
        }
        if (tracingEnabled)
            tracer.dataStat.stop();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (tracingEnabled)
            tracer.drawStats(canvas, this, false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (tracingEnabled)
            tracer.lineStat.start();
        super.onLayout(changed, left, top, right, bottom);
        if (tracingEnabled)
            tracer.lineStat.stop();
    }

    @Override
    public void invalidate() {
        if (tracingEnabled)
            tracer.indexStat.start();
        super.invalidate();
        if (tracingEnabled)
            tracer.indexStat.stop();
    }

    @Override
    public TextView getTextViewForBg() {
        return this;
    }

    @Override
    public float getTextWidth() {
        return getMeasuredTextWidth();
    }
}
