/*
 * Draws an interactive bar chart of probability values per strike range on an Android view, and
 * turns touch gestures into PdfMod change requests for a UserChangeListener. Touch events pass
 * through a ScaleGestureDetector for pinch zoom, and then to ChartTouchHandler. ChartTouchHandler
 * runs a down/move/up sequence (onClick, onDrag, onRelease) that decides between tapping to select
 * a bar, dragging a bar top, dragging the whole chart body, and panning a zoomed chart. The outer
 * view owns all drag, selection and zoom fields, and StrikeAxis, BarChart and the renderer read
 * them while drawing, so each frame shows the gesture in progress. Once a change is sent,
 * updatePending blocks touches and draws a loading label until finishUpdate or refreshChart clears
 * it.
 */
package atws.activity.pdf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.LogUtils;
import atws.activity.pdf.PdfChartData.PdfBar;
import atws.activity.pdf.PdfChartRenderer.Axis;
import atws.activity.pdf.PdfChartRenderer.DataSeries;
import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.ZoomGestureListener;
import app.pdf.PdfMod;
import app.pdf.PdfRiskMessage;
import app.pdf.PdfStrategyValues;
import pricing.MarketDataAvailability;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PdfChartView extends View {

    /**
     * Opaque colours built with rgb(). Purple and magenta fill bar bodies (magenta when
     * highlighted), red shades mark a custom value above the market value, and blue shades mark
     * one below it.
     */
    public static final int COLOR_PURPLE = rgb(124, 39, 109);
    public static final int COLOR_MAGENTA = rgb(168, 83, 153);
    public static final int COLOR_DARK_RED = rgb(166, 0, 0);
    public static final int COLOR_RED = rgb(207, 44, 44);
    public static final int COLOR_BRIGHT_RED = rgb(248, 0, 0);
    public static final int COLOR_BLUE = rgb(0, 0, 209);
    public static final int COLOR_INDIGO = rgb(67, 67, 222);
    public static final int COLOR_BRIGHT_BLUE = rgb(42, 72, 255);
    public static final int COLOR_WHITE = rgb(255, 255, 255);
    public static final int COLOR_BLACK = rgb(0, 0, 0);
    /**
     * Dash pattern of 5 pixels on and 10 off, used only for the dashed curve that previews a
     * chart-body drag.
     */
    private static final DashPathEffect DASH_EFFECT = new DashPathEffect(new float[]{5, 10}, 0);

    /**
     * Renderer and touch handler for the current data; null before setData and after setLoading.
     * onDraw then shows only the loading label, and only while a contract request is outstanding.
     */
    private ChartTouchHandler chart;

    protected final Paint backgroundPaint = new Paint();
    private final Paint textPaint = new Paint();
    private int fontSize;

    /**
     * Set when a PdfMod has been handed to the listener. While it is true, onTouchEvent ignores
     * input and drawValues overlays the loading label; only finishUpdate clears it.
     */
    private boolean updatePending;

    private PdfChartData chartData;
    private BarChart barChart;

    /**
     * Bar index under the last ACTION_DOWN, or -1; pendingStrikeIndex starts with the same value
     * and drives highlighting outside single-bar edit mode.
     */
    private int clickStrikeIndex = -1;
    private int pendingStrikeIndex = -1;
    /**
     * Bar in single-bar edit mode, or -1. resetInteraction leaves it untouched, so a selection
     * survives between gestures; taps in onRelease and finishUpdate change it.
     */
    private int selectedStrikeIndex = -1;

    /**
     * Gesture modes chosen in onDrag. Bar-top dragging is tested first, and body dragging can
     * start only when it is off.
     */
    private boolean chartBodyDragging;
    private boolean barTopDragging;

    private PdfChartData.PdfBar clickedBar;
    /**
     * Finger offset from the ACTION_DOWN point, kept in boxed Floats that unbox in arithmetic;
     * dragY has already passed through clampDragY. Drawing code adds these offsets to move the
     * dragged bar top and the preview curve.
     */
    private Float dragX = 0f;
    private Float dragY = 0f;
    private float dragStartX;
    private float dragStartY;

    /**
     * Tolerance for hitting a bar top.
     */
    private final float barTopTolerance = dpToPx(7.5f);
    /**
     * Tolerance for finger drag minimal distance (in pixels)
     */
    private final float dragTolerance= dpToPx(2f);
    /**
     * One dp in pixels, used as the cursor dot radius and as the scale of the arrow marker. Field
     * initializers run in textual order, so it must stay above markerPath, whose initializer reads
     * it.
     */
    private final float markerScale= dpToPx(1f);
    private final Path markerPath = createMarkerPath();
    private String title;

    /**
     * onChartChanged calls refreshBitmap on this without a null check, so it must be set before
     * any touch or scale event reaches the view.
     */
    private PdfChartOverlay updateListener;
    /**
     * Toggled by the D-pad down key. While set, touches go to it instead of the zoom detector and
     * chart, onDrag ignores moves, and drawValues paints its overlay.
     */
    private PdfZoomGestureHandler debugOverlay;
    /**
     * Tri-state result of onClick: TRUE for a tap below the custom bar top's tolerance band (on
     * the body), FALSE for a tap inside the band, and null when above the band or no bar value
     * exists.
     */
    private Boolean clickedBarTop;

    private ScaleGestureDetector scaleDetector;
    private boolean zoomPanning;

    private UserChangeListener changeListener;

    /**
     * Applied horizontal offset of the zoomed chart.
     */
    private float scaleOffset = 0;
    /**
     * Shared pinch listener; its callbacks write zoomScale, zoomScaleStart, scaleStartX and
     * zoomOffset, which getCurrentScaleOffset combines into the horizontal shift.
     */
    final ScaleListener scaleListener = new ScaleListener();
    /**
     * Current horizontal zoom factor, 1 when unzoomed; zoomScaleStart is the factor when the
     * current pinch began, and scaleStartX is its focus x.
     */
    private float zoomScale = 1;
    private float zoomScaleStart = 1;
    private float scaleStartX = 0;
    /**
     * Pinch focus x during a scale gesture, or the horizontal finger offset during zoom panning;
     * it is 0 between gestures.
     */
    private float zoomOffset = 0;

    /**
     * True when the tap landed at or below the higher of the custom and market tops (within half
     * the tolerance); onRelease uses it to decide whether a tap selects the bar.
     */
    private boolean barClicked;
    private Drawable zoomIcon;

    public PdfChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    /**
     * Returns the renderer's rectangle, so chart must be non-null (see hasChart); the same holds
     * for getChartLeft and getChartTop.
     */
    public Rect getChartRect() {
        return chart.bounds;
    }

    public int getChartLeft() {
        return chart.bounds.left;
    }

    public int getChartTop() {
        return chart.bounds.top;
    }

    public PdfChartView(Context context) {
        super(context);
        init(context);
    }

    public PdfChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setChangeListener(UserChangeListener listener) {
        this.changeListener = listener;
    }
    
    public void setTitle (String title){
        this.title = title;
    }
    
    public void setUpdateListener(PdfChartOverlay updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * Converts density-independent pixels using the display metrics, e.g. 7.5dp at density 2.0
     * gives 15px.
     */
    public float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * In the layout editor, sample data is loaded so the preview shows bars. The view is made
     * focusable so onKeyDown receives D-pad keys, and every touch is routed through a
     * ScaleGestureDetector bound to scaleListener.
     */
    public void init(Context context) {
        if (isInEditMode()) {
            loadSampleData();
        }
        Resources res = getResources();

        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(res.getColor(R.color.BLACK));

        fontSize = res.getDimensionPixelSize(R.dimen.pdf_font_size);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(res.getColor(R.color.GRAY));
        textPaint.setTextSize(fontSize);
        textPaint.setAntiAlias(true);

        // Scale
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        setFocusable(true);
        zoomIcon = res.getDrawable(R.drawable.prob_lab_zoom_out);
    }
    
    
    /**
     * D-pad down toggles the debug zoom overlay, created with the current zoomScale. The key is
     * still passed to super, so default handling continues.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (debugOverlay == null) {
                debugOverlay = new PdfZoomGestureHandler(this, zoomScale);
            } else {
                debugOverlay = null;
            }
            postInvalidate();
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean hasChart() {
        return chart != null;
    }

    /**
     * Packs channels into an opaque ARGB int, e.g. rgb(124, 39, 109) gives 0xff7c276d.
     */
    static int rgb(int r, int g, int b) {
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Clears the whole view with the background colour first, so a missing chart leaves an empty
     * black area, or the loading label while a contract is requested.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!isInEditMode()) {
            LogUtils.logRecord("PdfChartView.onDraw() APdfManager.chartLoading=" + PdfRequestManager.getInstance().isContractRequested() + ", pdfChart="
                    + chart + "; chartData=" + PdfRequestManager.getInstance().getContract());
        }

        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, h, backgroundPaint);
        if (chart != null) {
            chart.draw(canvas, w, h);
        } else if (PdfRequestManager.getInstance().isContractRequested()) {
            drawLoading(canvas, null, w, h);
        }
    }

    /**
     * With null bounds the label is centred in w by h, e.g. w=400 and a text width of 100 put x at
     * 150. With bounds it sits at the top-left corner, inset by half a text height.
     */
    public void drawLoading(Canvas canvas, Rect bounds, int w, int h) {
        float textSize = textPaint.getTextSize();
        String loading = ResourceLookup.getString(R.string.LOADING_);
        float textWidth = textPaint.measureText(loading);
        float x = bounds == null ? ((w - textWidth) / 2) : (bounds.left + (textSize / 2));
        float y = bounds == null ? ((h - textSize) / 2) : (bounds.top + textSize);
        canvas.drawText(loading, x, y, textPaint);
    }

    /**
     * Returns no tooltip during a body drag or a pinch, since neither gesture points at a single
     * bar.
     */
    public PdfPageInfo getTooltipInfo() {
        if (chart != null) {
            if (chartBodyDragging || scaleDetector.isInProgress()) {
                return null;
            }
            return chart.getBarTooltip();
        } else {
            return null;
        }
    }

    /**
     * Reads the latest contract from PdfRequestManager and passes its values to setData.
     * finishUpdate runs first so the pending state and drag offsets are cleared before the new
     * chart replaces the old one.
     */
    public void refreshChart() {
        PdfStrategyValues pdf = PdfRequestManager.getInstance().getContract();
        String strategyName = pdf.getStrategy();
        int underlyingPrice = pdf.getSize();
        double maxPdf = pdf.getExpectedProfit();
        double strikeStep = pdf.getProbProfit();
        finishUpdate();
        setData(strategyName, underlyingPrice, maxPdf, strikeStep);
    }

    /**
     * Does nothing unless a change is pending. It then clears drag state and the single-bar
     * selection and schedules a redraw.
     */
    public void finishUpdate() {
        if (updatePending) {
            updatePending = false;
            resetInteraction();
            selectedStrikeIndex = -1;
            postInvalidate();
        }
    }

    public static interface UserChangeListener {
        public void onUserChange(PdfMod changes);
    }

    /**
     * Fixed preview data for the layout editor, read by PdfChartData in the same format as live
     * strategy strings.
     */
    public void loadSampleData() {
        setData("44.6|1487||11971 49.6|1997||19405 |2735||29390 |3771||43063 64.6|5119||61917 69.6|5941||87514 70|6480||89712 72.6|7138||106755 73.6|7524||113892 |7793||121416 75|7993||124299 75.6|8328||129334 76.6|8748||137662 |9181||146410 |9628||155591 |9939||165219 80|10170||168896 80.6|10560||175303 81.6|11051||185863 |11561||196915 |12088||208476 |12460||220563 85|12744||225174 85.6|13212||233203 86.6|13802||246415 |14413||260217 |15033||274630 |15474||289663 90|15859||295389 90.6|17294||305380 94.6|18741||374556 95|20083||381490 99.6|21414||474472 100|22028||482395 104.6|22566||584386 105|22049||592735 109.6|21407||694821 110|19758||702742 114.6|15654||794221 119.6|10916||872490 |7780||927071 126.6|6291||942630 |5022||955212 |3963||965256 |3100||973182 |2407||979382 |1858||984195 ",
                6, 5d, 0.0001);
    }

    /**
     * Builds a new data model, axes, series and touch handler. The y range is 15% above the
     * highest value so the tallest bar has headroom, e.g. a max of 0.20 gives an axis top of 0.23.
     * Only clickedBar is cleared here; index fields keep their values.
     */
    public void setData(String strategy, int barsCount, double maxPdf, double strikeStep) {
        this.chartData = new PdfChartData(strategy, barsCount, maxPdf, strikeStep);
        double maxYValue = chartData.getMaxPdf() * 1.15;
        StrikeAxis strikeAxis = new StrikeAxis(chartData.getMinStrike(), chartData.getMaxStrike() + chartData.getUnderlyingPrice(), 5, "0");
        ProbabilityAxis yAxis = new ProbabilityAxis(maxYValue, maxYValue, 0.02, "0%");
        barChart = new BarChart(strikeAxis, yAxis, chartData.getBars());
        chart = new ChartTouchHandler(barChart);
        clickedBar = null;
        postInvalidate();
    }

    /**
     * Drops the chart and data so onDraw falls back to the loading label and getTooltipInfo
     * returns null.
     */
    public void setLoading() {
        LogUtils.logRecord("PdfChartView.loading()");
        chart = null;
        chartData = null;
        resetInteraction();
        postInvalidate();
    }
    
    /**
     * Returning false while an update is pending means the gesture is not consumed. Otherwise
     * every event goes to the scale detector first, and chart interaction is cancelled while a
     * pinch runs so two fingers never become a drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (updatePending) {
            return false;
        }

        if (chart != null) {
            if (debugOverlay != null) {
                debugOverlay.onTouchEvent(event);
            } else {
                if (scaleDetector != null) {
                    scaleDetector.onTouchEvent(event);
                    if (scaleDetector.isInProgress()) {
                        chart.cancelInteraction();
                    } else {
                        chart.onTouch(event);
                    }
                } else {
                    chart.onTouch(event);
                }

            }
            // Runs after every event so visible bars and the y axis are recomputed for the current
            // zoom and drag, and the overlay bitmap follows.
            onChartChanged();
        }
        return true;
    }

    /**
     * Clearing the visible-bar cache makes the next adjustBounds re-filter bars and rebuild the y
     * axis from the bars now on screen.
     */
    public void onChartChanged() {

        barChart.resetCache();
        invalidate();
        updateListener.refreshBitmap();
    }

    /**
     * Constraint x and y values to min/max values.
     */
    private static float clamp(float pixelValue, int min, int max) {
        if (pixelValue < min) {
            pixelValue = min;
        }
        if (pixelValue > max) {
            pixelValue = max;
        }
        return pixelValue;
    }

    /**
     * Horizontal axis that maps strikes to pixels with the view's zoom and pan applied; it is an
     * inner class so it can read zoomScale and getCurrentScaleOffset.
     */
    class StrikeAxis extends PdfChartRenderer.Axis<PdfChartData.PdfBar> {

        public StrikeAxis(double min, double max, double step, String pattern) {
            super(min, max, step, pattern);
        }

        /**
         * @param value   axis value
         * @param maxSize to what size the axis should be scaled
         * @return pixel position on axis
         */
        @Override
        public int pixelFor(Double value, int maxSize) {
            // pixel = offset + width * zoomScale * (value - min) / (max - min). E.g. min 40, max
            // 140, width 500, zoom 2, offset -200 and value 90 give -200 + 10 * 50 = 300. A null
            // value maps to the offset alone.
            double offset = getCurrentScaleOffset();
            return value == null ? (int) offset : //
                    (int) (offset + maxSize * zoomScale / (max - min) * (value - min));
        }

        /**
         * Converts pixel value to axis value.
         */
        @Override
        public double valueAt(int pixelIndex, int size) {
            // Exact inverse of pixelFor before truncation: with the example above, pixel 300 gives
            // (300 + 200) / 1000 = 0.5 of the range, so 90.
            float scaledSize = size * zoomScale;
            double offset = getCurrentScaleOffset();
            double relativePosition = (pixelIndex - offset)/scaledSize;
            return  relativePosition * (max - min) + min;
        }

        /**
         * Draws a 4px tick and label at each bar's left edge, skipping the first bar. A label is
         * skipped when its tick is off screen, when it would overlap the previous label plus a
         * half-font gap, or when it would run past the right edge.
         */
        @Override
        public void drawLabels(Paint paint, Canvas canvas, PdfChartData.PdfBar[] bars, Rect bounds, int shift) {

            paint.setColor(COLOR_WHITE);
            int startX = bounds.left;
            int endX = bounds.right;
            int startY = bounds.bottom;
            int width = bounds.width();
            int labY = (int) (startY + paint.getTextSize() * 1.1);

            int lastRight = startX;
            for (int i = 0, length = bars.length; i < length; i++) {
                PdfBar bar = bars[i];
                Double strike = bar.getStrike();

                if (i > 0) {
                    int x = startX + pixelFor(strike, width);

                    if (x < startX || x > endX) {
                        continue;
                    }
                    canvas.drawLine(x, startY, x, startY + 4, paint);

                    String label = bar.getStrikeText();
                    int textWidth = (int) paint.measureText(label);

                    int left = x - textWidth / 2;
                    int right = x + textWidth / 2;
                    if (left < lastRight || right > endX) {
                        continue;
                    }
                    canvas.drawText(label, left, labY, paint);
                    lastRight = right + PdfChartView.this.fontSize / 2;
                }
            }
        }

        @Override
        public int measureLabel(Rect bounds, Paint paint) {
            return (int) (paint.getTextSize() * 1.3);
        }
    }
    
    /**
     * Renderer for the bar series that also holds the touch logic: ACTION_DOWN goes to onClick,
     * MOVE to onDrag, UP to onRelease, and CANCEL resets the gesture.
     */
    private class ChartTouchHandler extends PdfChartRenderer {

        protected int mktWatermarkSize;
        protected int delayedWatermarkSize;
        protected int delayedColor;
        private final DataSeries<PdfBar> chartDataView;

        public ChartTouchHandler(DataSeries<PdfBar> chartDataView) {
            super(isInEditMode(), getResources(), chartDataView);
            this.chartDataView = chartDataView;
        }

        /**
         * In edit mode, fixed watermark sizes of 17 and 15 are used instead of dimension
         * resources; the delayed colour is always resolved.
         */
        @Override
        protected void initFromResources(boolean editMode, Resources res) {
            super.initFromResources(editMode,res);
            mktWatermarkSize = editMode ? 17 : resolveDimension(res, R.dimen.pdf_mkt_watermark_font_size);
            delayedWatermarkSize = editMode ? 15 : resolveDimension(res, R.dimen.pdf_delayed_watermark_font_size);
            delayedColor = resolveColor(res, R.color.pdf_delayed_gray);            
        }

        @Override
        public void onDraw(Canvas canvas, int width, int height) {
            super.onDraw(canvas, width, height);

            int left = bounds.left;
            // Despite its name this is the view height minus the strike-label band; it centres the
            // rotated y title along the vertical extent.
            int chartWidth = height - (int) (fontSize * 1.3);
            float indent = fontSize * 0.3f;
            paint.setColor(color);

            String headerText = isInEditMode() ? "TSLA price on Jul 18'14" : title;
            float headerWidth = paint.measureText(headerText);
            // Title is centred in the width to the right of the chart's left edge, with its
            // baseline just above the chart bottom.
            canvas.drawText(headerText, left + (width - left - headerWidth) / 2, bounds.bottom - indent, paint);
            paint.setColor(grayColor);
            String yTitle = isInEditMode() ? "Probability" : getResources().getString(R.string.PROBABILITY);
            float yTitleWidth = paint.measureText(yTitle);
            canvas.save();
            // Rotating by -90 degrees makes text run bottom to top; after translating by half the
            // height, drawing at -yTitleWidth/2 centres the title vertically.
            canvas.rotate(-90);
            canvas.translate(-chartWidth / 2, 0);
            canvas.drawText(yTitle, -yTitleWidth / 2, bounds.left + fontSize, paint);
            canvas.restore();

            drawHeader(canvas, indent);
        }

        /**
         * The tooltip bar is the selected bar in edit mode, the clicked bar during a bar-top hit,
         * or otherwise the pending bar, falling back to the clicked one. The value is custom if
         * present, else market, moved to the finger position while a bar top is dragged.
         */
        public PdfPageInfo getBarTooltip() {
            if (bounds != null) {
                int index = -1;
                if (selectedStrikeIndex != -1) {
                    index = selectedStrikeIndex;
                } else if (clickedBarTop == Boolean.FALSE) {
                    //Tooltip for bar drag
                    index = clickStrikeIndex;
                } else {
                    //Tooltip for chart drag;
                    index =  pendingStrikeIndex == -1 ? clickStrikeIndex : pendingStrikeIndex;
                }
                if (index >= 0) {
                    PdfBar[] bars = chartDataView.getValues();
                    PdfBar bar = bars[index];
                    Rect rect = new Rect();
                    barChart.computeBarRect(rect, bounds, bar);
                    Double tooltipValue = bar.getCustomPdf() != null ? bar.getCustomPdf() : bar.getMarketPdf();
                    if (barTopDragging) {
                        tooltipValue = getValueAtY(tooltipValue);
                    }
                    if (tooltipValue != null) {
                        int tooltipHeight = bounds.height();
                        // Moves the rectangle's top to the value's pixel height so the tooltip
                        // anchors at the bar top.
                        rect.top = tooltipHeight - chart.chartDataView.yAxis.pixelFor(tooltipValue, tooltipHeight);
                        String strike1 = bar.getStrikeText();
                        // Labels the range from this bar's strike to the next bar's strike, or
                        // only this strike for the last bar.
                        String trikeText = index + 1 < bars.length ? strike1 + "-" + bars[index + 1].getStrikeText() : strike1;
                        String yValue = chart.chartDataView.yAxis.formatDetailed(tooltipValue);
                        return new PdfPageInfo(trikeText, yValue, rect);
                    }
                }
            }
            return null;
        }

        public void onTouch(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onClick(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    onDrag(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    onRelease(x, y);
                    break;
               case MotionEvent.ACTION_CANCEL:
                    resetInteraction();
                    break;
               default:
            }

            // Redraws after every action so the dragged top, highlights and curve follow the
            // finger.
            invalidate();
        }

        /**
         * Remembers initial click coordinates, detects which bar top was clicked.
         *
         * @param x - in pixels
         * @param y - in pixels
         */
        public void onClick(float x, float y) {
            LogUtils.logRecord("onClick() x=" + x + ", y=" + y);
            if (bounds == null) {
                return;
            }
            int bottom = bounds.bottom;
            // tap on empty space. Do nothing
            if (y > bottom + barTopTolerance / 2) {
                return;
            }
            
            // The zoom-out icon is drawn only when zoomed, so it is only hit-tested then; tapping
            // it resets zoom and starts no bar gesture.
            if (zoomScale != 1) {
                Rect zoomOutBounds = getMarkerBounds(paint, bounds);
                if (zoomOutBounds.contains((int) x, (int) y)) {
                    resetZoom();
                    return;
                }
            }

            // which Strike was clicked. 0-based
            int chartX = (int) (x - bounds.left);
            LogUtils.logRecord(" m_chartRect=" + bounds + "; chartX=" + chartX);
            int chartWidth = bounds.width();
            double strike = chart.chartDataView.xAxis.valueAt(chartX, chartWidth);
            LogUtils.logRecord(" chartWidth=" + chartWidth + "; strike=" + strike);
            int strikeIndex = strikeIndexAt(strike);
            LogUtils.logRecord(" strikeIndex=" + strikeIndex);

            if (strikeIndex != -1) {
                dragStartX = x;
                dragStartY = y;

                PdfBar[] bars = chart.chartDataView.getValues();
                clickedBar = bars[strikeIndex];

                LogUtils.logRecord(" m_clickedBar=" + clickedBar);
                //X coordinates can fall on vertical market bar and custom data bar.
                //That's why we consider the highest One even if it belongs another bar.
                Double customPdfValue = clickedBar.getCustomPdf();
                Double pdfValue = null;
                if (customPdfValue == null) {
                    pdfValue = clickedBar.getMarketPdf();
                    customPdfValue = pdfValue;
                } else {
                    Double marketPdfValue = clickedBar.getMarketPdf();
                    if (marketPdfValue != null) {
                        pdfValue = Math.max(customPdfValue, marketPdfValue);
                    } else {
                        pdfValue = customPdfValue;
                    }
                }

                // customPdfValue is null only when the bar has neither value, in which case
                // nothing is drawn and no click state is set. E.g. a top at y=200 with tolerance
                // 15: y above 207.5 is body (TRUE), 192.5 to 207.5 is top (FALSE), anything higher
                // leaves null.
                if (customPdfValue != null) {
                    int barHeight = bounds.height();
                    int customY = bottom - chart.chartDataView.yAxis.pixelFor(customPdfValue, barHeight);
                    if (y > customY + barTopTolerance / 2) {
                        LogUtils.logRecord("   click on bar body: barTop=" + customY);
                        clickedBarTop = true;
                    } else if (y > customY - barTopTolerance / 2) {
                        LogUtils.logRecord("   click on bar top: barTop=" + customY);
                        clickedBarTop = false;
                    }

                    // Uses the higher of the two tops, so a tap on the taller market part above a
                    // lower custom top still counts as a bar tap.
                    int pdfHeight = bottom - chart.chartDataView.yAxis.pixelFor(pdfValue, barHeight);
                    barClicked = y > pdfHeight - barTopTolerance / 2;
                    
                    clickStrikeIndex = strikeIndex;
                    pendingStrikeIndex = strikeIndex;
                    LogUtils.logRecord("    m_clickStrikeIndex=" + clickStrikeIndex);

                }
            }
        }

        /**
         * Handles drag gesture
         * 1) determine top bar/chart body/nothing gestures
         * 2) calculate differences  (label should move above finger)
         * 3) trim to max available block size
         * 4) move to some tooltip mode
         *
         * @param x - in pixels
         * @param y - in pixels
         */
        public void onDrag(float x, float y) {
            LogUtils.logRecord("onDrag() x=" + x + ", y=" + y + "; scale="+zoomScale);

            if (bounds == null //
                    || clickedBar == null //
                    || debugOverlay != null) {
                return;
            }

            int leftX = bounds.left;
            boolean trim = !barTopDragging && !chartBodyDragging && !zoomPanning;
            x = trim ? clamp(x, leftX, bounds.right) : x;
            y = trim ? clamp(y, bounds.top, bounds.bottom) : y;

            float dx = x - dragStartX;
            float dy = y - dragStartY;
            // Limits the offset only once bar-top dragging is active, so the dragged top cannot
            // leave the chart.
            dy = clampDragY(dy);
            dragX = dx;
            dragY = dy;

            LogUtils.logRecord(" dx=" + dx + ", dy=" + dy + ";  distance=" + getDragDistance()+",  need=" + dragTolerance);

            // In edit mode any vertical movement starts a bar-top drag at once. Otherwise the tap
            // must have hit the top band and moved vertically by more than the tolerance.
            if (!barTopDragging) {
                if (selectedStrikeIndex != -1 && dragY != 0) {
                    barTopDragging = true;
                    LogUtils.logRecord("  BarTopDrag started - without tolerance");
                } else if (clickedBarTop == Boolean.FALSE && Math.abs(dragY) > dragTolerance) {
                    barTopDragging = true;
                    LogUtils.logRecord("  BarTopDrag started with tolerance " + dragTolerance);
                }
            }
            if (!barTopDragging) {
                // Unzoomed, a body tap with no selection becomes a chart drag once the total
                // distance reaches the tolerance. Zoomed, a horizontal move beyond the tolerance
                // pans instead, so body drags never start while zoomed.
                if (zoomScale == 1) {
                    if (clickedBarTop == Boolean.TRUE) {
                        if (selectedStrikeIndex == -1 && !chartBodyDragging) {
                            if (isDragBeyondTolerance()) {
                                LogUtils.logRecord("  ChartDrag started");
                                chartBodyDragging = true;
                                selectedStrikeIndex = -1;
                            }
                        }
                    }
                } else {
                    if (Math.abs(dragX) > dragTolerance) {
                        zoomPanning = true;
                        LogUtils.logRecord(" ZoomPan started. m_dx=" + dragX + "; need " + dragTolerance);
                    }
                }
            }

            if (zoomPanning) {
                // During panning zoomScaleStart equals zoomScale and scaleStartX is 0, so
                // getCurrentScaleOffset returns scaleOffset + dragX, e.g. -100 + 30 = -70.
                zoomOffset = dragX;
                LogUtils.logRecord(" scaleX set to "+zoomOffset);
                barChart.resetCache();
            }
        }

        /**
         * Applies value caused by bar or chart drag.
         * Handles single bar tap(who will be highlighted).
         *
         * @param x - in pixels
         * @param y - in pixels
         */
        public void onRelease(float x, float y) {
            LogUtils.logRecord("onRelease() x=" + x + ", y=" + y + "; clickedBar=" + String.valueOf(clickedBar)
                    + ", selectedStrikeIndex=" + selectedStrikeIndex+"; scale="+zoomScale);

            LogUtils.logRecord("onRelease() clickedBar=" + clickedBar);
            // A release with no bar under the initial tap clears both the selection and the drag.
            if (clickedBar == null) {
                selectedStrikeIndex = -1;
                resetInteraction();
                return;
            }

            PdfMod userChanges = null;
            if (zoomPanning) {
                // Commits the pan so later frames keep the shifted view after zoomOffset returns
                // to 0.
                scaleOffset = getCurrentScaleOffset(); 
                zoomOffset = 0;
                LogUtils.logRecord("  ZoomPan: apply dx=" + dragX + " to scaleOffset, new value=" + scaleOffset);
            } else if (selectedStrikeIndex != -1) {
                PdfBar[] bars = chart.chartDataView.getValues();
                PdfBar selectedBar = bars[selectedStrikeIndex];
                LogUtils.logRecord(" we are in single bar edit mode. m_isBarTopDrag=" + barTopDragging + ", selectedBar=" + selectedBar);

                if (barTopDragging) {
                    Double customPdfValue = getBarValue(selectedBar);
                    LogUtils.logRecord(" single bar change. customValue=" + customPdfValue + "; refStrikeWidth=" + chartData.getUnderlyingPrice());
                    if (customPdfValue != null) {
                        double refStrikeWidth = chartData.getUnderlyingPrice();
                        // The new value is sent divided by the chart data's underlying price,
                        // together with the strike identifying the bar.
                        Double customValueAdjusted = customPdfValue / refStrikeWidth;
                        Double selectedBarStrike = selectedBar.getStrike();
                        LogUtils.logRecord(" bar change; selectedBarStrike=" + selectedBarStrike + "; customValue=" + customPdfValue + "; customValueAdjusted=" + customValueAdjusted);
                        userChanges = new PdfMod(selectedBarStrike, customValueAdjusted, PdfMod.PdfModType.BAR);
                    }
                } else {
                    int chartWidth = bounds.width();
                    // Middle of the selected bar: its strike plus half its width (shift). A
                    // release farther than the tolerance from it counts as a tap elsewhere.
                    Double selectedBarStrike = selectedBar.getStrike() + selectedBar.getShift() / 2.0;
                    int selectedBarMid = chart.chartDataView.xAxis.pixelFor(selectedBarStrike, chartWidth);
                    LogUtils.logRecord("  selectedBarStrike=" + selectedBarStrike + ", selectedBarMid=" + selectedBarMid);
                    float xDelta = Math.abs(x - (bounds.left + selectedBarMid));
                    boolean otherBarTap = xDelta > dragTolerance;
                    LogUtils.logRecord("   xDelta=" + xDelta + "; need=" + dragTolerance + ", otherBarTap=" + otherBarTap + "; m_chartBarClick=" + barClicked);
                    // A tap elsewhere moves the selection when it hit a bar, and leaves edit mode
                    // when it hit empty space; a tap on the selected bar keeps it.
                    if (otherBarTap) {
                        if (barClicked) {
                            LogUtils.logRecord("    select other single bar: m_clickStrikeIndex=" + clickStrikeIndex);
                            selectedStrikeIndex = clickStrikeIndex;
                        } else {
                            LogUtils.logRecord("    reset single bar edit mode");
                            selectedStrikeIndex = -1;
                        }
                    }
                }
            } else {
                LogUtils.logRecord(" we are in normal mode. m_clickStrikeIndex=" + clickStrikeIndex + "; m_isBarTopDrag=" + barTopDragging + "; m_isChartBodyDrag=" + chartBodyDragging);
                if (chartBodyDragging) {
                    LogUtils.logRecord("  chart body Drag; m_dx=" + dragX + "; m_dy=" + dragY+"; isChartBodyDrag="+ chartBodyDragging);
                    int chartWidth = bounds.width();
                    // Both ends are mapped with the same linear axis, so using screen rather than
                    // chart-relative x does not change the difference. E.g. width 500, zoom 1, a
                    // strike range of 100 and dragX 50 give a delta of 10.
                    double startStrike = chart.chartDataView.xAxis.valueAt((int) dragStartX, chartWidth);
                    double endStrike = chart.chartDataView.xAxis.valueAt((int) (dragStartX + dragX), chartWidth);
                    double strikeDelta = (endStrike - startStrike);
                    LogUtils.logRecord("   startStrike=" + startStrike + "; endStrike=" + endStrike + ";  strikeDelta=" + strikeDelta);
                    double volIncrement = chartData.getReferencePrice();
                    // Vertical distance scales the reference price per 5 pixels, e.g. dragY 50
                    // with a reference price of 0.01 gives 0.1.
                    double volatilityChange = ((dragY / 5) * volIncrement);
                    LogUtils.logRecord("    volIncrement=" + volIncrement + ";  volatilityChange=" + volatilityChange);
                    userChanges = new PdfMod(volatilityChange, strikeDelta, PdfMod.PdfModType.COMBO);
                } else if (barTopDragging) {
                    Double customPdfValue = getCurrentBarValue();
                    LogUtils.logRecord("  single bar change. customValue=" + customPdfValue + "; refStrikeWidth=" + chartData.getUnderlyingPrice());
                    if (customPdfValue != null) {
                        double refStrikeWidth = chartData.getUnderlyingPrice();
                        Double customValueAdjusted = customPdfValue / refStrikeWidth;
                        Double selectedBarStrike = clickedBar.getStrike();
                        LogUtils.logRecord("   bar change; strike=" + selectedBarStrike + "; customValue=" + customPdfValue + "; customValueAdjusted=" + customValueAdjusted);
                        userChanges = new PdfMod(selectedBarStrike, customValueAdjusted, PdfMod.PdfModType.BAR);                        
                    }
                } else {
                    LogUtils.logRecord("  just tap on bar. m_chartBarClick=" + barClicked + "; m_clickStrikeIndex=" + clickStrikeIndex);
                    // A plain tap on a bar enters single-bar edit mode for it; a tap above all
                    // bars clears any selection.
                    if (barClicked) {
                        LogUtils.logRecord("    select single clicked bar: m_clickStrikeIndex=" + clickStrikeIndex);
                        //selected bar identity is strike index.
                        selectedStrikeIndex = clickStrikeIndex;
                    } else {
                        LogUtils.logRecord("    reset selected bar");
                        selectedStrikeIndex = -1;
                    }
                }
            }

            LogUtils.logRecord("  userChanges=" + userChanges);
            // Without a listener nothing is sent and the gesture resets, so updatePending never
            // blocks input.
            if (userChanges != null && changeListener!=null) {
                changeListener.onUserChange(userChanges);
                updatePending = true;
                postInvalidate();
            } else {
                resetInteraction();
            }
        }

        /**
         * Called while a pinch runs; it clears drag state but keeps the single-bar selection and
         * the zoom.
         */
        public void cancelInteraction() {
            resetInteraction();
        }

        /**
         * Limits vertical dragging of a bar top to the chart height.
         */
        public float clampDragY(float dy2) {
            float dy = dy2;
            if (barTopDragging) {
                int index = selectedStrikeIndex;
                index = index == -1 ? clickStrikeIndex : index;
                if (index != -1) {
                    PdfBar[] bars = chart.chartDataView.getValues();
                    PdfBar bar = bars[index];

                    Double customPdfValue = bar.getCustomPdf();
                    if (customPdfValue == null) {
                        customPdfValue = bar.getMarketPdf();
                    }
                    int barHeight = bounds.height();
                    //Pixel Y of clicked bar value   
                    int yPixel = chart.chartDataView.yAxis.pixelFor(customPdfValue, barHeight);
                    float delta = yPixel - dy;
                    if (delta < 0) {
                        dy = yPixel;
                    } else if (delta > barHeight) {
                        dy = yPixel - barHeight; 
                    }
                }
            }
            return dy;
        }

        /**
         * @param strikeValue
         * @return index of the last bar whose strike is not above the given value
         */
        private int strikeIndexAt(double strikeValue) {
            PdfBar[] bars = chartData.getBars();
            for (int i = 0, length = bars.length; i < length; i++) {
                PdfBar bar = bars[i];
                Double strike = bar.getStrike();
                if (strike == null) {
                    continue;
                }
                if (strike > strikeValue) {
                    return i - 1;
                }
            }
            return bars.length - 1;
        }
        
        //---------------- Drag helpers
        /**
         * Return value, which will be at tooltip in current drag position
         */
        public Double getCurrentBarValue() {
            return getValueAtY(getBarValueOrZero(clickedBar));
        }

        public Double getBarValue(PdfBar bar) {
            return getValueAtY(getBarValueOrZero(bar));
        }

        /**
         * Moves the value's pixel height by -dragY, since screen y grows downward. E.g. height
         * 120px with dragY -30 becomes 150px, a larger value, which is then converted back.
         */
        public Double getValueAtY(Double value) {
            int height = bounds.height();
            int valueY = (int) (chart.chartDataView.yAxis.pixelFor(value, height) - dragY);
            return chart.chartDataView.yAxis.valueAt(valueY, height);
        }

        /**
         * Custom value first, then market value, then 0 when the bar is null or has neither.
         */
        public Double getBarValueOrZero(PdfBar bar) {
            Double value = 0.;
            if (bar != null) {
                value = bar.getCustomPdf();
                if (value == null) {
                    value = bar.getMarketPdf();
                    if (value == null) {
                        value = 0.;
                    }
                }
            }
            return value;
        }

        /**
         * Builds the header line right to left. Each drawRightAligned call returns where the next,
         * more leftward piece must end. When the strategy text is present, a second, smaller line
         * labelled delayed or closed is added below for matching market-data messages.
         */
        public void drawHeader(Canvas canvas, float indent) {
            paint.setTextSize(mktWatermarkSize);
            float y = bounds.top;
            y = y + mktWatermarkSize * 1.2f;
            int right = bounds.right;
            if (isInEditMode()) {
                String s1 = "TSLA Last: 230.15";
                float w = paint.measureText(s1);
                float x = right - w - indent;
                canvas.drawText(s1, x, y, paint);
            } else {
                PdfRiskMessage msg = PdfRequestManager.getInstance().getStatus();
                if (msg != null) {
                    String strat = LogUtils.format(msg.getStrategyName());
                    String exp = LogUtils.format(msg.getExpiryDate());
                    String days = LogUtils.format(msg.getStatus());
                    float start = right;
                    if (LogUtils.isNotEmpty(days)) {
                        paint.setColor(grayColor);
                        start = drawRightAligned(canvas, start - indent, y, ")");
                        // Values starting with a minus sign are drawn dark red and others green.
                        paint.setColor(days.startsWith("-") ? COLOR_DARK_RED : greenColor);
                        start = drawRightAligned(canvas, start, y, days);
                        paint.setColor(grayColor);
                        start = drawRightAligned(canvas, start, y, "(");
                    }

                    if (LogUtils.isNotEmpty(exp)) {
                        start -= indent;
                        paint.setColor(exp.startsWith("-") ? COLOR_DARK_RED : greenColor);
                        start = drawRightAligned(canvas, start, y, exp);
                        paint.setColor(grayColor);
                        start = drawRightAligned(canvas, start, y, ResourceLookup.getString(R.string.CHANGE_PRICE) + ": ");
                    }

                    if (LogUtils.isNotEmpty(strat)) {
                        paint.setColor(color);
                        start = drawRightAligned(canvas, start - indent, y, strat);
                        paint.setColor(grayColor);
                        start = drawRightAligned(canvas, start, y, ResourceLookup.getString(R.string.LAST) + ": ");
                        String pdfMsg = msg.getMessage();
                        int resId = -1;
                        if (MarketDataAvailability.isDelayedOrFrozen(pdfMsg)) {
                            resId = R.string.DELAYED;
                        } else if (MarketDataAvailability.isCodeZ(pdfMsg)) {
                            resId = R.string.CLOSED;
                        }
                        if (resId != -1) {
                            paint.setColor(delayedColor);
                            paint.setTextSize(delayedWatermarkSize);
                            y += delayedWatermarkSize * 1.2f;
                            drawRightAligned(canvas, right - indent, y, ResourceLookup.getString(resId));
                        }
                    }
                }
            }
        }

        /**
         * Draws the text ending at x and returns its left edge, e.g. x=300 and a text width of 40
         * draw at 260 and return 260.
         */
        public float drawRightAligned(Canvas canvas, float x, float y, String s1) {
            float start = x - paint.measureText(s1);
            canvas.drawText(s1, start, y, paint);
            return start;
        }
    }

    /**
     * Bar series that caches the bars visible at the current zoom, rescales the y axis to them,
     * and draws the drag preview (dashed curve and cursor) over the bars.
     */
    protected class BarChart extends DataSeries<PdfBar> {

        private ProbabilityAxis axis;
        /** Visible bars. Useful when we zoomed it and many bars goes behind left border */
        private PdfBar[] visibleBars;
        private PointF selectedPoint;
        private Path curvePath;
        /**
         * Per-frame values from drawValues that drawBar uses to bend the body-drag preview curve.
         */
        private double chartHeight;
        private double zoomBase;

        protected BarChart(Axis<PdfBar> xAxis, ProbabilityAxis yAxis, PdfBar[] values) {
            super(xAxis, yAxis, values);
            this.axis = yAxis;
        }

        /**
         * Visible bars must be computed before chooseStep because getVisibleBars swaps in a new y
         * axis whose range the step depends on.
         */
        @Override
        public void adjustBounds(Rect bounds, Set<Axis<?>> axes, Paint paint) {
            super.adjustBounds(bounds, axes, paint);
            getVisibleBars(bounds, values);
            axis.chooseStep(bounds, paint);
        }

        /**
         * A bar is kept when its right edge is at or right of the chart's left edge and its left
         * edge is left of the width. The y axis is then replaced so its top is 15% above the
         * highest visible value, while keeping the previous axis's maxValue.
         */
        public PdfBar[] getVisibleBars(Rect bounds, PdfBar[] values) {
            if (visibleBars == null) {
                int width = bounds.width();
                List<PdfBar> visibleBars = new ArrayList<PdfBar>();
                for (PdfBar bar : values) {
                    Double strike = bar.getStrike();
                    Double strike2 = strike + bar.getShift();
                    int coord1 = xAxis.pixelFor(strike2, width);
                    int coord0 = xAxis.pixelFor(strike, width);
                    //Skip bars, which go off left or right border visible area.
                    if (coord1 >= 0 && coord0 < width) {
                        visibleBars.add(bar);
                    }
                }
                this.visibleBars = visibleBars.toArray(new PdfBar[visibleBars.size()]);
                double newMaxValue = 1.15 * PdfChartData.findMaxPdf(this.visibleBars);
                this.axis = new ProbabilityAxis(newMaxValue, axis.maxValue, 0.02, "0%");
                this.yAxis = axis;
            }
            return visibleBars;
        }

        @Override
        public void drawValues(Canvas canvas, Paint paint, Rect bounds, int left, int right) {
            this.chartHeight = bounds.height();
            double dragDistance = dragY * -1;
            // zoomBase = 2^(-dragY / height): dragging up a full chart height gives 2, down gives
            // 0.5, and no drag gives 1, which leaves the curve on the bar tops. E.g. dragY -150 in
            // 300px gives about 1.414.
            this.zoomBase = Math.pow(2, dragDistance / chartHeight);
            // Cleared before the bars are drawn so only points added in this pass make up the
            // curve.
            this.curvePath = null;
            super.drawValues(canvas, paint, bounds, left, right);
            if (curvePath != null) {
                canvas.save();
                canvas.clipRect(bounds);
                paint.setStrokeWidth(5);
                paint.setPathEffect(DASH_EFFECT);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(COLOR_WHITE);
                canvas.drawPath(curvePath, paint);
                // The paint is shared with later drawing, so the dash effect and stroke width are
                // reset after the curve.
                paint.setPathEffect(null);
                paint.setStrokeWidth(0);
                canvas.restore();
            }

            if (updatePending) {
                drawLoading(canvas, bounds, left, right);
            }
            // The cursor is drawn after all bars so it sits on top; selectedPoint is then cleared
            // so a stale point is not drawn next frame.
            if (this.selectedPoint != null) {
                drawCursor(canvas, paint, selectedPoint.x, selectedPoint.y);
            }
            selectedPoint = null;
            float x = bounds.left;

            if (!isInEditMode()) {
                if (TradingControl.isLoginPending()) {
                    float y = textPaint.getTextSize() + 5;
                    canvas.drawText("Scale:" + scaleListener.getCurrentScale(), x,
                            y, textPaint);
                    if (scaleListener.getFocusX() > -1) {
                        float scaleX = scaleListener.getFocusX();
                        float focusY = scaleListener.getFocusY();
                        canvas.drawLine(scaleX - 10, focusY, scaleX + 10, focusY, textPaint);
                        canvas.drawLine(scaleX, focusY - 10, scaleX, focusY + 10, textPaint);
                    }
                }
            }

            if (debugOverlay != null) {
                debugOverlay.drawZoomOverlay(canvas, paint, bounds);
            }
            
            // Uses the same rectangle as the hit test in onClick.
            if (zoomScale != 1) {
                Rect zoomInBounds = getMarkerBounds(paint, bounds);
                zoomIcon.setBounds(zoomInBounds);
                zoomIcon.draw(canvas);
            }
            
        }

        /**
         * computeBarRect writes the bar's horizontal span into the passed rectangle. Bars entirely
         * outside the chart's left and right edges are skipped.
         */
        @Override
        public void drawPoint(Canvas canvas, Paint paint, int strikeCount, PdfBar point, Rect bounds, Rect leinBounds) {
            computeBarRect(bounds, leinBounds, point);

            int left = bounds.left;
            int right = bounds.right;
            //Skip bars outside the visible area
            int chartLeft = leinBounds.left;
            int chartRight = leinBounds.right;

            if (left >= chartRight || right <= chartLeft) {
                return;
            }
            drawBar(canvas, paint, leinBounds.height(), strikeCount, point, left, right);
        }

        /**
         * Sets only left and right, spanning strike to strike + shift in zoomed axis pixels offset
         * by the chart's left edge; top and bottom keep their previous values.
         */
        public void computeBarRect(Rect bounds, Rect leinBounds, PdfBar point) {
            int width = leinBounds.width();
            Double strike = point.getStrike();
            bounds.left = leinBounds.left + xAxis.pixelFor(strike, width);
            Double strike2 = strike + point.getShift();
            bounds.right = leinBounds.left + xAxis.pixelFor(strike2, width);
        }

        public void drawBar(Canvas canvas, Paint paint, int chartHeight, int rowIndex, PdfBar point, int startX, int endX) {
            Double defaultY = point.getMarketPdf();
            Double customY = point.getCustomPdf();

            // Can be, empty quote or data, where is no data (like upper exceeding AMZN's data)
            if (defaultY == null && customY == null) {
                return;
            }
            // Pixel rows are counted down from the top, so a value's y is the chart height minus
            // its pixel height.
            int defaultYpx = chartHeight - yAxis.pixelFor(defaultY, chartHeight);
            boolean highlight = rowIndex == selectedStrikeIndex;
            boolean clicked = rowIndex == clickStrikeIndex;
            boolean pending = rowIndex == pendingStrikeIndex; 
            // Highlighting is off during body drags and pinches. Otherwise the selected bar is
            // highlighted in edit mode, or the bar under the finger outside it.
            boolean bodyHighlighted = !chartBodyDragging && !scaleDetector.isInProgress() &&  (selectedStrikeIndex != -1 ? highlight : pending);
            int color = bodyHighlighted ? COLOR_MAGENTA : COLOR_PURPLE;

            if (customY == null) {
                customY = defaultY;
            }
            int customHeightPx = yAxis.pixelFor(customY, chartHeight);
            int customYpx = chartHeight - customHeightPx;

            // The moving top belongs to the selected bar in edit mode, else to the clicked bar.
            boolean moveTop = barTopDragging //
                    && (selectedStrikeIndex != -1 ? highlight : clicked);
            if (moveTop) {
                // Top of the bar moved from its normal position to finger position
                // dragging up/down distance is enough to recalculate new probability value
                customYpx += dragY;
            }
            boolean newLow = customYpx < defaultYpx;
            boolean newHight = customYpx > defaultYpx;

            // When the custom top is above the market top, the band between them is red and the
            // body below the market top uses the normal colour. When it is below, the band between
            // is blue. Equal tops draw one body.
            if (newLow) {
                fillRect(canvas, paint, startX, customYpx, endX, defaultYpx, bodyHighlighted ? COLOR_RED : COLOR_DARK_RED);
                fillRect(canvas, paint, startX, defaultYpx, endX, chartHeight, color);
                fillRectOffset(canvas, paint, startX, customYpx, endX, defaultYpx, COLOR_BRIGHT_RED);
                fillRectOffset(canvas, paint, startX, defaultYpx, endX, chartHeight, COLOR_BRIGHT_BLUE);
            } else if (newHight) {
                fillRect(canvas, paint, startX, defaultYpx, endX, customYpx, bodyHighlighted ? COLOR_INDIGO : COLOR_BLUE);
                fillRect(canvas, paint, startX, customYpx, endX, chartHeight, color);
                fillRectOffset(canvas, paint, startX, defaultYpx, endX, customYpx, COLOR_BRIGHT_BLUE);
                fillRectOffset(canvas, paint, startX, customYpx, endX, chartHeight, COLOR_BRIGHT_RED);
            } else {
                fillRect(canvas, paint, startX, defaultYpx, endX, chartHeight, color);
                fillRectOffset(canvas, paint, startX, defaultYpx, endX, chartHeight, COLOR_BRIGHT_RED);
            }
            // Remember position, where we sould draw cursor
            if (highlight || moveTop) {
                selectedPoint = new PointF((startX + endX) / 2f, customYpx);
            }
            // Chart drag pixel steps to angle, which should be used to draw curve    
            if (chartBodyDragging) {
                int x1 = (int) ((endX + startX) / 2 + dragX);
                double chartYpx = customHeightPx;
                double ypx = this.chartHeight;
                // With height h and custom bar height c, the point moves by (2c/h)^zoomBase * h/2
                // - c. E.g. h=300, c=75 and zoomBase 2 give 0.25 * 150 - 75 = -37.5, so y1 is
                // 37.5px lower. Bars at half height never move, and zoomBase 1 leaves every top in
                // place.
                double y1 = customYpx + (Math.pow((chartYpx * 2) / ypx, zoomBase) * ypx / 2 - chartYpx) * -1;
                // The first bar drawn starts the path and each later bar extends it, with x
                // shifted by the horizontal drag.
                if (curvePath == null) {
                    curvePath = new Path();
                    curvePath.moveTo(x1, (float) y1);
                } else {
                    curvePath.lineTo(x1, (float) y1);
                }
            }
        }

        /**
         * Draws a dot of radius markerScale. When no bar top is being dragged, it adds the marker
         * arrow above the point and a copy rotated 180 degrees below it, inviting a vertical drag.
         */
        public void drawCursor(Canvas canvas, Paint paint, float cursorX, float cursorY) {
            paint.setColor(COLOR_BRIGHT_RED);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawOval(new RectF(cursorX - markerScale, cursorY - markerScale, cursorX + markerScale, cursorY + markerScale), paint);

            if (!barTopDragging) {
                //draw arrow under finger
                //draw arrow above finger
                Path path2 = new Path();
                markerPath.offset(cursorX, cursorY, path2);
                canvas.drawPath(path2, paint);
                Matrix rotate = new Matrix();
                rotate.setRotate(180, cursorX, cursorY);
                path2.transform(rotate);
                canvas.drawPath(path2, paint);
            }
        }
        
        /**
         * Forces getVisibleBars to recompute visible bars and the y axis on the next adjustBounds.
         */
        public void resetCache() {
            visibleBars = null;
        }
    }

    /**
     * Uses straight-line distance, e.g. dragX 3 and dragY 4 give 5.
     */
    public boolean isDragBeyondTolerance() {
        return getDragDistance() >= dragTolerance;
    }

    public double getDragDistance() {
        return Math.sqrt(dragX * dragX + dragY * dragY);
    }

    /**
     * Clears one gesture's state. The single-bar selection and the zoom are kept, and dragStart is
     * set to -1 as a no-gesture marker.
     */
    public void resetInteraction() {
        dragStartX = -1f;
        dragStartY = -1f;

        clickStrikeIndex = -1;
        clickedBar = null;
        clickedBarTop = null;
        dragX = 0f;
        dragY = 0f;
        pendingStrikeIndex = -1;
        barClicked = false;
        chartBodyDragging = false;
        barTopDragging = false;
        zoomPanning = false;
    }

    public void redraw() {
        invalidate();
    }

    /**
     * Vertical axis from 0 to the first constructor argument, with a separately stored maxValue
     * that bounds label measuring. It picks the finest step whose labels fit the chart height.
     */
    static class ProbabilityAxis extends PdfChartRenderer.Axis<PdfChartData.PdfBar> {

        /**
         * Extra label width, as a fraction, reserved between the labels and the axis line.
         */
        private static float labelPadding = 0.2f;
        protected static final double[] steps = new double[]{
                0.001, 0.002, 0.005,//
                0.01, 0.02, 0.05,//
                0.1, 0.2,//
                0.5};

        /**
         * Patterns parallel to steps: one decimal place for steps below 1%, whole percents
         * otherwise.
         */
        protected static final String[] stepLabels = new String[]{
                "0.0%", "0.0%", "0.0%",//
                "0%", "0%", "0%",//
                "0%", "0%",//
                "0%"};
        protected final double maxValue;

        public ProbabilityAxis(double maxValue, double xWidth, double step, String pattern) {
            super(0, maxValue, step, pattern);
            this.maxValue = xWidth;
        }

        /**
         * Reserves the width of the widest label from 0 up to maxValue, plus the padding fraction.
         */
        @Override
        public int measureData(Rect bounds, Paint paint, PdfChartData.PdfBar[] data) {
            chooseStep(bounds, paint);
            
            int maxLength = 0;
            for (double y = min; y <= maxValue; y += step) {
                maxLength = Math.max(maxLength, (int) paint.measureText(formatValue(y)));
            }
            return (int) (maxLength * (1 + labelPadding));
        }

        public void chooseStep(Rect bounds, Paint paint) {
            //chart bounds.
            int chartHeight = bounds.height();
            int textHeight = (int) (paint.getTextSize());
            // Labels need 1.3 text heights each. E.g. 260px with 20px text allows 10 labels; for a
            // range of 0.23, 0.02 gives 12 and fails, and 0.05 gives 5 and is chosen.
            int maxLabelCount = (int) (chartHeight / (textHeight * 1.3));
            double axisR = this.max - this.min;
            for (int i = 0; i < steps.length; i++) {
                double step = steps[i];
                if ((int) Math.round(axisR / step) <= maxLabelCount) {
                    this.step = step;
                    setPattern(stepLabels[i]);
                    break;
                }
            }
        }

        @Override
        public void drawAxis(Paint paint, Canvas canvas, PdfChartData.PdfBar[] data, Rect bounds) {
            paint.setColor(COLOR_WHITE);

            int left = bounds.left;
            int chartTop = bounds.top;
            int chartBottom = bounds.bottom;
            int chartHeight = chartBottom - chartTop;
            int textHeight = (int) (paint.getTextSize());
            int stepCount = (int) Math.round((this.max - this.min) / this.step);
            double rawValue = this.min;
            float shift = labelPadding;
            // Equals left / (1 + shift), the right end of the unpadded label width reserved by
            // measureData. E.g. left 120 gives 100, leaving a 20px gap before the axis.
            float labelX = 0 + left - left / (1 + shift) * shift;

            float offset = textHeight / 2;
            for (int i = 0; i <= stepCount; i++) {
                // The zero label is skipped, as are labels whose text would reach above the view's
                // top.
                if (i > 0) {

                    int y = chartBottom - pixelFor(Double.valueOf(rawValue), chartHeight);
                    if (y - offset > 0) {
                        String label = formatValue(rawValue);
                        int textWidth = (int) paint.measureText(label);
                        canvas.drawLine(left - 4, y, left, y, paint);
                        canvas.drawText(label, labelX - textWidth, y + offset, paint);
                    }
                }
                rawValue += this.step;
            }
        }
    }

    /**
     * The same rectangle is used to draw the zoom-out icon and to hit-test it in onClick, so the
     * two stay aligned.
     */
    protected Rect getMarkerBounds(Paint paint, Rect bounds) {
        // Insets the icon by half a text height from the chart's top-left corner and sizes it to
        // the drawable's minimum dimensions.
        int shift = (int) (paint.getTextSize() / 2);
        int left = + shift + bounds.left ;
        int top = bounds.top + shift;        
        int left2 = zoomIcon.getMinimumWidth() + left;
        int top2 = zoomIcon.getMinimumHeight() + top;
        return new Rect(left, top, left2, top2);
    }

    /**
     * Builds an upward arrow above the origin: a stem from -30 to -58 units and a head tip at -90,
     * with units scaled by markerScale / 21. drawCursor offsets it to the cursor.
     */
    public Path createMarkerPath() {
        Path path = new Path();
        float ratio = markerScale * 1f / 21;
        path.moveTo(4.5f * ratio, -30 * ratio);
        path.lineTo(4.5f * ratio, -58 * ratio);
        path.lineTo(18.5f * ratio, -58 * ratio);
        path.lineTo(0, -90 * ratio);
        path.lineTo(-18.5f * ratio, -58 * ratio);
        path.lineTo(-4.5f * ratio, -58 * ratio);
        path.lineTo(-4.5f * ratio, -30 * ratio);
        path.lineTo(4.5f * ratio, -30 * ratio);
        path.close();
        return path;
    }
    
    /**
     * Returns to an unscaled, unshifted view and also resets the debug overlay and the scale
     * listener, so the next pinch starts from 1.
     */
    private void resetZoom() {
        scaleOffset = 0;
        zoomScale  = 1;
        zoomScaleStart = 1;
        scaleStartX = 0;
        zoomOffset = 0;
        zoomPanning = false;
        if (debugOverlay != null) {
            debugOverlay.reset();
        }
        scaleListener.reset();
    }
    
    /**
     * @return horizontal offset of the zoomed chart, kept within the chart width
     */
    private float getCurrentScaleOffset() {
        float scale = zoomScale / zoomScaleStart;
        float offset =  zoomOffset - scale * (scaleStartX - scaleOffset);
        if (offset > 0) {
            return 0;
        }
        if (chart != null && chart.bounds != null) {
            int width = chart.bounds.width();
            float visibleChartWidth = width *zoomScale; 
            if (offset < width - visibleChartWidth) {
                return width - visibleChartWidth;
            }
        }
        return offset;
    }
    
    /**
     * Pinch callbacks that copy the current scale and focus into the view's zoom fields and
     * refresh the chart; the superclass is constructed with 1 and 5.
     */
    class ScaleListener extends ZoomGestureListener {
        public ScaleListener() {
            super(1f, 5f);
        }

        /**
         * Records the scale and focus at the start as the anchor that getCurrentScaleOffset
         * measures against.
         */
        @Override
        public void onScaleStarted() {
            zoomScale = getCurrentScale();
            zoomScaleStart = zoomScale;
            zoomOffset = getFocusX();
            scaleStartX = zoomOffset;
            LogUtils.logRecord(" onScaleBegin() scale=" + zoomScale + "; scaleStart=" + zoomScaleStart + "; scaleStartX=" + scaleStartX + "; getCurrentScaleOffset=" + getCurrentScaleOffset());
            onChartChanged();
        }

        @Override
        public void onScaleUpdated() {
            zoomScale = getCurrentScale();
            zoomOffset = getFocusX();
            LogUtils.logRecord(" onScale() scale=" + zoomScale + "; scaleStartX=" + scaleStartX + "; m_scaleX=" + zoomOffset + "; getCurrentScaleOffset=" + getCurrentScaleOffset());
            onChartChanged();
        }

        /**
         * The shift must be stored before the anchor fields are cleared. Afterwards the scale
         * ratio is 1 and the focus 0, so getCurrentScaleOffset returns scaleOffset until the next
         * gesture.
         */
        @Override
        public void onScaleFinished() {
            zoomScale = getCurrentScale();
            zoomOffset = getFocusX();

            LogUtils.logRecord(" onScaleEnd() scale=" + zoomScale + "; scaleStartX=" + scaleStartX + "; m_scaleX=" + zoomOffset + "; getCurrentScaleOffset=" + getCurrentScaleOffset());

            scaleOffset = getCurrentScaleOffset();
            zoomScaleStart = zoomScale;
            zoomOffset = 0;
            scaleStartX =  0;
            LogUtils.logRecord("  apply scale=" + zoomScale + "; scaleStartX=" + scaleStartX + "; getCurrentScaleOffset=" + getCurrentScaleOffset());

            onChartChanged();
        }
    }

}
