/*
 * Holds four stat counters for one view and draws their totals as a small line of text at the
 * view's top or bottom edge. Every instance registers a reset action in a static list, so resetAll
 * clears all registered displays at once until toggleEnabled empties that list.
 */
package atws.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.LogUtils;
import atws.shared.util.ViewUtils;
import com.connection.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class UiStatDisplay {

    private static List<Runnable> resetListeners = new ArrayList<>();
    /**
     * Read only by the create factories, so changing it affects displays made afterwards, not
     * existing ones.
     */
    public static boolean enabled = false;

    public DebugLog dataStat = new DebugLog();
    public DebugLog modelStat = new DebugLog();
    public DebugLog lineStat = new DebugLog();
    public DebugLog indexStat = new DebugLog();

    public Paint textPaint;

    public UiStatDisplay(int color) {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(color);
        // Seven density-scaled units, so the text keeps the same physical size across screens.
        textPaint.setTextSize(ViewUtils.getDensity() * 7F);
        resetListeners.add(new Runnable() {
            @Override
            public void run() {
                reset();
            }
        });
    }

    public static UiStatDisplay create(int color) {
        return enabled ? new UiStatDisplay(color) : null;
    }

    public void reset() {
        dataStat.reset();
        modelStat.reset();
        lineStat.reset();
        indexStat.reset();
    }

    public void draw(Canvas canvas, View table) {
        drawStats(canvas, table, true);
    }

    public void drawStats(Canvas canvas, View table, boolean bottom) {
        int x = table.getScrollX() + 1;
        // Scroll offsets keep the text in the visible area; for example, a height of 200 and a
        // scroll of 0 put the baseline at y 195 when bottom is true.
        int y = table.getScrollY() + (bottom ? table.getHeight() - 5 : (int) (ViewUtils.getDensity() * 10));
        canvas.drawText(describe(), x, y, textPaint);
    }

    public String describe() {
        return "d:" + dataStat.total + modelText() + " l:" + lineStat.total + " i:" + indexStat.total;
    }

    protected String modelText() {
        return " m:" + modelStat.total;
    }

    public static void resetAll() {
        for (Runnable runnable : resetListeners) {
            runnable.run();
        }
        LogUtils.logFailure("UiStatDataNano.reset done for " + resetListeners.size() + " listeners");
    }

    public static void toggleEnabled() {
        enabled = !enabled;
        // Displays registered before the toggle are dropped, so resetAll no longer reaches them.
        resetListeners.clear();
    }
}
