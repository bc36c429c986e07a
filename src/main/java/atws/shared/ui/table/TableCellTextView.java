/*
 * A table cell text view that skips setting text identical to what is already shown and caches
 * measured sizes per text, measure specs and highlight state. A text change that gets through
 * clears the cache through onAction and passes the notice to a parent ActionListener, so cached
 * sizes only ever belong to the current text. Static flags switch the check and the cache
 * globally, and static timers and counters collect render statistics while RenderStats is enabled,
 * until resetCounters clears them.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

import app.LogUtils;
import atws.shared.ui.component.ActionListener;
import atws.shared.ui.component.RenderStats;
import com.connection.util.DebugLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Cached text measurements for tables where by nature we measure same text every time.
 */
public class TableCellTextView extends FixedColumnTextView implements ActionListener {

    /**
     * Shared by every instance; turning either off changes behaviour for all cells at once.
     */
    public static boolean measureCacheEnabled = true;
    public static boolean redundantTextCheck = true;
    /**
     * False until the first accepted setText, so the first text always goes through even when it
     * equals the current text.
     */
    private boolean hasText = false;
    /**
     * Keys are built by measureKey; entries hold the measured width and height for that key.
     */
    private Map<String, Point> measureCache = new HashMap<String, Point>();

    /**
     * Render statistics, cleared by resetCounters().
     */
    public static DebugLog measureTimer = new DebugLog();
    public static DebugLog textTimer = new DebugLog();
    public static int measureCacheHits;
    public static int unchangedTextCount;
    /**
     * Set by setEllipsisMode and cleared after the next setText, so a re-set with unchanged text
     * still re-ellipsizes and re-lays out.
     */
    private boolean forceTextUpdate = false;

    public TableCellTextView(Context context) {
        super(context);
    }

    public TableCellTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TableCellTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setEllipsisMode(int ellipsisMode) {
        // Must come before the super call, whose setText re-applies the current text and would
        // otherwise be skipped as unchanged.
        forceTextUpdate = true;
        super.setEllipsisMode(ellipsisMode);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (tracingEnabled)
            tracer.sizeStat.start();
        if (RenderStats.enabled)
            textTimer.start();
        // With the check off and no forced update, every text goes straight through without
        // clearing the cache or notifying the parent.
        if (!redundantTextCheck && !forceTextUpdate) {
            super.setText(text, type);
        } else {
            CharSequence oldText = getText();
            String oldTextStr = (oldText == null) ? "" : oldText.toString();
            String newTextStr = (text == null) ? "" : text.toString();
            // Equal texts are skipped unless nothing has been set yet or an update is forced,
            // which avoids layout and cache invalidation.
            if (!LogUtils.equalsIgnoreEmpty(newTextStr, oldTextStr) || !hasText || forceTextUpdate) {
                super.setText(text, type);
                hasText = true;
                onAction();
            } else {
                // unchangedTextCount counts skipped texts only while RenderStats is enabled, e.g.
                // setting 1.25 twice counts one.
                if (RenderStats.enabled)
                    unchangedTextCount++;
            }
            forceTextUpdate = false;
        }
        if (RenderStats.enabled)
            textTimer.stop();
        if (tracingEnabled)
            tracer.sizeStat.stop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (tracingEnabled)
            tracer.suffixStat.start();
        if (RenderStats.enabled)
            measureTimer.start();
        // A hit skips the whole measure, including FixedColumnTextView's width fitting; a miss
        // measures normally and stores the result.
        if (measureCacheEnabled) {
            String key = measureKey(widthMeasureSpec, heightMeasureSpec);
            // measure without the cache when it is not available
            if (measureCache == null) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                Point cachedMeasure = measureCache.get(key);
                if (cachedMeasure == null) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    Point measured = new Point(getMeasuredWidth(), getMeasuredHeight());
                    measureCache.put(key, measured);
                } else {
                    setMeasuredDimension(cachedMeasure.x, cachedMeasure.y);
                    if (RenderStats.enabled)
                        measureCacheHits++;
                }
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        if (RenderStats.enabled)
            measureTimer.stop();
        if (tracingEnabled)
            tracer.suffixStat.stop();
    }

    private String measureKey(int widthMeasureSpec, int heightMeasureSpec) {
        // Parts are appended with no separator, e.g. text 1.25, an EXACTLY width spec of size 200
        // (1073742024), height spec 0 and not highlighted give 1.2510737420240false.
        StringBuilder result = new StringBuilder(getText());
        result.append(widthMeasureSpec);
        result.append(heightMeasureSpec);
        result.append(isHighlighted());
        return result.toString();
    }

    @Override
    public void onAction() {
        // Called after each accepted text change, so the cache never serves a size measured for
        // older text.
        if (measureCache != null) {
           measureCache.clear(); // invalidate measure cache
        }
        if (getParent() instanceof ActionListener) {
            ((ActionListener) getParent()).onAction();
        }
    }

    @Override
    public int getBaseline() {
        final int baseline = super.getBaseline();
        // A baseline of -1 clears the cache and notifies the parent so the next measure pass
        // starts fresh; a log message is written only while recording.
        if (baseline == -1) {
            onAction();
            if (LogUtils.isRecording()) {
                LogUtils.logMessage(String.format("TableCellTextView: baseline=%s, invalidating measure cache. Painting text '%s'", baseline, getText()));
            }
        }
        return baseline;
    }

    public static void resetCounters() {
        // Clears the statistics shared by all instances.
        textTimer.reset();
        measureTimer.reset();
        measureCacheHits = 0;
        unchangedTextCount = 0;
    }

}
