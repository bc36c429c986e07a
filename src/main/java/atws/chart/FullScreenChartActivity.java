/*
 * Hosts the full-screen chart. onCreateGuarded builds the ChartActivityLogic helper, which handles
 * the header, dialogs, saved state and chart listener. A ChartActivityController, reused from the
 * window or built lazily, holds the subscriptions and the presenter, and its host provider is what
 * the chart logic reaches through this ChartHost. Lifecycle hooks forward to the helper around the
 * base class steps, and chart callbacks either refresh the header or open the order editor.
 */
package atws.chart;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import app.LogUtils;

import atws.activity.base.BaseActivity;
import atws.activity.orders.OrderEditActivity;
import atws.app.AppRegistry;
import atws.app.R;
import atws.app.SessionClient;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.chart.ChartActivityLogic;
import atws.shared.chart.ChartHost;
import atws.shared.chart.ChartHostProvider;
import atws.shared.chart.ChartListener;
import atws.shared.chart.ChartTraderModel;
import atws.shared.util.ViewUtils;

import app.order.OrderReport;

import pricing.MarketRecord;

public class FullScreenChartActivity extends BaseActivity<ChartActivityController> implements ChartHost {

    private ChartActivityLogic chartHelper;
    private ChartActivityController chartController;

    @Override
    protected BaseSubscription getDefaultState() {
        return getChartController();
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        return AppRegistry.FullScreenChartKey;
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    /**
     * Created on first use. A controller held by the window is reused; otherwise a new one is
     * built from the helper's market record, the FullScreenChartKey state and the contract details
     * index from the intent.
     */
    protected ChartActivityController getChartController() {
        if (chartController == null) {
            final ChartActivityController component = getWindowComponent();
            if (component != null) {
                chartController = component;
            } else {
                // The index is -1 when the intent has no value for it, and the controller then
                // builds its own chart model instead of sharing one from contract details.
                final int contractIndex = getIntent().getIntExtra("atws.contractdetails.index", -1);
                chartController = new ChartActivityController(chartHelper.getMarketRecord(), getActivityState(), contractIndex);
            }
        }
        return chartController;
    }

    @Override
    public boolean isPortrait() {
        return super.isPortrait();
    }

    @Override
    public ChartHostProvider getHostProvider() {
        return getChartController().getHostProvider();
    }

    @Override
    protected void onCreateGuarded(final Bundle savedInstanceState) {
        disableWindowTitle();
        setContentView(R.layout.full_screen_chart);
        // The helper must exist before getChartController can build a new controller, because that
        // path reads chartHelper.getMarketRecord().
        chartHelper = new ChartActivityLogic();
        chartHelper.attach(this, getWindow().getDecorView());
    }

    @Override
    protected void resumeDelegate() {
        super.resumeDelegate();
        // After the base resume, stops any running animation on the presenter's chart.
        getChartController().getChartPresenter().getChart().cancelAnimations();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // The helper gets the first try, and a null result falls back to the base class.
        final Dialog d = chartHelper.createDialog(id, args);
        return d == null ? super.onCreateDialog(id, args) : d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        ChartActivityLogic.prepareDialog(id, dialog);
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void recycleRootIfNeeded() {
        // The helper is destroyed before the base class step runs.
        chartHelper.destroy();
        super.recycleRootIfNeeded();
    }

    @Override
    protected void onSaveState(final Bundle savedInstanceState) {
        super.onSaveState(savedInstanceState);
        // The helper writes its state into the same bundle after the base class has written its
        // own. Restore reads them back in the same order.
        chartHelper.saveState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        chartHelper.restoreState(savedInstanceState);
    }

    @Override
    public void onStateChanged(final MarketRecord stateHolder) {
        chartHelper.updateHeader();
    }

    @Override
    public ChartListener getChartDelegate() {
        return chartHelper.getChartListener();
    }

    @Override
    public void release() {
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public void clearActivityState() {
        BaseActivity.resetActivityState();
    }

    @Override
    protected boolean hasNavMenu() {
        return true;
    }

    public boolean isWideLayout() {
        // usesCustomTheme returns true in this class, so here the result equals
        // ViewUtils.isLargeScreen().
        return usesCustomTheme() && ViewUtils.isLargeScreen();
    }

    /** Orders are placed from the chart only where the session may enter orders. */
    @Override
    public boolean isTradingAllowed() {
        return SessionClient.getInstance().isOrderEntryAllowed();
    }

    /** The chart data arrived: the header shows the loaded contract. */
    @Override
    public void onChartLoaded() {
        chartHelper.updateHeader();
    }

    @Override
    public void openOrderEditor(final Double changedPrice, final OrderReport record) {
        // Debug-only logging of the changed price and the order report.
        if (ChartTraderModel.isDebug()) {
            LogUtils.logRecord(" openOrderEditActivity: changedPrice=" + changedPrice + "; record=" + record);
        }
        // Skipped while the menu is visible, so no editor opens over an open menu.
        if (!isMenuVisible()) {
            OrderEditActivity.launchEditor(this, record, Boolean.TRUE, changedPrice);
        }
    }
}
