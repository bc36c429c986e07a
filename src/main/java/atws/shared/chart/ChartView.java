/*
 * A chart image view that shows the bitmap held by a ChartPaintData and turns touches into
 * order-line interaction, a long-press cursor overlay, horizontal panning and pinch zoom.
 * setChartPaintData installs each new snapshot. The inner ChartNavigator first resets, restarts or
 * re-anchors its drag and zoom state, then applyTo writes that state into the snapshot's scale
 * before the bitmap is shown. onTouchEvent sends events to the scale detector first, then to
 * order-line handling in ChartPaintData, then to a 300 ms long-press timer that starts cursor
 * mode, and otherwise to the navigator's drag logic. onDraw paints the bitmap and the cursor
 * overlay, and asks the pan listener for older data when the painter offers pan back.
 */
package atws.shared.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.RenderStats;
import atws.shared.util.ViewUtils;
import chart.ChartSeries;
import chart.ChartScale;
import chart.ChartSettings;
import chart.ChartType;
import chart.TimeSeriesKey;
import com.connection.util.DebugLog;
import pricing.TradingControl;
import timeseries.TimeSeriesData;
import timeseries.TimeSeriesManager;

/**
 * By default, bitmaps that this view replaces or drops are recycled. setRecycleBitmaps(false)
 * makes it only drop its references to them.
 */
public class ChartView extends AppCompatImageView {

    /**
     * What the chart is for: plain viewing, chart trading (order lines can be touched and moved)
     * or picking a price for an order (order lines are faded).
     */
    public enum ChartMode {
        plain,
        chartTrader,
        priceSelect
    }

    private final boolean inline;  // if true, this is in line chart
    /**
     * Passed to prepareView for the bitmap and to the painter for the cursor overlay, so
     * setFontSize takes effect on the next draw.
     */
    private float fontSize = ResourceLookup.getDimension(AppResources.DimenRes.chart_font_size);

