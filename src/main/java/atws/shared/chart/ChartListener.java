package atws.shared.chart;

import android.view.MotionEvent;

import charting.ChartSettings;
import contract.ComboContract;

/**
 * Callbacks from the chart engine to the view that draws it.
 */
public interface ChartListener {
    void onBitmapReady2(ChartSettings settings, ChartPaintData data);

    void showProgress(String msg, ChartSettings settings);

    boolean isContractSupported(ComboContract combo);

    int getChartWidth();

    int getChartHeight();

    ChartStyle2 getStyle();

    void onChartTouch(ChartTraderLine selectedLine, MotionEvent event);
}
