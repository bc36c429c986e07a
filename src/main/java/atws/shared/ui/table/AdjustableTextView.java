/*
 * Shrinks a TextView's font so its text fits a width and line count, delegating the fitting to
 * ViewUtils.fitText both when text is set and on each measure. textSize holds the base size and is
 * restored before every fit, so repeated shrinking doesn't compound. availableWidth comes from the
 * last measure, minus padding and decorationWidth, and setText fits against that stored value.
 * Attributes can add a CellBackground highlight, a minimum font size and a never-shrink width.
 * When ExtendedUiStatDisplay.createExtended returns a monitor, the measure, layout, draw, set-text
 * and invalidate passes are bracketed by reset and describe calls on its stats.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import atws.shared.AppResources;
import atws.shared.ui.component.ExtendedUiStatDisplay;
import atws.shared.util.ViewUtils;

/**
 * A TextView that automatically resizes the font size to fit the available space.
 */
public class AdjustableTextView extends AppCompatTextView implements IndexCallback, CellBackground.FixedTextSizeProvider {
    /**
     * Color handed to the stats monitor when it is created.
     */
    public static final int HIGHLIGHT_COLOR = Color.rgb(0x1A, 0x86, 0x3A);

    /**
     * Guards the name comparisons in readCustomAttributes against a null attribute name.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Base text size in pixels. 0 means not yet known, in which case the first onMeasure captures
     * the paint's current size.
     */
    private float textSize;
    private float minTextSizeDip = 7F;
    /**
     * Overwritten on every onMeasure, so a value set through setAvailableWidth only holds until
     * the next measure.
     */
    private int availableWidth;

    /**
     * Width the text is fitted into until the next measure.
     */
    private int decorationWidth;

    /**
     * Only a changed width triggers a new layout pass, where the width is subtracted from the
     * space the text is fitted into.
     */
    @Override
    public void setDecorationWidth(int width) {
        if (decorationWidth != width) {
            decorationWidth = width;
            requestLayout();
        }
    }

    public void setAvailableWidth(int availableWidth) {
        this.availableWidth = availableWidth;
        requestLayout();
    }
    /**
     * Applied to the text through ViewUtils.withGravity on every setText.
     */
    private int gravity;
    /**
     * Line limit passed to the fitting; stays 0 when the view is built without attributes.
     */
    private int maxLines;
    private boolean textBgHighlight = false;
    private boolean allCaps = false;
    /**
     * When set, the minimum width grows to the current width on each setText, so the view never
     * narrows as its text changes.
     */
    private boolean neverShrink = false;
    private CellBackground highlightDrawable;

    protected final ExtendedUiStatDisplay monitor = ExtendedUiStatDisplay.createExtended(HIGHLIGHT_COLOR);
    /**
     * The stat calls throughout the class run only when createExtended returned a monitor.
     */
    protected final boolean monitorEnabled = monitor != null;

    public AdjustableTextView(Context context) {
        super(context);
    }

    public AdjustableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public AdjustableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    @Override
    public void setTextGravity(int gravity) {
        this.gravity = gravity;
        // Re-setting the current text sends it through setText again, which applies the new
        // gravity and refits.
        setText(getText().toString());
    }

    public void setBaseTextSize(float baseTextSize) {
        this.textSize = baseTextSize;
    }

    public void setMinTextSizeDip(float minTextSizeDip) {
        this.minTextSizeDip = minTextSizeDip;
    }

    /**
     * Only the attribute-based constructors call this, so a view built from a Context alone has no
     * highlight drawable and maxLines 0.
     */
    private void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            readCustomAttributes(attrs);

            // The highlight drawable replaces the background, and from then on setBackgroundColor
            // feeds the drawable instead.
            if (textBgHighlight) {
                highlightDrawable = new CellBackground(this);
                //noinspection deprecation
                setBackgroundDrawable(highlightDrawable);
            }

            maxLines = TextViewCompat.getMaxLines(this);

