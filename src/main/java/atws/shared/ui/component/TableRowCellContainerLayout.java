/*
 * Caches the measured size of a row cell container so that a measure pass with an already seen
 * pair of width and height specs reuses the stored size instead of measuring the children again.
 * onMeasure looks up a string key built from the two specs and, on a miss, measures through the
 * superclass and stores the result. Every add or remove of a child and every onAction call clears
 * the cache, so sizes are measured again after the content changes. Static flags switch caching
 * off for every instance, and static timers and counters, active only while RenderStats.enabled is
 * set, record how often measuring was skipped.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.ui.table.MeasurableLinearLayout;

import com.connection.util.DebugLog;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Reduces the number of onMeasure() calls for the container. If onMeasure() is called with a previously used width / height parameters pair, 
 * then the cached result is used.
 * 
 */
public class TableRowCellContainerLayout extends MeasurableLinearLayout implements ActionListener {

    /**
     * Global switch read on every measure pass; while false, each pass measures through the
     * superclass and nothing is read from or written to the cache.
     */
    public static boolean cacheEnabled = true;
    /**
     * Checked together with cacheEnabled; while true, every pass measures directly, but entries
     * already cached are kept for later passes.
     */
    public static boolean bypassCache = false;
    /**
     * Set while rows are animated: their sizes change every frame, so no cached size is used.
     */
    public static boolean animationInProgress = false;
    /**
     * Times each whole onMeasure call, whether it was served from the cache or not.
     */
    public static DebugLog measureTimer = new DebugLog();
    /**
     * Times only the real superclass measuring, so comparing it with measureTimer shows the time
     * the cache saves.
     */
    public static DebugLog superMeasureTimer = new DebugLog();
    /**
     * Counts passes whose result equals this instance's previous result; diffMeasuredDimCount
     * counts those that changed it.
     */
    public static int sameMeasuredDimCount;
    public static int diffMeasuredDimCount;
    public static int measureSkippedCount;
    
    /**
     * -1 cannot be a measured size, so the first counted pass always counts as different.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;    

    public TableRowCellContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TableRowCellContainerLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (RenderStats.enabled) {
            measureTimer.start();
        }
        // Any of the three switches sends the pass straight to the superclass at the else branch,
        // without touching the cache.
        if (cacheEnabled && !bypassCache && !animationInProgress) {
            String key = cacheKey(widthMeasureSpec, heightMeasureSpec);
            // Java runs the field initializer of mMeasureCache only after the superclass
            // constructor returns, so a measure during construction finds it null and measures
            // without caching.
            if (mMeasureCache == null) {
                measureSuper(widthMeasureSpec, heightMeasureSpec);
            } else {
                Point point = mMeasureCache.get(key);
                // A miss measures for real and stores the resulting size under the key, so the
                // next pass with the same specs takes the else branch.
                if (point == null) {
                    measureSuper(widthMeasureSpec, heightMeasureSpec);
                    point = new Point(getMeasuredWidth(), getMeasuredHeight());
                    mMeasureCache.put(key, point);
                } else {
                    // A hit must still report the size through setMeasuredDimension, as every
                    // onMeasure has to, but the children are not measured again in this pass.
                    setMeasuredDimension(point.x, point.y);
                    if (RenderStats.enabled) {
                        measureSkippedCount++;
                    }
                }
            }
            // Only compares this result with the previous one for this instance, whether it came
            // from the cache or not; it does not change what is measured.
            if (RenderStats.enabled) {
                int w = getMeasuredWidth();
                int h = getMeasuredHeight();
                if (w == lastWidth && h == lastHeight) {
                    sameMeasuredDimCount++;
                } else {
                    diffMeasuredDimCount++;
                    lastWidth = w;
                    lastHeight = h;
                }
            }
        } else {
            measureSuper(widthMeasureSpec, heightMeasureSpec);
        }
        if (RenderStats.enabled) {
            measureTimer.stop();
        }
    }

    /**
     * Runs the real LinearLayout measuring and, with RenderStats enabled, times it in
     * superMeasureTimer; both the caching and the bypass paths use it.
     */
    protected void measureSuper(int widthMeasureSpec, int heightMeasureSpec) {
        if (RenderStats.enabled) {
            superMeasureTimer.start();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (RenderStats.enabled) {
            superMeasureTimer.stop();
        }
    }

    /**
     * Clears the measure statistics.
     */
    public static void resetStats() {
        measureTimer.reset();
        superMeasureTimer.reset();
        sameMeasuredDimCount = 0;
        diffMeasuredDimCount = 0;
        measureSkippedCount = 0;
    }

    /**
     * Joins the two raw spec integers with an underscore, for example specs 500 and 0 give
     * "500_0"; the separator keeps pairs such as 1 and 23 apart from 12 and 3.
     */
    private static String cacheKey(int widthMeasureSpec, int heightMeasureSpec) {
        return widthMeasureSpec + "_" + heightMeasureSpec;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The cache is cleared after the child is added here and before adding in the other
        // overrides; either way it is empty before the next measure pass.
        super.addView(child, index, params);
        clearMeasureCache();        
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
        clearMeasureCache();
        return super.addViewInLayout(child, index, params);    
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        clearMeasureCache();        
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    @Override
    public void removeView(View view) {
        clearMeasureCache();
        super.removeView(view);        
    }

    @Override
    public void removeViewInLayout(View view) {
        clearMeasureCache();
        super.removeViewInLayout(view);                
    }

    @Override
    public void removeViewsInLayout(int start, int count) {
        clearMeasureCache();
        super.removeViewsInLayout(start, count);
    }

    @Override
    public void removeViews(int start, int count) {
        clearMeasureCache();        
        super.removeViews(start, count);        
    }

    @Override
    public void removeAllViewsInLayout() {
        clearMeasureCache();
        super.removeAllViewsInLayout();        
    }

    @Override
    public void onAction() {
        clearMeasureCache();
    }

    private void clearMeasureCache() {
        mMeasureCache.clear();
    }

    /**
     * Clears the same timers and counters as resetStats.
     */
    public static void resetCounters() {
        measureTimer.reset();
        superMeasureTimer.reset();
        sameMeasuredDimCount = 0;
        diffMeasuredDimCount = 0;
        measureSkippedCount = 0;
    }
    
    /**
     * Maps a spec-pair key to the size measured for it; the map is never trimmed, so it holds one
     * entry per distinct pair until the next clear.
     */
    private Map<String, Point> mMeasureCache = new HashMap<String, Point>();
}