    /**
     * Constructor used for XML inflation: the chart is never inline here, and clickable/focusable
     * are left as the attributes set them.
     */
    public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inline = false;
        initPainters(context);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inline = false;
        initPainters(context);
    }

    /**
     * Constructor for views built in code. It makes the view clickable so that super.onTouchEvent
     * and performClick in processUpOrCancel can report taps.
     */
    public ChartView(Context context, boolean inline) {
        super(context);
        setClickable(true);
        setFocusable(true);
        this.inline = inline;
        initPainters(context);
    }

    /**
     * When false, setChartPaintData, setVisibility(GONE) and destroy only drop references to old
     * bitmaps instead of recycling them.
     */
    public void setRecycleBitmaps(boolean recycleBitmaps) {
        this.recycleBitmaps = recycleBitmaps;
    }

    /**
     * The default is readonly, which makes onTouchEvent fall back to plain view handling and makes
     * drawChart skip the cursor overlay.
     */
    public void setInteractionMode(ChartInteractionMode chartInteractionMode) {
        interactionMode = chartInteractionMode;
    }

    /**
     * The listener receives requestPanBack from onDraw and onTouchError from processTouchUp.
     * Without one, pan back is never requested and touch errors are not reported.
     */
    public void setPanListener(ChartPanListener panListener) {
        this.panListener = panListener;
    }

    public void setStateListener(ChartStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setFontSize(float size) {
        fontSize = size;
    }

    private void initPainters(final Context context) {
        // CENTER draws the bitmap unscaled in the middle of the view. The crosshair scheme is used
        // only for the long-press cursor overlay.
        setScaleType(ScaleType.CENTER);
        primaryPaint = ChartColorScheme.fromContext(context);
        secondaryPaint = ChartColorScheme.fromCrosshair(context);
    }

    /**
     * chartData must not be null, because every navigation branch reads its painter. The first
     * snapshot resets navigation, a snapshot with different painter settings starts a new chart
     * and clears the drag, and a snapshot with the same settings only re-anchors the offsets.
     */
    public void setChartPaintData(final ChartPaintData chartData) {
        boolean recycleAlreadyProcessed = false;
        if (TradingControl.isLoginPending()) {
            LogUtils.logValue("setChartPaintData() waitingForSnapshot=" + waitingForSnapshot, true);
        }
        // Clears the flag that processTouchUp sets after a touch error, so onDraw may request pan
        // back again.
        waitingForSnapshot = false;
        if (m_chartPaintData == null) {
            m_navigationHandler.resetNavigation(chartData);
        } else if (!m_chartPaintData.getPainter().getSettings().equals(chartData.getPainter().getSettings())) {
            m_navigationHandler.onNewChart(chartData);
        } else {
            m_navigationHandler.updateNavigation(chartData);
        }

        ChartPaintData oldChartPaintData = m_chartPaintData;
        m_chartPaintData = chartData;
        // The accumulated drag and zoom are pushed into the new data's scale before its bitmap is
        // read and shown.
        m_navigationHandler.applyTo(m_chartPaintData);
        Bitmap newBitmap = m_chartPaintData.getBitmap();
        // With no bitmap, the drawable is cleared. If the new data reports it can reuse the old
        // data, the old bitmap is left alone below.
        if (newBitmap == null) {
            setImageDrawable(null);
            if (oldChartPaintData != null) {
                recycleAlreadyProcessed = m_chartPaintData.canReuse(oldChartPaintData);
            }
        } else {
            setImageBitmap(newBitmap);
        }

        final Bitmap oldBitmap = m_chartBitmap;
        m_chartBitmap = newBitmap;
        // A new bitmap may differ in size, so layout is requested as well as a redraw.
        requestLayout();
        invalidate();

        if (TradingControl.isLoginPending()) {
            LogUtils.logValue("New bitmap set " + newBitmap, true);
        }

        if (!recycleAlreadyProcessed) {
            // The old bitmap is recycled only when recycling is enabled, one existed, and it is
            // not equal to the bitmap now shown. Recycling the displayed bitmap would break the
            // next draw.
            if (recycleBitmaps && oldBitmap != null && !oldBitmap.equals(newBitmap)) {
                if (TradingControl.isLoginPending()) {
                    LogUtils.logValue("Old bitmap recycled " + oldBitmap, true);
                }
                oldBitmap.recycle();
            }
        }
    }

    /**
     * Handles an error message for the current chart.
     *
     * @return true if the current snapshot already has ticks.
     */
    public boolean showError(final String errorText) {
        boolean processed = false;
        if (TradingControl.isLoginPending()) {
            LogUtils.logMessage("ErrorMessage: " + errorText);
        }
        ChartPainter snapshot = null;
        if (m_chartPaintData != null) {
            snapshot = m_chartPaintData.getPainter();
        }
        // With no data or no painter the count is 0, so the method returns false.
        int snapshotTicksCount = snapshot == null ? 0 : snapshot.getTickCount();

        boolean moreLoading = m_navigationHandler.isMoreLoading();
        if (TradingControl.isLoginPending()) {
            LogUtils.logMessage(" snapshotTicksCount: " + snapshotTicksCount + "; moreLoading=" + moreLoading);
        }
        // An error while auto scroll is on ends it. That lets onDraw's pan-back condition, which
        // requires isMoreLoading to be false, pass again.
        if (moreLoading) {
            m_navigationHandler.setAutoScrollEnabled(false);
            if (m_chartPaintData != null) {
                m_chartPaintData.releaseForReuse();
            }
        }
        invalidate();
        processed = snapshotTicksCount > 0;
        return processed;
    }

    @Override
    public void invalidate() {
        if (m_chartPaintData != null) {
            m_chartPaintData.releaseForReuse();
        }
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (RenderStats.enabled) {
                drawProfiler.start();
            }

            final int viewWidth = getWidth();
            final int viewHeight = getHeight();

            ChartPaintData chartPaintData = m_chartPaintData;
            if (chartPaintData != null && chartPaintData.hasBitmap()) {
                chartPaintData.prepareView(this, viewWidth, viewHeight, primaryPaint, fontSize);
            }

            // Drawing a recycled bitmap throws in Android's Canvas, so the frame is skipped
            // instead.
            if (m_chartBitmap != null && m_chartBitmap.isRecycled()) {
                LogUtils.logMessage("can not paint - recycled bitmap");
                return;
            }
            super.onDraw(canvas);

            if (chartPaintData == null) {
                LogUtils.logMessage("m_chartPaintData==null");
                return;
            }

            if (!chartPaintData.hasBitmap()) {
                LogUtils.logMessage("can not paint: " + chartPaintData.describe());
                return;
            }

            drawChart(canvas, viewWidth, viewHeight, chartPaintData);

            // Pan back is requested only when it is enabled globally, the painter offers it, no
            // load is running and a listener exists.
            if (TimeSeriesData.panBackEnabled && chartPaintData.getPainter().isPanBackAvailable() && !m_navigationHandler.isMoreLoading() && panListener != null) {
                if (TradingControl.isLoginPending()) {
                    LogUtils.logValue("pan back: " + m_navigationHandler.describeState(), true);
                }

                // After a touch error the request is held back until setChartPaintData delivers a
                // new snapshot.
                if (waitingForSnapshot) {
                    LogUtils.logVerbose("pan back ignored - waitingForSnapshot");
                } else {
                    panListener.requestPanBack();
                    // Turning auto scroll on makes isMoreLoading true. Later frames then skip the
                    // request until resetNavigation, some branches of updateNavigation, or
                    // showError turn it off.
                    m_navigationHandler.setAutoScrollEnabled(true);
                    postInvalidate();
                }
            }

            // Corrections reported by the scale after painting are folded into totalDragDx on
            // every successful draw.
            m_navigationHandler.checkZoomCorrect();
            m_navigationHandler.checkInitDragDx();

            if (RenderStats.enabled) {
                drawProfiler.stop();
            }

        } catch (Throwable e) {
            // Only the first failure is logged. drawFailed stays true, so later failures are
            // silent, and the profiler is not stopped for that frame.
            if (!drawFailed && !isInEditMode()) {
                LogUtils.logError("Failed to draw chart: " + e, e);
            }
            drawFailed = true;
        }
    }

    /**
     * Paints the cursor overlay only in an interactive mode, while cursor mode is on and a touch
     * position is stored. Float.MAX_VALUE marks "no position".
     */
    private void drawChart(Canvas canvas, final int viewWidth, final int viewHeight, ChartPaintData chartPaintData) {
        boolean draggable = interactionMode != ChartInteractionMode.readonly;
        if (draggable && longPressActive && (touchDownX != Float.MAX_VALUE) && (touchDownY != Float.MAX_VALUE)) {
            ChartPainter snapshot = chartPaintData.getPainter();
            ChartSettings chartSettings = new ChartSettings(0, 0, viewWidth, viewHeight, false, snapshot.getMode());
            chartPaintData.applyScale(chartSettings);
            chartSettings.setInteractionMode(interactionMode);
            chartSettings.setExtended(true);
            chartSettings.setInline(inline);
            chartSettings.setCursorX((int) touchDownX);
            // The cursor is placed PAN_BASE_OFFSET (50 dp scaled by density) above the touch
            // point.
            chartSettings.setCursorY((int) (touchDownY - PAN_BASE_OFFSET));
            int prevOffset = scrollOffset;
            // A scrollOffset of -1, set on touch down, lets the painter choose the offset. The
            // painter's choice is then adopted at once.
            chartSettings.setScrollOffset(scrollOffset);
            // scrollBackProgress runs from 0 to 1 over one second after the long press, and is
            // handed to the settings as the zoom.
            chartSettings.setZoom(scrollBackProgress);
            snapshot.paint(canvas, chartSettings, fontSize, secondaryPaint, true);
            if (stateListener != null) {
                BarChartRenderer.CursorText cursorText = snapshot.getRenderer().getTooltipText();
                stateListener.updateCursorText(cursorText);
            }
            int newOffset = chartSettings.getScrollOffset();
            if (prevOffset == -1) {
                scrollOffset = newOffset;
            } else if ((prevOffset != newOffset) && (getAnimation() == null)) {
                offsetAnimation = new ScrollOffsetAnimation(prevOffset, newOffset);
                startAnimation(offsetAnimation);
            }
        }  // draw cursor
    }

    public static void dumpProfiler() {
        drawProfiler.dump();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (View.GONE == visibility && m_chartBitmap != null) {
            if (TradingControl.isLoginPending()) {
                LogUtils.logValue("Chart view GONE recycle:" + recycleBitmaps, true);

            }
            recycleBitmap();
            setImageBitmap(null);
        }
    }

    /**
     * Releases the bitmap, stops animations and the long-press timer, and forgets the data. The
     * next setChartPaintData after this resets navigation, because m_chartPaintData is null.
     */
    void destroy() {
        if (m_chartBitmap != null) {
            if (TradingControl.isLoginPending()) {
                LogUtils.logValue("Chart view destroy recycle:" + recycleBitmaps, true);

            }
            recycleBitmap();
        }
        cancelAnimations();
        cancelPendingLongPress();
        m_chartPaintData = null;
        setImageBitmap(null);
    }

    /**
     * Callers check that m_chartBitmap is non-null before calling this. The reference is cleared
     * even when recycling is off.
     */
    private void recycleBitmap() {
        if (recycleBitmaps) {
            m_chartBitmap.recycle();
        }
        m_chartBitmap = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (TradingControl.isLoginPending()) {
            LogUtils.logMessage("onTouchEvent() event=" + event);
        }

        // A view without a handler consumes and ignores every event. The long-press timer is
        // cancelled through getHandler, so touch processing needs one.
        if (getHandler() == null) {
            return true;
        }

        // Read-only charts and views with no data get default view handling only, such as clicks.
        if (interactionMode == ChartInteractionMode.readonly || m_chartPaintData == null) {
            return super.onTouchEvent(event);
        }

        // Pinch zoom takes priority. While a scale gesture is in progress, the event goes no
        // further.
        if (zoomEnabled) {
            boolean isZooming = m_navigationHandler.handleScaleTouch(event);
            if (isZooming) {
                return true; // early
            }
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // In price-select mode the parent may not intercept, so an enclosing scroller
                // cannot take the gesture after the finger goes down.
                if (interactionMode == ChartInteractionMode.priceSelect) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // null means the touch was not handled here and the long press is armed. In that
                // case the superclass still sees the down event.
                Boolean processed = processTouchDown(event);
                if (processed != null) {
                    invalidate();
                    if (ChartTraderModel.isDebug()) {
                        LogUtils.logRecord(" ChartView.onTouchEvent() ACTION_DOWN return processed=" + processed);
                    }
                    return processed;
                } else {
                    boolean superRet = super.onTouchEvent(event);
                    if (ChartTraderModel.isDebug()) {
                        LogUtils.logRecord(" ChartView.onTouchEvent() ACTION_DOWN not processed, calling super..., super returns " + superRet);
                    }
                    return superRet;
                }

            // Moves are handled only after a down that stored downPoint. A pinch start and a
            // reported touch error clear it.
            case MotionEvent.ACTION_MOVE:
                if (downPoint != null) {
                    processTouchMove(event);
                    invalidate();
                    if (ChartTraderModel.isDebug()) {
                        LogUtils.logRecord(" ChartView.onTouchEvent() ACTION_MOVE have downPoint, processed, ret true");
                    }
                    return true;
                }
                break;

            // Multi-touch pointer actions carry an index in getAction() and land here. They are
            // neither up nor cancel, so they only cause a redraw.
            default:
                if (ChartTraderModel.isDebug()) {
                    LogUtils.logRecord(" ChartView.onTouchEvent() event=" + event);
                }
                boolean isUp = event.getAction() == MotionEvent.ACTION_UP;
                // An up consumed by processTouchUp returns at once and skips the cleanup in
                // processUpOrCancel.
                if (isUp) {
                    boolean touchUpProcessed = processTouchUp(event);
                    if (touchUpProcessed) {
                        if (ChartTraderModel.isDebug()) {
                            LogUtils.logRecord(" ChartView.onTouchEvent() ACTION_UP up processed, ret true");
                        }
                        return true;
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL || isUp) {
                    if (ChartTraderModel.isDebug()) {
                        LogUtils.logRecord(" ChartView.onTouchEvent() ACTION_CANCEL|ACTION_UP processUpOrCancel...");
                    }
                    processUpOrCancel(isUp);
                }
                break;
        }

        invalidate();
        return true;
    }

    /**
     * Gives order-line handling the up event together with the down point. If it is not consumed,
     * a touch text from the data is treated as an error to report.
     */
    private boolean processTouchUp(MotionEvent event) {
        boolean processed = m_chartPaintData.onTraderTouch(event, downPoint);
        if (processed) {
            // A handled order-line touch releases the parent scroll lock taken on touch down.
            setScrollLocked(false);
        } else {
            String touchError = m_chartPaintData.getTouchText(event, downPoint);
            if (touchError != null && panListener != null) {
                panListener.onTouchError(touchError);
                processed = true;
                // Blocks pan-back requests in onDraw until setChartPaintData delivers the next
                // snapshot.
                waitingForSnapshot = true;
            }
            if (processed) {
                downPoint = null;
            }
        }
        return processed;
    }

    /**
     * Ends every touch gesture: unlocks the parent, leaves cursor mode, clears the stored
     * positions, and commits the pan on up or discards it on cancel.
     */
    private void processUpOrCancel(boolean isUp) {
        setScrollLocked(false);
        longPressActive = false;
        cancelAnimations();
        // A click fires only if the long-press timer was still pending. That means the finger
        // lifted within 300 ms, no pan cancelled the timer, and the tap did not hit a selected
        // line.
        if (cancelPendingLongPress() && isUp && !tapConsumed) {
            performClick();
        }
        tapConsumed = false;
        touchDownX = Float.MAX_VALUE;
        touchDownY = Float.MAX_VALUE;
        notifyDragEnded();
        downPoint = null;

        if (zoomEnabled) {
            m_navigationHandler.stopDragging();
            m_navigationHandler.finishDrag(isUp);
        }
    }

    /**
     * Float.MAX_VALUE marks "no cursor position". The values are set when the long press is armed,
     * updated on every move, and reset when the gesture ends.
     */
    private float touchDownX = Float.MAX_VALUE;
    private float touchDownY = Float.MAX_VALUE;

    /**
     * Returns TRUE when the touch is consumed here, the superclass result for touches inside the
     * bottom inset, and null when the long-press timer was armed.
     */
    private Boolean processTouchDown(MotionEvent event) {
        final float touchDownX = event.getX();
        final float touchDownY = event.getY();

        downPoint = new PointF(touchDownX, touchDownY);
        boolean processed = m_chartPaintData.onTraderTouch(event, null);
        if (processed) {
            // A touch that selects an order line suppresses the click on release. The parent
            // scroll lock stops an enclosing scroller from taking the gesture.
            tapConsumed = m_chartPaintData.hasSelectedLine(false);
            setScrollLocked(true);
            return true;
        } else {
            tapConsumed = false;
            // A non-null touch text on down consumes the touch without arming the long press. Its
            // report happens on up.
            String touchDownError = m_chartPaintData.getTouchText(event, null);
            if (touchDownError != null) {
                return true;
            } else {
                // storing start position for pan only if there is chance to pan
                if (TimeSeriesData.panBackEnabled && !longPressActive) {
                    m_navigationHandler.processDown();  // on down
                }
                int bottomInset = m_chartPaintData.getPainter().getBottomInset();
                int viewHeight = getHeight();
                // A bottom inset of -1 means the plot fills the view. For example, with a height
                // of 800 and an inset of 100, a touch at y 700 arms the long press, while y 750
                // goes to the superclass.
                if (bottomInset == -1 || touchDownY <= viewHeight - bottomInset) {
                    setScrollLocked(false);
                    // Resets the cursor offset so the first cursor paint lets the painter choose
                    // it.
                    scrollOffset = -1;
                    // After 300 ms, unless a drag or pinch has started, the parent is locked and
                    // cursor mode begins. The runnable clears its own reference, so
                    // cancelPendingLongPress then reports false.
                    longPressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            longPressRunnable = null;
                            if (!m_navigationHandler.isDragOrScale()) {
                                setScrollLocked(true);
                                startDragMode();
                            }
                        }
                    };
                    postDelayed(longPressRunnable, 300);
                    // Only this branch stores the position, so drawChart shows a cursor only for
                    // touches that armed the long press.
                    this.touchDownX = touchDownX;
                    this.touchDownY = touchDownY;
                } else {
                    return super.onTouchEvent(event);
                }
            }
        }
        return null;
    }

    /**
     * Turns on the cursor overlay and starts the one-second animation that drives
     * scrollBackProgress from 0 to 1.
     */
    private void startDragMode() {
        longPressActive = true;
        scrollBackProgress = 0f;
        scrollBackAnimation = new ScrollBackAnimation();
        startAnimation(scrollBackAnimation);
        if (stateListener != null) {
            stateListener.onDragStateChanged(true);
        }
    }

    /**
     * Order-line handling goes first. Panning happens only when it did not consume the move and
     * cursor mode is off. The cursor position follows the finger either way.
     */
    private void processTouchMove(MotionEvent event) {
        boolean consumed = m_chartPaintData.onTraderTouch(event, downPoint);
        if (!consumed && !longPressActive) {
            if (zoomEnabled) {
                m_navigationHandler.processMove(event);
            }
        }
        touchDownX = event.getX();
        touchDownY = event.getY();
    }

    /**
     * Called when a pan or pinch starts. It ends cursor mode and kills the pending long press so
     * the timer cannot start cursor mode during the gesture, and keeps the parent locked for the
     * gesture.
     */
    private void stopDragMode() {
        longPressActive = false;
        setScrollLocked(true);
        cancelAnimations();
        scrollBackProgress = 0f;
        notifyDragEnded();
        cancelPendingLongPress();
    }

    private void notifyDragEnded() {
        if (stateListener != null) {
            stateListener.onDragStateChanged(false);
        }
    }

    /**
     * Both tracked animations are shortened to zero and dropped, and clearAnimation detaches
     * whichever one the view holds, so drawChart may start a new offset animation.
     */
    private void cancelAnimations() {
        if (offsetAnimation != null) {
            offsetAnimation.setDuration(0);
            offsetAnimation = null;
        }
        if (scrollBackAnimation != null) {
            scrollBackAnimation.setDuration(0);
            scrollBackAnimation = null;
        }
        clearAnimation();
    }

    /**
     * true means the timer had not fired yet. processUpOrCancel uses this to tell a tap from a
     * long press.
     */
    private boolean cancelPendingLongPress() {
        if (longPressRunnable != null) {
            getHandler().removeCallbacks(longPressRunnable);
            longPressRunnable = null;
            return true;
        }
        return false;
    }

    private void setScrollLocked(boolean scrollLocked) {
        setParentScrollLock(1, scrollLocked);
    }

    /**
     * Walks up to the nearest XScroll ancestor only and sets or clears the given flag bits there.
     * Without such an ancestor it does nothing. setScrollLocked uses flag 1.
     */
    public void setParentScrollLock(long flags, boolean scrollLocked) {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof XScroll) {
                XScroll xScroll = (XScroll) parent;
                if (scrollLocked) {
                    xScroll.addFlags(flags);
                } else {
                    xScroll.removeFlags(flags);
                }
                break;
            } else {
                parent = parent.getParent();
            }
        }
    }

    private void saveChartZoom(float chartZoom) {
        // Zoom is persisted only if resetNavigation restored it, which only happens for non-line
        // charts without a time period. A zoom from other charts never overwrites the stored
        // value.
        if (zoomRestored && zoomEnabled) {
            ChartPainter snapshot = m_chartPaintData.getPainter();
            // don't persist zoom if there is no snapshot or is empty snapshot (inline chart)
            if (snapshot == null || snapshot.isEmpty()) {
                return;
            }
            PersistentSettings userPersistentStorage = UserPersistentStorage.instance();
            if (userPersistentStorage != null) {
                userPersistentStorage.setChartZoom(chartZoom);
                if (TradingControl.isLoginPending()) {
                    LogUtils.logMessage("saved chartZoom=" + chartZoom);
                }
            } else {
                LogUtils.logValue("save chartZoom ignored: userPersistentStorage is null", true);
            }
        }
    }

    /**
     * Saves the drag as a fraction of the plot width so it survives a width change. For example, a
     * drag of 150 on a 600 px plot saves 0.25. A width of 0 gives an infinite or NaN rate, because
     * float division does not throw.
     */
    public void saveState(Bundle outState) {
        if (zoomEnabled) {
            int plotWidth = m_navigationHandler.navigationHandler.getPlotWidth();
            float totalDragDx = m_navigationHandler.totalDragDx;
            float dragRate = totalDragDx / plotWidth;
            if (TradingControl.isLoginPending()) {
                LogUtils.logMessage("ChartView.saveState() plotWidth=" + plotWidth + "; totalDragDx=" + totalDragDx + "; dragRate=" + dragRate);
            }
            outState.putFloat(DRAG_RATE, dragRate);
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        if (zoomEnabled) {
            // Bundle.getFloat returns 0 when the key is missing, so a bundle without a saved drag
            // restores no drag.
            float initDragRate = savedInstanceState.getFloat(DRAG_RATE);
            if (TradingControl.isLoginPending()) {
                LogUtils.logMessage("ChartView.restoreState() initDragRate=" + initDragRate);
            }
            m_navigationHandler.navigationHandler.setDragRate(initDragRate);
        }
    }

    /**
     * Keeps the pan and zoom state. totalDragDx and totalScaleFactor are committed values, dragDx
     * and pinchScaleFactor belong to the gesture in progress, and applyTo combines them for the
     * scale.
     */
    private class ChartNavigator {

        /**
         * Drag limits taken from the scale on each touch down and used for the whole drag.
         */
        private float minDragOffset;   // left
        private float maxDragOffset;   // right
        private float pinchScaleFactor = 1f;
        private float totalScaleFactor = 1f;
        private boolean scaling;
        private ScaleGestureDetector scaleDetector;
        private ChartScale navigationHandler = new ChartScale();
        /**
         * Index in the series of the first tick of the initial snapshot, kept up to date as older
         * ticks are added in front of it.
         */
        private int initDataOffset;
        private int initTicksCount;
        private int lastDataSize;
        /**
         * Time of that anchor tick. 0 means no anchor, and updateNavigation then does nothing.
         */
        private long firstTickTime;
        /**
         * Committed horizontal offset, stored in zoom-independent units because drag distances are
         * divided by the zoom.
         */
        private float totalDragDx;
        private float dragDx;
        private boolean dragging;
        private int touchSlop;

        ChartNavigator() {
            Context context = getContext();
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            scaleDetector = new ScaleGestureDetector(context, new PinchZoomListener());
        }

        /**
         * Unlike resetNavigation alone, this also discards the committed and in-progress drag,
         * because the offset of the old chart would be meaningless for the new one.
         */
        void onNewChart(ChartPaintData newChartPaintData) {
            totalDragDx = 0;
            dragDx = 0;
            resetNavigation(newChartPaintData);
        }

        void resetNavigation(ChartPaintData chartData) {
            // reset navigation related variables
            pinchScaleFactor = 1f;
            totalScaleFactor = 1f;
            initDataOffset = 0;
            initTicksCount = 0;
            lastDataSize = 0;
            firstTickTime = 0;
            // resetNavigation is the only place that sets zoomRestored to true, so the flag
            // reflects the current chart only.
            zoomRestored = false;

            ChartPainter snapshot = chartData.getPainter();
            boolean debug = TradingControl.isLoginPending();
            if (snapshot == null) {
                if (debug) {
                    LogUtils.logMessage(" zoom ignored - painter==null");
                }
            } else {
                if (snapshot.isEmpty()) {
                    if (debug) {
                        LogUtils.logMessage(" zoom ignored - inlineChart");
                    }
                } else {
                    TimeSeriesKey key = snapshot.getSettings();
                    ChartType chartType = key.getChartType();
                    String barSize = key.getBarSize();
                    String timePeriod = key.getTimePeriod();
                    if (debug) {
                        LogUtils.logMessage("reset(): chartType=" + chartType + "; barSize=" + barSize + "; timePeriod=" + timePeriod);
                    }

                    // A stored zoom is applied only to non-line charts without a time period while
                    // zoom is enabled. Otherwise the zoom stays 1.
                    if (chartType == ChartType.LINE) {
                        if (debug) {
                            LogUtils.logMessage(" zoom ignored - ChartType.LINE");
                        }
                    } else if (timePeriod != null) {
                        if (debug) {
                            LogUtils.logMessage(" zoom ignored - timePeriod=" + timePeriod);
                        }
                    } else if (!zoomEnabled) {
                        if (debug) {
                            LogUtils.logMessage(" zoom ignored - zoomEnabled=false");
                        }
                    } else {
                        PersistentSettings userPersistentStorage = UserPersistentStorage.instance();
                        if (userPersistentStorage != null) {
                            float chartZoom = userPersistentStorage.getChartZoom();
                            if (debug) {
                                LogUtils.logMessage(" chartZoom=" + chartZoom);
                            }
                            totalScaleFactor = chartZoom;
                            zoomRestored = true;
                        } else {
                            LogUtils.logValue(" saveZoom ignored - userPersistentStorage is null", true);
                        }
                    }
                }

                // remember where the initial snapshot starts in the series
                initTicksCount = snapshot.getTickCount();
                long initSnapshotStartTime = snapshot.getStartTime();

                ChartSeries series = snapshot.getRenderer().getDataSet();
                lastDataSize = series.getSize();
                if (debug) {
                    LogUtils.logMessage("NavigationHandler.reset() dataSize=" + lastDataSize + "; snapshotTicksCount=" + initTicksCount + "; snapshotStartTime=" + initSnapshotStartTime);
                }
                // Finds the first tick at or after the snapshot's start time. For example, with
                // tick times 100, 200 and 300 and a start of 200, the anchor is index 1 at time
                // 200.
                for (int i = 0; i < lastDataSize; i++) {
                    long tickTime = series.getCandle(i).getTime();
                    if (initSnapshotStartTime <= tickTime) {
                        if (debug) {
                            LogUtils.logVerbose(initSnapshotStartTime == tickTime ? " got initial start tick at index=" + i : " got tick with time=" + tickTime + " bigger than initial start tick=" + initSnapshotStartTime + " at index=" + i);
                        }
                        firstTickTime = tickTime;
                        initDataOffset = i;
                        break;
                    }
                }
                if (lastDataSize > 0) {
                    long tickTimeFirst = series.getCandle(0).getTime();
                    if (debug) {
                        LogUtils.logMessage(" firstTickTime=" + tickTimeFirst);
                    }
                    // If no tick reached the start time, the anchor falls back to the first tick
                    // with offset 0. An empty series leaves firstTickTime at 0.
                    if (firstTickTime == 0) {
                        firstTickTime = tickTimeFirst;
                    }
                }
            }

            // A fresh chart starts with auto scroll off and no scale offset.
            navigationHandler.setAutoScroll(false);
            navigationHandler.setOffset(0);
        }


        /**
         * Finds the anchor tick in the new series to measure how many older ticks a pan back added
         * in front of it. Any further growth is treated as new ticks at the end.
         */
        public void updateNavigation(ChartPaintData newChartPaintData) {
            if (firstTickTime <= 0) {
                return;
            }

            ChartPainter snapshot = newChartPaintData.getPainter();
            ChartSeries series = snapshot.getRenderer().getDataSet();
            int dataSize = series.getSize();
            String errorText = newChartPaintData.getErrorText();

            boolean debug = TradingControl.isLoginPending();
            if (debug) {
                LogUtils.logMessage("NavigationHandler.update() dataSize=" + dataSize + "; errorText=" + errorText + "; m_initDataSize=" + initTicksCount + "; initDataOffset=" + initDataOffset + "; lastDataSize=" + lastDataSize);
            }

            boolean foundInitialTickInCurrentSet = false;
            for (int i = 0; i < dataSize; i++) {
                long tickTime = series.getCandle(i).getTime();
                if (firstTickTime <= tickTime) {
                    if (firstTickTime < tickTime) {
                        LogUtils.logVerbose("ERROR: exact initial start tick not found for firstTickTime=" + firstTickTime + "; using next possible=" + tickTime);
                    }
                    foundInitialTickInCurrentSet = true;
                    // For example, an anchor that moves from index 10 to 60 means 50 older ticks
                    // were added. The offset becomes 60 and lastDataSize grows by 50, so those
                    // ticks do not count as new ones.
                    int addedTicksSincePanBackStart = i - initDataOffset;
                    if (debug) {
                        LogUtils.logMessage(" got initial start tick at index=" + i + "; m_firstTickTime=" + firstTickTime + "; tickTime=" + tickTime + "; panBackTicks=" + addedTicksSincePanBackStart);
                    }
                    if (addedTicksSincePanBackStart <= 0) {
                        // A pan-back snapshot that added nothing ends auto scroll, so the next
                        // draw may request more.
                        if (snapshot.getUpdateType() == TimeSeriesManager.UpdateType.PAN_BACK && !snapshot.hasNewData()) {
                            // no new pan back ticks in an incremental pan back snapshot
                            navigationHandler.setAutoScroll(false);
                        }
                    } else {
                        // new pan back ticks were added before the initial start tick
                        if (initDataOffset != i) {
                            // Older ticks arrived, so auto scroll is turned off. i is always
                            // greater than initDataOffset here.
                            navigationHandler.setAutoScroll(false);
                        }
                    }
                    initDataOffset = i;
                    lastDataSize += addedTicksSincePanBackStart;
                    break;
                }
            }
            if (!foundInitialTickInCurrentSet) {
                LogUtils.logVerbose("ERROR: initial start tick not found for firstTickTime=" + firstTickTime);
            }

            if (debug) {
                LogUtils.logMessage(" dataSize=" + dataSize + "; m_lastDataSize=" + lastDataSize);
            }

            // Ticks beyond the adjusted size are new live ticks. The view shifts by the scale's
            // auto-scroll distance divided by the zoom, truncated to int. For example, a distance
            // of 20 at zoom 2 moves totalDragDx from 35.5 to 25.
            if (dataSize > lastDataSize) {
                float autoScrollDistance = navigationHandler.getAutoScrollDistance();
                if (debug) {
                    LogUtils.logMessage("  more ticks detected: new realtime ticks comes?  autoScrollDistance=" + autoScrollDistance);
                }
                if (autoScrollDistance > 0) {
                    autoScrollDistance = autoScrollDistance / totalScaleFactor;
                    this.totalDragDx = (int) (this.totalDragDx - autoScrollDistance);
                }
            }
            lastDataSize = dataSize;
        }

        void checkZoomCorrect() {
            final float zoomPanFix = navigationHandler.getZoomPanFix();
            if (TradingControl.isLoginPending()) {
                LogUtils.logMessage("checkZoomCorrect() zoomPanFix=" + zoomPanFix);
            }
            totalDragDx -= zoomPanFix;
        }

        void checkInitDragDx() {
            final float initialDragDx = navigationHandler.getInitDragDx();
            if (initialDragDx > 0) {
                if (TradingControl.isLoginPending()) {
                    LogUtils.logMessage("checkInitDragDx() initDragDx=" + initialDragDx);
                }
                totalDragDx += initialDragDx;
            }
        }

        /**
         * The offset is committed plus current drag, and the zoom is committed times current
         * pinch. For example, a total of 1.5 with a pinch of 2 gives a zoom of 3.
         */
        void applyTo(ChartPaintData chartPaintData) {
            navigationHandler.update(totalDragDx + dragDx, totalScaleFactor * pinchScaleFactor, initTicksCount, initDataOffset);
            chartPaintData.setScale(navigationHandler);
        }

        public boolean handleScaleTouch(MotionEvent event) {

            // A pinch cannot begin while a one-finger drag is running. Otherwise the event goes to
            // the detector, and its in-progress state tells the caller whether to stop.
            if (dragging) {
                if (TradingControl.isLoginPending()) {
                    LogUtils.logMessage("do not start scale while already dragging");
                }
                return false;
            }

            scaleDetector.onTouchEvent(event);
            return scaleDetector.isInProgress();
        }

        void stopDragging() {
            dragging = false;
            scaling = false;
        }

        public boolean isDragOrScale() {
            return dragging || scaling;
        }

        void processDown() {
            minDragOffset = navigationHandler.getMinDragOffset();
            maxDragOffset = navigationHandler.getMaxDragOffset();
            if (TradingControl.isLoginPending()) {
                LogUtils.logMessage("processDown() maybe drag started. totalScaleFactor=" + totalScaleFactor + "; minDrag=" + minDragOffset + "; maxDrag=" + maxDragOffset);
            }
        }

        void processMove(MotionEvent event) {
            // Moves are ignored after a pinch cleared downPoint, or while a pinch runs.
            if (downPoint == null || scaling) { // sanity check
                return;
            }

            // Displacement is measured from the down point, not from the previous event, so dragBy
            // always receives the total distance.
            float dx = event.getX() - downPoint.x;
            float dy = event.getY() - downPoint.y;

            boolean debug = TradingControl.isLoginPending();
            if (dragging) {
                if (debug) {
                    LogUtils.logMessage("continue drag: dx=" + dx);
                }
                if (dragDx != dx) {
                    dragBy(dx);
                }
            } else {
                int pointerCount = event.getPointerCount();
                if (debug) {
                    LogUtils.logMessage("  processMove() pointerCount=" + pointerCount + " start drag? dx=" + dx + "; TouchSlop=" + touchSlop);
                }
                // A drag starts only with one finger and only past the touch slop. For example,
                // with a slop of 8, a 5 px move is ignored and a 10 px move starts a drag of 10.
                if (pointerCount == 1) {
                    if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        if (debug) {
                            LogUtils.logMessage("start drag: dx=" + dx);
                        }
                        stopDragMode();
                        dragging = true;
                        dragBy(dx);
                    }
                }
            }
        }

        private void dragBy(float dxIn) {
            if (TradingControl.isLoginPending()) {
                LogUtils.logMessage("DragOffset limits: [" + minDragOffset + ";" + maxDragOffset + "]");
            }
            // Clamps to the limits taken on down. For example, with limits [-200, 300], an input
            // of 400 becomes 300, and at zoom 2 dragDx becomes 150.
            float dx = Math.min(Math.max(minDragOffset, dxIn), maxDragOffset);
            if (dxIn != dx) {
                if (TradingControl.isLoginPending()) {
                    LogUtils.logMessage(" DragOffset limited: dxIn=" + dxIn + "; dx=" + dx);
                }
            }
            // drag distance is scaled by the current zoom
            dragDx = dx / totalScaleFactor;
            refresh();
        }

        /**
         * On up the current drag is added to the committed offset. On cancel it is thrown away.
         * Either way the in-progress part is cleared and the chart redrawn.
         */
        void finishDrag(boolean commit) {
            float dx = commit ? dragDx : 0;
            if (TradingControl.isLoginPending()) {
                LogUtils.logMessage("finish drag: dx=" + dx);
            }
            totalDragDx += dx;
            dragDx = 0;
            refresh();
        }

        /**
         * Pushes the combined state into the current data's scale and requests a redraw. With no
         * data, only the redraw happens.
         */
        private void refresh() {
            ChartPaintData chartPaintData = m_chartPaintData;
            if (chartPaintData != null) {
                applyTo(chartPaintData);
            }
            invalidate();
        }

        /**
         * "More loading" is the scale's auto-scroll flag. onDraw turns it on when it requests pan
         * back.
         */
        boolean isMoreLoading() {
            return navigationHandler.isAutoScrolling();
        }

        void setAutoScrollEnabled(boolean yes) {
            navigationHandler.setAutoScroll(yes);
        }

        String describeState() {
            return "totalDragDx=" + totalDragDx + "; dragDx" + dragDx + "; dragging=" + dragging + "; scaling=" + scaling;
        }

        private class PinchZoomListener implements ScaleGestureDetector.OnScaleGestureListener {

            private float minZoom;
            private float maxZoom;
            private float startPinchScaleFactor;
            private float scaleFocusX;

            /**
             * The zoom limits are ratios relative to the current bar width, so they bound
             * pinchScaleFactor rather than the total.
             */
            public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                float screenBarSize = navigationHandler.getScreenBarSize();
                // For example, at density 1 with 10 px bars, zoom out stops at 0.3 (3 px bars) and
                // zoom in at 5 (50 px bars). A floor of 0.15 and the scale's own limits can narrow
                // or widen the range.
                minZoom = screenBarSize > MIN_ZOOM_THRESHOLD ? MIN_ZOOM_THRESHOLD / screenBarSize : 1;  // limit zoom out by 3px
                minZoom = Math.max(minZoom, 0.15F);
                float minZoomLimit = navigationHandler.getMinZoom();
                if (minZoomLimit != 0F) {
                    minZoom = Math.max(minZoom, minZoomLimit);
                }
                maxZoom = screenBarSize < MAX_ZOOM_THRESHOLD ? MAX_ZOOM_THRESHOLD / screenBarSize : 1;  // limit zoom in by 50px
                float maxZoomLimit = navigationHandler.getMaxScreenBar();
                if (maxZoomLimit > 0) {
                    maxZoom = Math.max(maxZoom, maxZoomLimit / screenBarSize);
                }

                scaleFocusX = scaleGestureDetector.getFocusX();
                startPinchScaleFactor = scaleGestureDetector.getScaleFactor();
                // The pinch starts at 1 unless the limits exclude 1, in which case it is pinned to
                // the nearest limit at once.
                pinchScaleFactor = limitZoom(1);
                if (TradingControl.isLoginPending()) {
                    LogUtils.logMessage("pinch-n-zoom started. startPinchScaleFactor=" + startPinchScaleFactor + "; pinchScaleFactor=" + pinchScaleFactor + "; totalScaleFactor=" + totalScaleFactor + "; scaleFocusX=" + scaleFocusX + "; screenBarSize=" + screenBarSize + "; minZoom=" + minZoom + "; maxZoom=" + maxZoom);
                }
                scaling = true;
                // Clearing downPoint stops the move handler from panning during the pinch.
                // stopDragMode ends any cursor mode.
                downPoint = null;
                refresh();
                stopDragMode();
                return true;
            }

            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                final float scaleFactor = scaleGestureDetector.getScaleFactor();
                // Because onScale returns false, the detector keeps accumulating, so its factor
                // stays relative to the gesture start. For example, a finger span growing from 200
                // to 300 px gives 1.5.
                float pinchScaleFactor = scaleFactor / startPinchScaleFactor;
                ChartNavigator.this.pinchScaleFactor = limitZoom(pinchScaleFactor);
                if (TradingControl.isLoginPending()) {
                    float screenBarSize = navigationHandler.getScreenBarSize();
                    LogUtils.logMessage("pinch-n-zoom continue. scaleFactor=" + scaleFactor + "; pinchScaleFactor=" + pinchScaleFactor + "; m_pinchScaleFactor=" + ChartNavigator.this.pinchScaleFactor + "; m_totalScaleFactor=" + totalScaleFactor + "; screenBarSize=" + screenBarSize);
                }
                // The pinch-correction shift goes into the in-progress drag, so the area under the
                // fingers stays roughly in place while scaling.
                dragDx = calcPinchCorrect();
                refresh();
                return false;  // false means "not reset. please continue" not "handled"
            }

            public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
                final float scaleFactor = scaleGestureDetector.getScaleFactor();
                float pinchScaleFactor = scaleFactor / startPinchScaleFactor;
                ChartNavigator.this.pinchScaleFactor = limitZoom(pinchScaleFactor);
                float pinchCorrect = calcPinchCorrect();
                // Commits the pinch: the zoom is multiplied, the correction moves into the
                // committed offset, the pinch resets to 1, and the new total is persisted when
                // eligible.
                totalScaleFactor *= ChartNavigator.this.pinchScaleFactor;
                totalDragDx += pinchCorrect;
                dragDx = 0;
                if (TradingControl.isLoginPending()) {
                    LogUtils.logMessage("pinch-n-zoom end. scaleFactor=" + scaleFactor + "; pinchScaleFactor=" + pinchScaleFactor + "; m_pinchScaleFactor=" + ChartNavigator.this.pinchScaleFactor + "; m_totalScaleFactor=" + totalScaleFactor);
                }
                ChartNavigator.this.pinchScaleFactor = 1;
                refresh();
                saveChartZoom(totalScaleFactor);
                scaling = false;
            }

            /**
             * Shift that keeps the focus point fixed, measured from the right edge and divided by
             * the combined zoom to match drag units. For example, width 600, focus 200, pinch 1.5
             * and total 1 give 400, then 200, then 133.3.
             */
            private float calcPinchCorrect() {
                int plotWidth = navigationHandler.getPlotWidth();
                float pinchOffset = plotWidth - scaleFocusX;
                float pinchCorrect = (pinchScaleFactor - 1) * pinchOffset;
                float cumScaleFactor = totalScaleFactor * pinchScaleFactor;
                float pinchCorrectScaled = pinchCorrect / cumScaleFactor;
                if (TradingControl.isLoginPending()) {
                    LogUtils.logMessage(" calcPinchCorrect() plotWidth=" + plotWidth + "; scaleFocusX=" + scaleFocusX + " => pinchOffset=" + pinchOffset + "; pinchScaleFactor=" + pinchScaleFactor + " => pinchCorrect=" + pinchCorrect + "; cumScaleFactor=" + cumScaleFactor + " => pinchCorrectScaled=" + pinchCorrectScaled);
                }
                return pinchCorrectScaled;
            }

            /**
             * Clamps a pinch factor to the range computed in onScaleBegin.
             */
            private float limitZoom(float in) {
                float out = Math.min(Math.max(minZoom, in), maxZoom);
                if (TradingControl.isLoginPending()) {
                    if (in != out) {
                        LogUtils.logMessage(" zoom limited. in=" + in + "; out=" + out + "; [min=" + minZoom + ";max=" + maxZoom + "]");
                    }
                }
                return out;
            }
        }
    }

    /**
     * readonly ignores touches. priceSelect also stops parents from intercepting on touch down.
     * The mode is also passed into the cursor paint settings.
     */
    public enum ChartInteractionMode {
        readonly,
        priceSelect,
        chartTrader;
    }

    /**
     * Pixel distances derived from dp values using the screen density at class load.
     */
    public static final float PAN_BASE_OFFSET = 50f * ViewUtils.density();
    private static final float MAX_ZOOM_THRESHOLD = 50f * ViewUtils.density();
    private static final float MIN_ZOOM_THRESHOLD = 3f * ViewUtils.density();
    /**
     * Bundle key for the drag rate written by saveState and read by restoreState.
     */
    private static final String DRAG_RATE = "DRAG_RATE";
    /**
     * Shared by every ChartView. Frames are timed only while RenderStats is enabled.
     */
    public static DebugLog drawProfiler = new DebugLog();

    public static void resetStats() {
        drawProfiler.reset();
    }
    /**
     * Static, so it affects every ChartView. It gates pinch zoom, panning, zoom persistence and
     * drag state saving.
     */
    public static boolean zoomEnabled = true;

    private ChartInteractionMode interactionMode = ChartInteractionMode.readonly;

    private ChartColorScheme primaryPaint;
    private ChartColorScheme secondaryPaint;

    private Animation offsetAnimation;
    /**
     * Cursor scroll offset. -1 after touch down means the painter chooses it on the next paint.
     */
    private int scrollOffset;

    private ChartStateListener stateListener;

    /**
     * Position of the current touch down. null means no gesture that may pan or be passed to
     * order-line handling on up.
     */
    private PointF downPoint;

    private boolean longPressActive;
    private Runnable longPressRunnable;
    private ScrollBackAnimation scrollBackAnimation;
    private boolean tapConsumed;
    private boolean drawFailed;
    /**
     * Progress from 0 to 1 of the long-press animation, handed to the cursor paint as its zoom.
     */
    private float scrollBackProgress;
    private boolean zoomRestored;
    private ChartNavigator m_navigationHandler = new ChartNavigator();
    private Bitmap m_chartBitmap;
    /**
     * Set after a reported touch error and cleared by setChartPaintData. While set, onDraw does
     * not request pan back.
     */
    private boolean waitingForSnapshot;
    private ChartPaintData m_chartPaintData;
    private boolean recycleBitmaps = true;
    private ChartPanListener panListener;

    /**
     * Tells the host when cursor mode starts or ends, and passes the tooltip text after each
     * cursor paint.
     */
    public interface ChartStateListener {
        void onDragStateChanged(boolean enabled);
        void updateCursorText(BarChartRenderer.CursorText cursorText);
    }

    /**
     * Moves scrollOffset linearly to its new value over 500 ms and redraws only when the integer
     * value changes. For example, going from 0 to 10 at time 0.55 gives 5.
     */
    class ScrollOffsetAnimation extends Animation implements Animation.AnimationListener {

        private final int fromOffset;
        private final int offsetDelta;

        ScrollOffsetAnimation(int fromOffset, int toOffset) {
            this.fromOffset = fromOffset;
            offsetDelta = toOffset - fromOffset;
            setDuration(500);
            setInterpolator(new LinearInterpolator());
            setAnimationListener(this);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            int offset = fromOffset + (int) (offsetDelta * interpolatedTime);
            if (offset == scrollOffset) {
                return;
            }

            scrollOffset = offset;
            invalidate();
        }

        public void onAnimationStart(Animation animation) {
        }

        /**
         * Clearing the field lets cancelAnimations skip an animation that has already finished.
         */
        public void onAnimationEnd(Animation animation) {
            offsetAnimation = null;
        }

        public boolean willChangeBounds() {
            return false;
        }

        public boolean willChangeTransformationMatrix() {
            return false;
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Drives scrollBackProgress linearly from 0 to 1 over one second and redraws each frame, so
     * the cursor paint sees a rising zoom value.
     */
    class ScrollBackAnimation extends Animation implements Animation.AnimationListener {

        ScrollBackAnimation() {
            setDuration(1000);
            setInterpolator(new LinearInterpolator());
            setAnimationListener(this);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            scrollBackProgress = interpolatedTime;
            invalidate();
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // Clearing the field lets cancelAnimations skip an animation that has already
            // finished.
            scrollBackAnimation = null;
        }

        public boolean willChangeBounds() {
            return false;
        }

        public boolean willChangeTransformationMatrix() {
            return false;
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }
}