            // Integer.MAX_VALUE is returned when max lines were neither defined in xml nor set in code.
            if (maxLines == Integer.MAX_VALUE) {
                maxLines = 1;
            }
        }
    }

    private void readCustomAttributes(AttributeSet attrs) {

        // Raw attributes are matched by name regardless of namespace, and text_bg_highlight turns
        // the highlight on whatever its value. The styled values read next take these as defaults
        // and override them where they are declared.
        int attrsCount = attrs.getAttributeCount();
        for (int i = 0; i < attrsCount; i++) {
            String attrName = nonNull(attrs.getAttributeName(i));

            if (attrName.equals("min_text_size_dip")) { //NON-NLS
                minTextSizeDip = attrs.getAttributeFloatValue(i, minTextSizeDip);
            }
            if (attrName.equals("text_bg_highlight")) { //NON-NLS
                textBgHighlight = true;
            }
        }

        TypedArray a = getContext().obtainStyledAttributes(attrs, AppResources.StyleableIds.AdjustableTextView);
        try {
            minTextSizeDip = a.getFloat(AppResources.StyleableIds.AdjustableTextView_min_text_size_dip, minTextSizeDip);
            textBgHighlight = a.getBoolean(AppResources.StyleableIds.AdjustableTextView_text_bg_highlight, textBgHighlight);
            neverShrink = a.getBoolean(AppResources.StyleableIds.AdjustableTextView_never_shrink, neverShrink);
        } finally {
            a.recycle();
        }

        TypedArray appearance = getContext().obtainStyledAttributes(attrs, AppResources.StyleableIds.TextAppearance);
        try {
            // allCaps is tracked here as well, since the text is fitted before the all caps transformation is applied.
            allCaps = appearance.getBoolean(AppResources.StyleableIds.TextAppearance_textAllCaps, allCaps);
        } finally {
            appearance.recycle();
        }
    }

    @Override
    public void setMaxLines(int maxLines) {
        // Kept in a field because onMeasure and setText pass it to the fitting.
        this.maxLines = maxLines;
        super.setMaxLines(maxLines);
    }

    @Override
    public void setBackgroundColor(int color) {
        // With a highlight drawable the color goes to its inset, so the highlight background stays
        // in place.
        if (highlightDrawable != null) {
            highlightDrawable.setInset(color);
        } else {
            super.setBackgroundColor(color);
        }
    }

    @Override
    public void setAllCaps(boolean allCaps) {
        super.setAllCaps(allCaps);
        this.allCaps = allCaps;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (monitorEnabled) {
            monitor.modelStat.reset();
        }
        // Capturing the size once and restoring it afterwards means each measure fits from the
        // base size, not from the size a previous fit shrank to.
        if (textSize == 0) {
            // remember the initial text size in pixels
            textSize = getPaint().getTextSize();
        } else {
            getPaint().setTextSize(textSize);
        }

        // Example: a 300 px spec with 8 px padding on each side and a decoration of 20 leaves 264
        // px to fit into.
        availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight() - decorationWidth;

        // skipped in the layout editor
        if (!isInEditMode()) {
            CharSequence text = getText();
            // Fitting uses the upper-cased text when all caps is on, matching what will be drawn.
            ViewUtils.fitText(this, allCaps ? text.toString().toUpperCase() : text, availableWidth, minTextSizeDip, maxLines);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (monitorEnabled) {
            monitor.modelStat.describe();
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (monitorEnabled) {
            monitor.trackStat.reset();
        }

        // restore the base text size before fitting the new text
        if (getPaint() != null && textSize != 0) {
            getPaint().setTextSize(textSize);
        }

        // skipped in the layout editor
        if (!isInEditMode()) {
            // Fits against availableWidth from the last measure, or 0 before the first measure.
            ViewUtils.fitText(this, allCaps ? text.toString().toUpperCase() : text, availableWidth, minTextSizeDip, maxLines);
        }
        // Gravity is wrapped around the text after fitting, so the fit measures the plain text.
        super.setText(ViewUtils.withGravity(text, gravity), type);
        if (monitorEnabled) {
            monitor.trackStat.describe();
        }
        // At this point getWidth is still the width laid out for the previous text.
        if (neverShrink) {
            int width = getWidth();
            if (getMinWidth() < width) {
                setMinWidth(width);
            }
        }
    }

    /**
     * Has no effect on TextView types other than AdjustableTextView.
     */
    public static void applyTextSize(View view, float value, TextView textView) {
        if (textView instanceof AdjustableTextView) {
            ((AdjustableTextView) textView).setBaseTextSize(value);
        }
    }

    @Override
    public int getBaseline() {
        int baseline = super.getBaseline();
        // fall back to the font ascent when the baseline lies outside the measured height
        if (baseline >= getMeasuredHeight()) {
            // ascent is negative, so negating it gives the distance from the top to the baseline
            // for the current font.
            return (int) -getPaint().getFontMetrics().ascent;
        }
        return baseline;
    }

    @Override
    public void draw(Canvas canvas) {
        if (monitorEnabled) {
            monitor.dataStat.reset();
        }
        super.draw(canvas);
        if (monitorEnabled) {
            monitor.dataStat.describe();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (monitorEnabled) {
            monitor.drawStats(canvas, this, false);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (monitorEnabled) {
            monitor.lineStat.reset();
        }
        super.onLayout(changed, left, top, right, bottom);
        if (monitorEnabled) {
            monitor.lineStat.describe();
        }
    }

    @Override
    public void invalidate() {
        if (monitorEnabled) {
            monitor.indexStat.reset();
        }
        super.invalidate();
        if (monitorEnabled) {
            monitor.indexStat.describe();
        }
    }

    /**
     * Lets CellBackground draw behind this view's own text.
     */
    @Override
    public TextView getTextViewForBg() {
        return this;
    }

    /**
     * Returns the width of the current text.
     */
    @Override
    public float getTextWidth() {
        // Measured at the current paint size, so after fitting it reflects the shrunk text.
        CharSequence text = getText();
        return getPaint().measureText(text, 0, text.length());
    }
}
