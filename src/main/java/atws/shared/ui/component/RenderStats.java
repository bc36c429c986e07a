/*
 * Gathers timing and counter summaries kept as static fields by table, quote and chart classes
 * into one log message, and resets them. startTime marks the start of the measured interval, so
 * logAndReset logs the time since the last reset and starts a new interval. Every member is
 * static, and enabled is not read in this class.
 */
package atws.shared.ui.component;

import app.LogUtils;

import atws.shared.activity.quotes.AbstractQuoteTable;
import atws.shared.chart.ChartView;
import atws.shared.ui.table.TableCellTextView;

public class RenderStats {
    public static boolean enabled;
    public static long startTime = System.nanoTime();


    public static void logStats(final String message) {
        // Converts nanoseconds to float milliseconds, e.g. 2,500,000 ns gives 2.5 ms.
        float elapsedMillis = (float) (System.nanoTime() - startTime) / 1000000;
        String statsMessage = message + ": (" + elapsedMillis + " ms) " +
                "\n TableRowCellContainerLayout.measure" + TableRowCellContainerLayout.measureTimer.getSummary() +
                "\n TableRowCellContainerLayout.superMeasure" + TableRowCellContainerLayout.superMeasureTimer.getSummary() +
                "\n TableRowCellContainerLayout.sameMesuredDim=" + TableRowCellContainerLayout.sameMeasuredDimCount +
                "\n TableRowCellContainerLayout.diffMesuredDim=" + TableRowCellContainerLayout.diffMeasuredDimCount +
                "\n TableRowCellContainerLayout.measureSkipped=" + TableRowCellContainerLayout.measureSkippedCount +
                "\n TableCellTextView.setTextStat" + TableCellTextView.textTimer.getSummary() +
                "\n TableCellTextView.measure" + TableCellTextView.measureTimer.getSummary() +
                "\n TableCellTextView.measureSkipped=" + TableCellTextView.measureCacheHits +
                "\n TableCellTextView.setTextSkipped=" + TableCellTextView.unchangedTextCount +
                "\n BaseQuotesAdapter.notifyChange=" + AbstractQuoteTable.notifyChangeTimer.getSummary() +
                "\n BaseQuotesAdapter.notifyChangeUi=" + AbstractQuoteTable.notifyChangeUiTimer.getSummary() +
                "\n BaseQuotesAdapter.invisibleRowUpdate=" + AbstractQuoteTable.invisibleRowUpdateCount +
                "\n TableCellTextView.setTextSkipped=" + TableCellTextView.unchangedTextCount +
                "\n ChartView.draw=" + ChartView.drawProfiler.getSummary() +
                "\n";
        LogUtils.logFailure(statsMessage);
    }

    public static void resetStats() {
        TableRowCellContainerLayout.resetStats();
        TableCellTextView.resetCounters();
        AbstractQuoteTable.resetStats();
        ChartView.resetStats();
        // The clock restarts last, so the next interval does not include the reset work.
        startTime = System.nanoTime();
    }

    /**
     * Logging comes before resetting, so the message covers the interval that just ended.
     */
    public static void logAndReset(final String message) {
        logStats(message);
        resetStats();
    }
}
