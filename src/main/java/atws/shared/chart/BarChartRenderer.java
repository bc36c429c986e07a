/*
 * Draws a price chart onto an Android Canvas by filling in the drawing hooks that the BarRenderer
 * base class calls while it lays out the chart. render stores the canvas and colour scheme for one
 * call, sizes the text paint, takes font metrics and hands over to drawContent, whose callbacks
 * paint bars, axis labels, grid lines, the cursor, the crosshair and the tooltip; the canvas is
 * dropped again before render returns. Nearly every hook shares one textPaint, so each one sets
 * the colour and style it needs rather than relying on the previous caller. Font metrics are
 * cached on first use, and the tooltip keeps its size limits from one call to the next.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.color.Color2;
import atws.shared.AppResources;
import atws.shared.activity.base.ChartPresenter;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.util.TextDrawer;
import atws.shared.util.ViewUtils;
import chart.BarRenderer;
import chart.ChartArea;
import chart.ChartData;
import chart.ChartSeries;
import chart.ChartType;
import chart.DateFormatters;
import chart.LabelBuilder;
import chart.Scaler;
import chart.SeriesLayout;
import chart.Tick;
import chart.ValueFormats;
import chart.ValueRange;
import pricing.PriceRule;

class BarChartRenderer extends BarRenderer {

    /**
     * Colour scheme passed to the latest render call; the hooks read it while drawing.
     */
    private ChartColorScheme colors;
    /**
     * Pixel value returned by getBarGapScale; 0 means it is read from resources on next use.
     */
    private int lineSize;
    private static final int cursorRadiusSmall = ResourceLookup.getDimensionPixels(AppResources.DimenRes.chart_cursor_radius_small);
    private static final int cursorRadiusBig = ResourceLookup.getDimensionPixels(AppResources.DimenRes.chart_cursor_radius_big);
    /**
     * Dotted stroke of one pixel on and two off, used by drawBarFrame for aligned lines.
     */
    private static final DashPathEffect dashEffect = new DashPathEffect(new float[]{1, 2}, 0);
    /**
     * Tick mark length of 4 dp in pixels; it pads label widths in measureLabel and offsets value
     * text in drawValueText.
     */
    private static final float tickLength = 4 * ViewUtils.getDensity();
    /**
     * Floor of 7 dp below which drawTooltip never shrinks tooltip text.
     */
    private static final float minTextSize = 7 * ViewUtils.getDensity();

    /**
     * Thickness of the open and close marks; the half value centres each mark on its price row.
     */
    private final int openCloseHeight = ResourceLookup.getDimensionPixels(AppResources.DimenRes.chart_bar_open_close_height);
    private final float openCloseHalfHeight = openCloseHeight / 2f;
    private Canvas canvas;
    /**
     * Reported by isRunning and isClipEnabled; it starts true and only disableClip turns it off.
     */
    private boolean clipEnabled = true;
    /**
     * Zero until the first prepareRender, then the paint's font spacing plus one pixel, kept for
     * later text sizes too.
     */
    private int fontSpacing;
    private final Paint textPaint = new Paint();
    private final Paint linePaint = new Paint();
    /**
     * -1 marks these metrics as not yet measured; getLabelPadding and getBarInset fill them once.
     */
    private int lineHeight = -1;
    private int textBoundsHeight = -1;
    private int descent = -1;
    /**
     * Scratch rectangle shared by the bar hooks; each sets it before drawing.
     */
    private final RectF rect = new RectF();
    /**
     * Non-null only while the crosshair is enabled; drawCrosshair and getTouchText do nothing
     * without it.
     */
    private ChartLabels crosshair;
    /**
     * Width of two spaces at the first rendered size; it is the base width of the marker triangle
     * in drawTextAt.
     */
    private float spaceWidth;
    private final RectF tooltipRect = new RectF();
    /**
     * Largest tooltip width so far; it never shrinks, so the box keeps its width as the cursor
     * moves.
     */
    private float maxTooltipWidth;
    /**
     * Zero until the first tooltip; afterwards it is only lowered, so tooltip text never grows
     * back.
     */
    private float maxTextSize = 0;
    /**
     * Time and close value of the last tooltip, written by buildTooltipEntries.
     */
    private CursorText tooltipText;

    protected Canvas getCanvas() {
        return canvas;
    }

    protected ChartColorScheme getColors() {
        return colors;
    }

    /** The plotted points with their value range. */
    ChartSeries getDataRange() {
        return getDataSet();
    }

    /** Fills the area between the four edges with the chart's background colour. */
    protected void drawBackgroundRect(int left, int bottom, int right, int top) {
        Paint background = new Paint();
        background.setStyle(Paint.Style.FILL);
        background.setColor(getColors().getBackground());
        getCanvas().drawRect(left, top, right, bottom, background);
    }

    CursorText getTooltipText() {
        return tooltipText;
    }

    /**
     * Label sizes scale with the screen density.
     */
    @Override
    protected float getLabelScale() {
        return ViewUtils.getDensity();
    }

    /**
     * The line paint defaults to one-pixel strokes; drawBarFrame sets width, colour and dash for
     * each line.
     */
    BarChartRenderer(ChartSeries dataSet, boolean findDividend, BarRenderer splitRenderer) {
        super(dataSet, findDividend, splitRenderer);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1);
    }

    /**
     * Uses textPaint's current size, so results differ while drawTooltip has the size changed.
     */
    @Override
    protected float measureText(String str) {
        return textPaint.measureText(str);
    }

    /**
     * Zero until prepareRender has measured the font.
     */
    @Override
    protected int getLabelHeight() {
        return fontSpacing;
    }

    @Override
    protected boolean isRunning() {
        return clipEnabled;
    }

    /**
     * Reads the dimension on first use when no size was set; a non-zero value from setLineSize is
     * kept.
     */
    @Override
    protected float getBarGapScale() {
        if (lineSize == 0) {
            lineSize = ResourceLookup.getDimensionPixels(AppResources.DimenRes.chart_line_size);
        }
        return lineSize;
    }

    /**
     * Only saves the canvas and clips to the rectangle (left x1, top y1, right x2, bottom y2);
     * drawFrame does the matching restore, so the base class must call the two in pairs or the
     * canvas save stack grows.
     */
    @Override
    protected void drawFilledBar(int x1, int x2, int y1, int y2, float alpha) {
        getCanvas().save();
        getCanvas().clipRect(x1, y1, x2, y2);
    }

    @Override
    protected void drawFrame(ChartArea area, SeriesLayout rect) {
        getCanvas().restore();
    }

    /**
     * Same save and clip as drawFilledBar, paired with endClip.
     */
    @Override
    protected void drawRect(int x1, int x2, int y1, int y2) {
        getCanvas().save();
        getCanvas().clipRect(x1, y1, x2, y2);
    }

    @Override
    protected void endClip() {
        getCanvas().restore();
    }

    /**
     * The crosshair covers the data set's view range; subclasses may return another one.
     */
    protected ChartLabels createCrosshair() {
        return new ChartLabels(getDataSet().getViewRange());
    }

    protected void disableClip() {
        clipEnabled = false;
    }

    /** Fits the value axis of the layout to the range, with the label padding on both sides. */
    void bindRange(SeriesLayout layout, ValueRange range) {
        int padding = getLabelPadding();
        updateLayout(layout, new chart.ChartStyle(range.getMinValue(), range.getMaxValue(), padding, padding));
    }

    boolean isClipEnabled() {
        return clipEnabled;
    }

    /** Drops the canvas, crosshair and tooltip of the last draw, so the painter holds no bitmap. */
    void release() {
        canvas = null;
        crosshair = null;
        tooltipText = null;
    }

    /**
     * Re-enabling keeps an existing crosshair and its state; disabling drops it.
     */
    void setCrosshairEnabled(boolean crosshairEnabled) {
        if (crosshairEnabled) {
            if (crosshair == null) {
                crosshair = createCrosshair();
            }
        } else {
            crosshair = null;
        }
    }

    /**
     * Paints the plot background between the pixel columns of the first and last data index, from
     * the layout's top to its y: with the area gradient when the fill target is BACKGROUND, with
     * the fill-bottom colour when a selected area shows a ZBAR chart, and not at all otherwise.
     * The shader is cleared afterwards so later text and bars are not drawn with the gradient.
     */
    @Override
    protected void onPrepare(ChartArea area, ChartType type, SeriesLayout r) {
        boolean result = false;
        if (area.getFillTarget() == ChartArea.FillTarget.BACKGROUND) {
            LinearGradient shader = BarRenderer.createGradient(area, r, Shader.TileMode.REPEAT);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setShader(shader);
            result = true;
        } else if (area.isSelected() && type == ChartType.ZBAR) {
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(getColors().getFillBottomColor());
            result = true;
        }

        if (result) {
            final Scaler xs = r.getScaler();
            float x1 = xs.toPixelFloat(0);
            float x2 = xs.toPixelFloat(r.getCount() - 1);
            getCanvas().drawRect(x1, r.getTop(), x2, r.getY(), textPaint);
            textPaint.setShader(null);
        }
    }

    /**
     * Adds one tick length on each side; with a base width of 40 and density 2, tickLength is 8
     * and the result is 56.
     */
    @Override
    protected int measureLabel(long datee) {
        int measureLabel = super.measureLabel(datee);
        return (int) (measureLabel + (tickLength * 2));
    }

    /**
     * The canvas is valid only inside this call and is nulled afterwards, so hooks must not run
     * outside render. The text size is applied before prepareRender so first-time metrics are
     * taken at that size.
     */
    public boolean render(Canvas cnvs, float f, ChartColorScheme _colors, ChartArea area, SeriesLayout r) {
        canvas = cnvs;
        colors = _colors;

        applyTextSize(f);
        boolean b = prepareRender(f, area, r);
        canvas = null;
        return b;
    }

    /**
     * fontSpacing and spaceWidth are measured only on the first call; a later text size leaves
     * them unchanged.
     */
    protected boolean prepareRender(float f, ChartArea area, SeriesLayout r) {
        if (fontSpacing == 0) {
            fontSpacing = (int) (textPaint.getFontSpacing() + 1);
            spaceWidth = textPaint.measureText("  ");
        }
        return drawContent(area, r);
    }

    /**
     * Sets the size and a monospace face; lineHeight and textBoundsHeight keep their first values
     * on later calls.
     */
    void applyTextSize(float f) {
        configureTextPaint(textPaint, f);
        getLabelPadding(); // this will init lineHeight and textBoundsHeight
    }

    /**
     * Shared with measureTextWidth so widths measured there match the drawn labels.
     */
    static void configureTextPaint(Paint textPaint, float f) {
        textPaint.setTextSize(f);
        textPaint.setTypeface(Typeface.MONOSPACE);
    }

    /**
     * A y2 of Integer.MAX_VALUE means there is no end point, and nothing is drawn; anti-aliasing
     * is off for a crisp vertical line.
     */
    @Override
    protected void drawRangeBar(float x, int y1, int y2) {
        if (y2 != Integer.MAX_VALUE) {
            textPaint.setAntiAlias(false);
            textPaint.setColor(colors.getVolumeColor());

            getCanvas().drawLine(x, y1, x, y2, textPaint);
        }
    }

    @Override
    protected void drawBarSegment(float x, float y1, float y2, float left, float right, float open, float close, int dataCount, ChartType type, Tick tick, SeriesLayout r) {
        // isZBar is fixed false here, so getBarColor gives bars whose open equals close the
        // secondary label colour.
        final boolean isZBar = false;
        // Holds the full slot width (right - left), not half of it.
        float halfWidth = (right - left);
        int color = getBarColor(tick, isZBar);
        textPaint.setAntiAlias(true);
        boolean isStacked = isStacked();

        if (type == ChartType.BAR && !isStacked) {
            textPaint.setColor(color);
            textPaint.setStyle(Paint.Style.FILL);
            // A bar whose four prices share one pixel row collapses to a single flat mark
            // openCloseHeight tall.
            if (open == y1 && y1 == y2 && y2 == close) {
                rect.set(left, -openCloseHalfHeight + open, right, openCloseHalfHeight + open);
                getCanvas().drawRect(rect, textPaint);
            } else {
                float barLeft = left;
                float barRight = right;
                // With more than three points a bar wider than ChartPainter.MIN_BAR_WIDTH is
                // narrowed: 2 * hw works out to (width + MIN_BAR_WIDTH) / 2, halfway between the
                // two. The body then fills the middle third of that width, from y1 to y2 padded by
                // half a mark height.
                if (dataCount > 3) {
                    float w2 = halfWidth - ChartPainter.MIN_BAR_WIDTH;
                    if (w2 > 0) {
                        float hw = halfWidth / 2f - w2 / 4f;
                        barLeft = x - hw;
                        barRight = x + hw;
                        halfWidth = barRight - barLeft;
                    }
                    halfWidth /= 3f;
                    rect.set(barLeft + halfWidth, -openCloseHalfHeight + y1, barRight - halfWidth, openCloseHalfHeight + y2);
                    getCanvas().drawRect(rect, textPaint);
                } else {
                    textPaint.setStyle(Paint.Style.STROKE);
                    getCanvas().drawLine(x, y1, x, y2, textPaint);
                }
                // The open mark extends left of the centre and the close mark right of it.
                rect.set(barLeft, -openCloseHalfHeight + open, x, openCloseHalfHeight + open);
                getCanvas().drawRect(rect, textPaint);
                rect.set(x, -openCloseHalfHeight + close, barRight, openCloseHalfHeight + close);
                getCanvas().drawRect(rect, textPaint);
            }
        } else {
            float barLeft = left;
            float barRight = right;
            // Stacked bars use 40% of the width on each side of x, 80% in all.
            if (type == ChartType.BAR && isStacked) {
                float hw = halfWidth * 0.4f;
                barRight = x + hw;
                barLeft = x - hw;
            }

            // The wick is drawn first so the body painted afterwards covers it between open and
            // close.
            textPaint.setColor(colors.getPrimaryText());
            textPaint.setStyle(Paint.Style.STROKE);
            getCanvas().drawLine(x, y1, x, y2, textPaint);

            textPaint.setColor(color);
            // The body spans from the lower to the higher of open and close, padded by half a mark
            // height at both ends so a flat candle stays visible; open 100 and close 120 give a
            // body from 100 minus the half height to 120 plus it.
            float o2 = open < close ? open : close;
            float c2 = open < close ? close : open;
            rect.set(barLeft, -openCloseHalfHeight + o2, barRight, openCloseHalfHeight + c2);
            textPaint.setStyle(Paint.Style.FILL);
            getCanvas().drawRect(rect, textPaint);
        }

        // With this static flag set, each bar also gets rotated text with its time and prices.
        if (ChartPresenter.chartEnabled) {
            drawVerticalLabel(x, y1, y2, left, right, tick, r);
        }
    }

    /**
     * Writes the tick's time, high, low, close and date at a fixed 11 px size, rotated to read
     * upward along the bar. It starts 2 px above y1 when the whole text fits below the layout top,
     * and otherwise ends 2 px above y2, filling the space below that point. An outline in the
     * highlight colour is then drawn around the bar, and the finally block puts the paint style
     * back.
     */
    private void drawVerticalLabel(float x, float y1, float y2, float left, float right, Tick tick, SeriesLayout r) {
        final Paint.Style style = textPaint.getStyle();
        try {
            getCanvas().save();
            try {
                textPaint.setColor(colors.getVolumeColor());
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                // The text size is saved and restored around the fixed-size label.
                final float textSize = textPaint.getTextSize();
                textPaint.setTextSize(11);
                long time = tick.getTime();
                Date d = new Date(time);
                final String str = String.valueOf(time + " H:" + tick.getHigh() + " L:" + tick.getLow() + " C:" + tick.getClose() + " " + d);
                final float textWidth = textPaint.measureText(str);
                if (y1 - textWidth - 2 > r.getTop()) {
                    getCanvas().translate(x, y1 - 2);
                    getCanvas().rotate(-90f, 0, 0);
                    getCanvas().drawText(str, 0, 0, textPaint);
                } else {
                    getCanvas().translate(x, y2 - 2);
                    getCanvas().rotate(-90f, 0, 0);
                    getCanvas().drawText(str, -textWidth, 0, textPaint);
                }
                textPaint.setTextSize(textSize);
            } finally {
                getCanvas().restore();
            }

            textPaint.setColor(Color2.HIGHLIGHT);
            textPaint.setStyle(Paint.Style.STROKE);
            getCanvas().drawRect(left, y2, right, y1, textPaint);
        } finally {
            textPaint.setStyle(style);
        }
    }

    /**
     * The small circle is drawn over the large one, so the order gives a ring in the cursor circle
     * colour around a dot in the cross line colour.
     */
    @Override
    protected void drawGuide(float x, int y) {
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(colors.getCursorCircle());
        getCanvas().drawCircle(x, y, cursorRadiusBig, textPaint);

        textPaint.setColor(colors.getCrossLine());
        getCanvas().drawCircle(x, y, cursorRadiusSmall, textPaint);
    }

    /**
     * Stacked charts always use the secondary label colour. Otherwise Long.MAX_VALUE in open or
     * close means a missing price and gives the volume bar colour, equal prices give the secondary
     * label colour unless isZBar, and open above close means down (open 105, close 100 gives
     * tickDown), else up.
     */
    protected int getBarColor(Tick tick, boolean isZBar) {
        int color;
        if (isStacked()) {
            color = getColors().getLabelSecondary();
        } else if (tick.getOpen() != Long.MAX_VALUE && tick.getClose() != Long.MAX_VALUE) {
            if (tick.getOpen() == tick.getClose() && !isZBar) {
                color = getColors().getLabelSecondary();
            } else if (tick.getOpen() > tick.getClose()) {
                color = getColors().getTickDown();
            } else {
                color = getColors().getTickUp();
            }
        } else {
            color = getColors().getVolumeBar();
        }
        return color;
    }

    /**
     * A zero-width bar is drawn as a single vertical line in the fill colour; otherwise the filled
     * rectangle's optional border takes the volume colour at the fill's alpha, so it fades along
     * with the fill.
     */
    @Override
    protected void drawBarRect(float x1, float x2, float y1, float y2, boolean drawBarBorder, Tick tick) {
        textPaint.setAntiAlias(true);
        if (x2 != x1) {
            textPaint.setStyle(Paint.Style.FILL);

            int fillColor = getBarColor(tick, true);
            textPaint.setColor(fillColor);

            rect.set(x1, y2, x2, y1);
            getCanvas().drawRect(rect, textPaint);
            if (drawBarBorder) {
                textPaint.setStyle(Paint.Style.STROKE);
                int color = colors.getVolumeColor();
                int alpha = Color.alpha(fillColor);
                color = Color2.withAlpha(alpha, color);
                textPaint.setColor(color);
                getCanvas().drawRect(rect, textPaint);
            }
        } else {
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setColor(getColors().getFillColor());
            getCanvas().drawLine(x1, y1, x1, y2, textPaint);
        }
    }

    /**
     * Draws the axis line only when the scheme shows the axis, without anti-aliasing.
     */
    @Override
    protected void drawRectOutline(int x1, int y1, int x2, int y2) {
        if (getColors().isShowAxis()) {
            textPaint.setAntiAlias(false);
            textPaint.setColor(colors.getTickLabelColor());
            getCanvas().drawLine(x1, y1, x2, y2, textPaint);
        }
    }

    /**
     * Vertical lines use the light border colour and others the rule colour; aligned lines are
     * dotted and long lines two pixels wide. These settings stay on linePaint, which keeps the
     * dash effect away from text drawn with textPaint.
     */
    @Override
    protected void drawBarFrame(int x1, int y1, int x2, int y2, boolean drawLongLine, boolean aligned) {
        linePaint.setColor(x1 == x2 ? colors.getBorderLightColor() : colors.getRuleColor());
        linePaint.setAntiAlias(true);
        linePaint.setPathEffect(aligned ? dashEffect : null);
        linePaint.setStrokeWidth(drawLongLine ? 2 : 1);
        getCanvas().drawLine(x1, y1, x2, y2, linePaint);
    }

    /**
     * Measured once at the current text size: textBoundsHeight is the height of the digit 9, used
     * as a baseline offset by drawValueText, and the returned padding is the font spacing
     * truncated to whole pixels.
     */
    @Override
    protected int getLabelPadding() {
        if (textBoundsHeight < 0) {
            Rect textBounds = new Rect();
            textPaint.getTextBounds("9", 0, 1, textBounds);
            textBoundsHeight = textBounds.height();
            lineHeight = (int) textPaint.getFontSpacing();
        }
        return lineHeight;
    }

    /**
     * The font's descent, cached on the first call.
     */
    @Override
    protected int getBarInset() {
        if (descent < 0) {
            descent = textPaint.getFontMetricsInt().descent;
        }
        return descent;
    }

    /**
     * Uses a fresh paint on each call, so the result does not depend on the renderer's state or
     * text size.
     */
    static int measureTextWidth(String text, int fontSize) {
        Paint paint = new Paint();
        configureTextPaint(paint, fontSize);
        return (int) paint.measureText(text);
    }

    @Override
    protected void drawValueText(int x1, int y1, int barWidth, String text, boolean showTicks) {
        textPaint.setColor(colors.getFrameColor());
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        int w = (int) textPaint.measureText(text);
        float ofs = 0;
        // Text narrower than the bar is right-aligned in it, with the shift capped at tickLength
        // when ticks show; barWidth 60, text 40 and tickLength 8 give an offset of 20, or 8 with
        // ticks. Wider text starts at x1.
        if (barWidth > w) {
            ofs = barWidth - w;
            if (showTicks) {
                ofs = Math.min(ofs, tickLength);
            }
        }
        // The baseline sits one digit height plus the tick length below y1.
        getCanvas().drawText(text, ofs + x1, textBoundsHeight + y1 + tickLength, textPaint);
        textPaint.setAntiAlias(false);
    }

    @Override
    protected void drawTickLabel(int x, float y, String text, int w, boolean drawTicks, boolean broad, LabelBuilder.LabelType type) {
        textPaint.setAntiAlias(true);
        int color = colors.getFrameColor();
        // Broad labels are drawn at half alpha (127 of 255).
        if (broad) {
            color = Color2.withAlpha(127, color);
        }
        textPaint.setColor(color);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        boolean bold = type == LabelBuilder.LabelType.BROAD;
        // The typeface is derived from the current one, so each label turns bold on or off
        // explicitly.
        textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL));
        // The w-wide text box is centred on x, and the baseline sits one line height minus the
        // descent below y.
        final int x1 = x - w / 2;
        final float y1 = y + getLabelPadding() - getBarInset();
        TextDrawer.drawAlignedText(getCanvas(), textPaint, text, 54, x1, y1, w);
        if (drawTicks) {
            // A 3 px tick mark below the label position.
            getCanvas().drawLine(x, y + 3, x, y, textPaint);
        }
    }

    /**
     * Draws a downward-pointing triangle with its tip at (x, y), base width spaceWidth and height
     * 80% of fontSpacing, filled and outlined in fixed colours. It then writes text on baseline
     * y2, centred on x when type is 0, ending at x when it is -1 and starting at x otherwise, and
     * joins y2 to the triangle's base with a line in the grid colour.
     */
    @Override
    protected void drawTextAt(int x, int y2, int y, int type, String text) {
        textPaint.setAntiAlias(true);
        final Path path = new Path();
        final float bottomWidth = spaceWidth;
        final float height = fontSpacing * .80f;
        path.moveTo(x, y);
        path.lineTo(x + bottomWidth / 2f, y - height);
        path.lineTo(x - bottomWidth / 2f, y - height);
        path.lineTo(x, y);
        textPaint.setColor(Color2.rgb(219, 1, 15));
        textPaint.setStyle(Paint.Style.FILL);
        getCanvas().drawPath(path, textPaint);

        textPaint.setColor(Color2.rgb(182, 53, 40));
        textPaint.setStyle(Paint.Style.STROKE);
        getCanvas().drawPath(path, textPaint);

        final float width = measureText(text);
        textPaint.setColor(colors.getTickColor());
        textPaint.setStyle(Paint.Style.FILL);
        float x1 = 0;
        if (type == 0) {
            x1 = x - width / 2f;
        } else if (type == -1) {
            x1 = x - width;
        } else {
            x1 = x;
        }
        getCanvas().drawText(text, x1, y2, textPaint);
        textPaint.setColor(colors.getGridLineColor());
        getCanvas().drawLine(x, y2, x, y - height, textPaint);

        textPaint.setAntiAlias(false);
    }

    /**
     * Nothing is clipped here: when the grid is hidden the rectangle is filled with the selection
     * colour, and otherwise nothing is drawn.
     */
    @Override
    protected void clipArea(int x1, int y1, int x2, int y2) {
        if (!getColors().isShowGrid()) {
            textPaint.setColor(getColors().getSelectionColor());
            textPaint.setStyle(Paint.Style.FILL);
            getCanvas().drawRect(x1, y2, x2, y1, textPaint);
        }
    }

    /**
     * Each cross line is drawn only when its coordinate lies inside the box, so a cursor outside
     * the box on one axis still shows the other line. Only the paint flags are restored; style,
     * width and colour stay changed.
     */
    @Override
    protected void drawGradientBar(int x, int y, int x1, int x2, int y1, int y2) {
        int flags = textPaint.getFlags();
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(1);
        textPaint.setColor(colors.getCrossLine());
        if (y >= y1 && y <= y2) {
            getCanvas().drawLine(x1, y, x2, y, textPaint);
        }
        if (x >= x1 && x <= x2) {
            getCanvas().drawLine(x, y1, x, y2, textPaint);
        }

        textPaint.setFlags(flags);
    }

    @Override
    protected int drawTooltip(int position, int x, Tick tickEx, long time, long view, ChartType type,
                              PriceRule rule, int textSize, ChartArea area, SeriesLayout layout) {

        // Area properties drive the tooltip: the scale sets opacity, the dirty flag enlarges the
        // text and hides the time row, and the colour index picks the side.
        float alpha = area.getScale();
        boolean bold = area.isDirty();
        int side = area.getColorIndex();
        int layoutX = layout.getX();
        int layoutWidth = layout.getWidth();
        int lineSize = area.getLineWidth();
        float oldTextSize = textPaint.getTextSize();
        // Text is 1.3 times the requested size when bold and 1.1 times otherwise.
        float newTextSize = textSize * (bold ? 1.3f : 1.1f);

        // maxTextSize keeps the smallest size used so far.
        if (maxTextSize == 0) {
            maxTextSize = newTextSize;
        } else {
            maxTextSize = Math.min(maxTextSize, newTextSize);
        }
        textPaint.setTextSize(newTextSize);
        // h, the ascent height, sets every spacing: rows are 1.9h apart below a 0.2h top margin,
        // and the width is h + name + h + value + h.
        float h = Math.abs(textPaint.getFontMetricsInt().ascent);
        String min = DateFormatters.TOOLTIP_DATE.format(new Date(time));
        List<ChartData.Annotation> strings = buildTooltipEntries(position, min, tickEx, view, type, rule, bold, area.getListener());

        int count = strings.size();
        float ofs = .20f * h;
        float ofsY = h + (.9f * h);
        float ofs2 = ofs + (count * ofsY);

        float nameW = maxKeyWidth(strings);
        float valW = maxValueWidth(strings);

        float gap = h;
        float w = valW + (h + nameW + gap) + h;
        // The tooltip must fit within 80% of the layout width and, vertically, within the area's
        // line width; for example, a w of 400 in a 300 px layout gives a scale of 0.6.
        float scale = Math.min(layoutWidth * .8f / w, lineSize / ofs2);

        if (scale < 1) {
            float proposedscale = newTextSize * scale;
            // The new size is the scaled size, no smaller than minTextSize and no larger than the
            // stored maximum; size 30 at scale 0.5 gives 15, and all measurements are repeated at
            // that size.
            maxTextSize = Math.min(maxTextSize, Math.max(proposedscale, minTextSize));

            textPaint.setTextSize(maxTextSize);
            h = Math.abs(textPaint.getFontMetricsInt().ascent);
            ofs = .20f * h;
            ofsY = h + (.9f * h);
            ofs2 = ofs + (count * ofsY);

            nameW = maxKeyWidth(strings);
            valW = maxValueWidth(strings);
            gap = h;
            w = valW + (h + nameW + gap) + h;
        }
        maxTooltipWidth = Math.max(w, maxTooltipWidth);

        // right is the left edge that puts the widest tooltip flush with the layout's right side;
        // x then becomes relative to the layout.
        float right = layoutX + layoutWidth - maxTooltipWidth;
        x -= layoutX;
        // a negative index places the tooltip on the side away from the touch point
        float left;
        if (side == -1) {
            left = x > layoutWidth >> 1 ? layoutX : right;
        } else {
            left = side;
        }

        if (count > 0) {
            int oldFlags = textPaint.getFlags();
            textPaint.setAntiAlias(true);
            tooltipRect.set(left, 1, maxTooltipWidth + left, ofs2);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(getColors().getDataBubble());
            // Background opacity is 85% of the scale, since 216.75 is 0.85 of 255.
            textPaint.setAlpha((int) (216.75 * alpha));
            getCanvas().drawRect(tooltipRect, textPaint);

            int fontColor = getColors().getSecondaryText();

            int fillColor = fontColor;
            int a = (int) (alpha * 255);

            float nameX = left + h;
            float valueX = left + h + nameW + h;
            textPaint.setStyle(Paint.Style.FILL);

            for (int i = 0; i < count; i++) {
                ChartData.Annotation s = strings.get(i);
                int color = s.getColor();
                int __color = fillColor;
                // Color.WHITE equals -1 as an int, so the white entries from buildTooltipEntries
                // take the secondary text colour; only other colours are kept.
                if (color != -1) {
                    __color = color;
                }
                textPaint.setColor(__color);
                textPaint.setAlpha(a);
                // ofs advances by the row pitch, so row i's baseline is 0.2h + h + i * 1.9h.
                float ofsY2 = ofs + h;
                getCanvas().drawText(s.getName(), nameX, ofsY2, textPaint);
                getCanvas().drawText(s.getText(), valueX, ofsY2, textPaint);
                ofs = ofs + ofsY;
            }
            textPaint.setAlpha(255);
            textPaint.setFlags(oldFlags);
        }

        textPaint.setTextSize(oldTextSize);

        // Returns the left edge for the next tooltip: when the relative touch x comes within an
        // eighth of the tooltip width of the box on its current side, and is clear of the other
        // side by the same margin, the other side is returned; otherwise the current side is.
        float tall = maxTooltipWidth / 8f;
        float r;
        if (left == layoutX) {
            if ((x < (maxTooltipWidth + tall)) && (x < (right - tall))) {
                r = right;
            } else {
                r = layoutX;
            }
        } else {
            if ((x > (right - tall)) && (x > (tall + maxTooltipWidth))) {
                r = layoutX;
            } else {
                r = right;
            }
        }
        return (int) r;
    }

    /**
     * Does nothing while the crosshair is disabled.
     */
    @Override
    protected void drawCrosshair(int x, int y, boolean drawTouch) {
        if (crosshair != null) {
            crosshair.draw(getCanvas(), colors, x, y, drawTouch);
        }
    }

    /**
     * Null while the crosshair is disabled.
     */
    public String getTouchText(MotionEvent event, PointF touch) {
        return crosshair != null ? crosshair.hitTest(event, touch) : null;
    }

    /**
     * Measures at textPaint's current size, so drawTooltip calls it after setting the tooltip
     * size.
     */
    private float maxKeyWidth(List<ChartData.Annotation> strings) {
        float w = 0;
        int size = strings.size();
        for (int i = 0; i < size; i++) {
            ChartData.Annotation s = strings.get(i);
            w = Math.max(w, measureText(s.getName()));
        }
        return w;
    }

    private float maxValueWidth(List<ChartData.Annotation> strings) {
        float w = 0;
        int size = strings.size();
        for (int i = 0; i < size; i++) {
            ChartData.Annotation s = strings.get(i);
            w = Math.max(w, measureText(s.getText()));
        }
        return w;
    }

    /**
     * Builds name and value rows and, as a side effect, records tooltipText. The time row, and for
     * line charts the close row, appear unless bold, and price select mode shows them regardless.
     * Other chart types always get four price rows, labelled for bid and ask when stacked. Study
     * overlays are appended when the preference enables them.
     */
    private List<ChartData.Annotation> buildTooltipEntries(int position, String time, Tick tick,
                                                           long view, ChartType type, PriceRule rule, boolean bold,
                                                           ChartView.ChartInteractionMode mode) {

        final boolean stacked = isStacked();
        long closeValue = tick.getClose();
        List<ChartData.Annotation> names = new ArrayList<ChartData.Annotation>();
        final boolean priceSelectMode = mode == ChartView.ChartInteractionMode.priceSelect;
        if (!bold || priceSelectMode) {
            names.add(new ChartData.Annotation(time, "", Color.WHITE));
        }

        String closeStr = ValueFormats.formatValue(closeValue, view, rule);
        if (type == ChartType.LINE) {
            if (!bold || priceSelectMode) {
                names.add(new ChartData.Annotation(closeStr, "", Color.WHITE));
            }
        } else {
            String highStr = ValueFormats.formatValue(tick.getHigh(), view, rule);
            String lowStr = ValueFormats.formatValue(tick.getLow(), view, rule);
            String openStr = ValueFormats.formatValue(tick.getOpen(), view, rule);
            closeStr = ValueFormats.formatValue(closeValue, view, rule);
            names.add(new ChartData.Annotation(ResourceLookup.getString(stacked
                    ? AppResources.StringRes.MAX_ASK : AppResources.StringRes.HIGH), highStr, Color.WHITE));

            names.add(new ChartData.Annotation(ResourceLookup.getString(stacked
                    ? AppResources.StringRes.MIN_BID : AppResources.StringRes.LOW), lowStr, Color.WHITE));
            names.add(new ChartData.Annotation(ResourceLookup.getString(stacked
                    ? AppResources.StringRes.TIME_AVG_BID : AppResources.StringRes.OPEN), openStr, Color.WHITE));
            names.add(new ChartData.Annotation(ResourceLookup.getString(stacked
                    ? AppResources.StringRes.TIME_AVG_ASK : AppResources.StringRes.CLOSE), closeStr, Color.WHITE));
            // Non-line charts leave tooltipText with a null value, because their prices appear as
            // rows instead.
            closeStr = null;
        }

        if (AppPreferences.INSTANCE.isChartStudies()) {
            addExtraEntries(position, rule, names);
        }
        tooltipText = new CursorText(time, closeStr);

        return names;
    }

    /**
     * A null overlay list adds nothing.
     */
    private void addExtraEntries(int position, PriceRule rule, List<ChartData.Annotation> names) {
        List<ChartData.Annotation> extra = getDataSet().getOverlays(position, rule);
        if (extra != null) {
            names.addAll(extra);
        }
    }

    /**
     * Title and value of the tooltip's cursor text; the value is null for non-line charts.
     */
    static class CursorText {
        private final String title;
        private final String value;

        String getTitle() {
            return title;
        }

        String getValue() {
            return value;
        }

        CursorText(String __title, String __value) {
            title = __title;
            value = __value;
        }
    }

    /**
     * Setting 0 makes getBarGapScale read the resource dimension again.
     */
    void setLineSize(int lineSize) {
        this.lineSize = lineSize;
    }
}
