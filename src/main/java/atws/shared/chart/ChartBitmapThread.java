/*
 * Renders one chart frame into a bitmap on its own thread. run reads the target size and color
 * scheme from the ChartListener, draws through the supplied ChartPaintData, and passes a new
 * ChartPaintData holding the bitmap and painter to onChartData. Any exception or out-of-memory
 * error is reported through onChartMessage instead. The finally block clears the listener, request
 * and paint data, so the finished thread holds none of them.
 */
package atws.shared.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import chart.TimeSeriesKey;
import contract.ComboContract;
import timeseries.TimeSeriesData;

public class ChartBitmapThread extends Thread {
    private final float scale;
    private final ComboContract subscription;
    private ChartListener controller;
    private ChartPaintData chartData;
    private TimeSeriesData request;

    public ComboContract getSubscription() {
        return subscription;
    }

    /**
     * Works only while chartData is still set, since run clears it in its finally block.
     */
    public void cancel() {
        chartData.releasePainter();
    }

    public ChartBitmapThread(ChartListener controller, TimeSeriesData request, ComboContract subscription, ChartPaintData chartData, float s) {
        this.controller = controller;
        this.chartData = chartData;
        this.request = request;
        this.subscription = subscription;
        scale = s;
        setName("ChartBitmapThread " + subscription);
    }

    @Override
    public void run() {
        final TimeSeriesKey key = request.getKey();
        try {
            int chartWidth = controller.getChartWidth();
            int chartHeight = controller.getChartHeight();

            // Returning here still runs the finally block and the finish log, but no callback
            // reaches the listener.
            if (chartWidth <= 0 || chartHeight <= 0 || !controller.isAvailableFor(subscription)) {
                return;
            }
            ChartColorScheme style = controller.getChartMode();
            // Filled styles need alpha, so they get four bytes per pixel, while others use two: an
            // 800 by 400 chart takes 1,280,000 bytes versus 640,000.
            Bitmap.Config colors = style.isFilled()
                    ? Bitmap.Config.ARGB_8888
                    : Bitmap.Config.RGB_565;
            Bitmap image = Bitmap.createBitmap(chartWidth, chartHeight, colors);
            Canvas canvas = new Canvas(image);
            // A result is delivered only when draw returns false. On true, no callback is made
            // from here.
            if (!chartData.draw(canvas, chartWidth, chartHeight, style, scale)) {
                final ChartPaintData dataResponse = new ChartPaintData(image, chartData.getPainter(), null);
                controller.onChartData(key, dataResponse);
            }
        } catch (Exception e) {
            LogUtils.logError("Failed to show chart data", e);
            controller.onChartMessage(ChartPanel.unableToRetrieveText, key);
        } catch (OutOfMemoryError err) {
            LogUtils.logError("Failed to show chart data OutOfMemoryError", err);
            ViewUtils.releaseMemory();
            controller.onChartMessage(ResourceLookup.getString(AppResources.StringRes.CHART_LOW_MEMORY), key);
        } finally {
            controller = null;
            request = null;
            chartData = null;
        }
        // The key was read before the try, so it is still usable here after the fields are
        // cleared.
        LogUtils.logMessage("ChartBitmapThread finished: " + key.getSource());
    }
}
