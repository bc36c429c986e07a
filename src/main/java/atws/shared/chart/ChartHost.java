/*
 * Callbacks the chart logic needs from its screen: the activity and intent, trading permission,
 * host provider, load notification and order editing.
 */
package atws.shared.chart;

import android.app.Activity;
import android.content.Intent;

import atws.shared.activity.base.ChartPresenter;
import atws.shared.state.StateListener;
import app.order.OrderReport;

public interface ChartHost extends ChartPresenter.ChartDelegateHolder, StateListener {
    void onChartLoaded();

    void openOrderEditor(Double changedPrice, OrderReport orderRecord);

    boolean isTradingAllowed();

    ChartHostProvider getHostProvider();

    Intent getIntent();

    Activity getActivity();
}
