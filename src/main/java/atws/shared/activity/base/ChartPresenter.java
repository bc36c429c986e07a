/*
 * Builds and shows a price chart for one contract's market record, and hands it to a chart
 * listener (the delegate) supplied by the bound activity or fragment host. When the subscribed
 * contract changes, buildChartRequest turns stored chart preferences and the record's access
 * policy into a TimeSeriesKey. loadChart sends that key to the status holder, and the inner
 * TimeSeriesProcessor receives series or status updates, drops those whose key is not the current
 * one, and renders the rest into paint data or status text for the delegate. Many state changes
 * are posted to WorkerSubsystem instead of running on the caller's thread. Live orders from a
 * LiveOrdersData model are copied on each change and synced into the chart trader model before
 * repainting, and ChartSubscription waits for the study configuration, showing a loading state
 * after 300 ms.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.ListView;

import app.LogUtils;
import app.ObjectVector;
import app.allocation.Account;
import app.dispatch.StudyConfigListener;
import app.rows.RowList;

import atws.activity.base.DialogFragmentHost;
import atws.shared.AppResources;
import atws.shared.app.WorkerSubsystem;
import atws.shared.activity.liveorders.LiveOrdersData;
import atws.shared.chart.ChartBitmapThread;
import atws.shared.chart.ChartListener;
import atws.shared.chart.ChartPaintData;
import atws.shared.chart.ChartPainter;
import atws.shared.chart.ChartSettingsHelper;
import atws.shared.chart.ChartColorScheme;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.chart.StudyChartHelper;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.table.TableModelAdapter;

import chart.AccessPolicy;
import chart.ChartType;
import chart.StudyManager;
import chart.TimeSeriesKey;

import contract.ComboContract;

import pricing.MarketRecord;
import pricing.PriceRule;
import pricing.TradingControl;

import timeseries.PanDirection;
import timeseries.RowType;
import timeseries.TimeSeriesData;
import timeseries.TimeSeriesListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keyed by the contract, with the market record as the subscription parameter; implementing
 * ChartListener lets renderChart and bitmap threads report paint data back through onChartData,
 * which checks the key before passing it on.
 */
public class ChartPresenter<T extends Activity> extends KeyedSubscriber<T, ComboContract, MarketRecord> implements ChartListener {

    // shown instead of the chart when there are no bars
    private static final String noChartText = ResourceLookup.getString(AppResources.StringRes.NO_CHART_AVAILABLE);

    public static boolean chartEnabled = false;
    /**
     * When true, renderChart draws on a ChartBitmapThread instead of passing paint data straight
     * to onChartData; being static, it applies to every presenter at once.
     */
    public static boolean bitmapMode = false;

    /**
     * Used as the state binder for the timer and loading states, for postCheckStates, and as the
     * context when the maximum bar count is computed.
     */
    private final ActivityStateHolder host;
    /**
     * Passed to the processor with every key and to full paint data, so one presenter renders
     * either full-screen or inline, never both.
     */
    private final boolean fullScreen;
    private final ChartTraderModel chart;
    /**
     * Starts from the application resources and is replaced by the bound activity's dimension; it
     * feeds the maximum bar count of each request and the bitmap thread.
     */
    private int fontSize = (int) ResourceLookup.getDimension(AppResources.DimenRes.chart_font_size);
    /**
     * Message shown in place of the chart (loading, no data, server text); null while a chart is
     * shown. loadChart repaints on an equal key only when this or chartData is non-null.
     */
    private String statusText;

    /**
     * Last study-config request; subscribeThen replaces it only after it was canceled or
     * dismissed.
     */
    private ChartPresenter<T>.ChartSubscription subscription;
    /**
     * Added to the chart model when an activity is bound and removed on unbind, so touches are
     * forwarded only while a delegate exists.
     */
    private final ChartTraderModel.LineListener touchListener;
    /**
     * Receives paint data and provides chart size and colours; null whenever no host is bound, in
     * which case pushes are skipped and size queries return 0.
     */
    private ChartListener delegate;

	/**
	 * Series for the current key; cleared when a new key is requested and on resubscribe, and it
	 * is the source of the price rule used for order syncing.
	 */
	private TimeSeriesData chartData;
    /**
     * Size of the last render; detachDelegate zeroes both, so after rebinding any positive size
     * differs and an equal-key request repaints.
     */
    private int lastWidth;
    private int lastHeight;
    /**
     * Set only while renderChart runs in bitmap mode; cancelBitmapThread stops it before any new
     * render or request.
     */
    private ChartBitmapThread bitmapThread;

    private LiveOrdersData ordersModel;
    /**
     * Written by the orders listener and read on the worker, hence volatile; each change replaces
     * it with a new ObjectVector rather than editing it.
     */
    private volatile ObjectVector ordersCopy;
    /**
     * True only when this presenter called subscribe on the orders model, so doSubscribe
     * unsubscribes only a subscription it started itself.
     */
    private boolean ordersSubscribed;
    private Runnable ordersListener;

    /**
     * Holds the key of the active request and is also the listener passed with every chart
     * request; doSubscribe removes it from the status holder.
     */
    private final ChartPresenter<T>.TimeSeriesProcessor processor = new TimeSeriesProcessor();

    public ChartTraderModel getChart() {
        return chart;
    }

    public LiveOrdersData getOrdersModel() {
        return ordersModel;
    }

    /** The chart trader model the presenter draws into; the same as getChart. */
    public ChartTraderModel chartModel() {
        return chart;
    }

    public ChartTraderModel getChartTraderModel() {
        return chart;
    }

    /** The market record of the charted contract, or null before one is attached. */
    public MarketRecord getMarketRecord() {
        return getParam();
    }

    public MarketRecord getRecord() {
        return getParam();
    }

    /** Charts the given contract's record from now on. */
    public void attachRecord(ComboContract key, MarketRecord record) {
        updateAndSubscribe(key, record);
    }

    /** The chart view was laid out again; the chart is requested for the new size. */
    public void onLayout() {
        requestChartUpdate();
    }

    /** Shows these orders on the chart; the same as setOrdersModel. */
    public void setLiveOrders(LiveOrdersData orders) {
        setOrdersModel(orders);
    }

    protected static TradingControl getApi() {
        return TradingControl.getInstance();
    }

    /**
     * Creates a fresh ChartTraderModel for the given mode.
     */
    public ChartPresenter(ActivityStateHolder host, boolean fullScreen,
                          final ChartView.ChartMode chartMode) {
        this(host, fullScreen, new ChartTraderModel(chartMode));
    }

    /**
     * The touch listener repaints the current data on every line change and forwards the touch to
     * the delegate only when a line was hit and a delegate is bound.
     */
    public ChartPresenter(ActivityStateHolder host, final boolean fullScreen, ChartTraderModel chart) {
        this.host = host;
        this.fullScreen = fullScreen;
        touchListener = new ChartTraderModel.LineListener() {
            @Override
            public void onLineChanged(ChartTraderLine line, MotionEvent event) {
                // renderChart does nothing while chartData or the processor key is null, so
                // touches before data arrives only reach the delegate.
                renderChart(chartData);
                if (line != null && delegate != null) {
                    delegate.onChartTouch(line, event);
                }
            }
        };
        this.chart = chart;
        // Runs after the chart field is set, because setRealtime writes to the chart model.
        applyPersistentSettings();
    }

    private void applyPersistentSettings() {
        // Live orders are shown only when an allocation is active and the user preference is on;
        // either being false hides them.
        setRealtime(TradingControl.getInstance().getReadOnlyState().hasActiveAllocation() && AppPreferences.instance.isShowLiveOrders());
    }

    /**
     * The flag is set on the chart at once, while the order sync is posted; the sync does nothing
     * until chart data provides a price rule.
     */
    public void setRealtime(boolean realtime) {
        chart.setShowLiveOrders(realtime);
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                syncWithOrdersModel();
            }
        });
    }

    @Override
    public void onActivityBound(final T activity) {
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof ChartDelegateHolder) {
                    delegate = ((ChartDelegateHolder) activity).getChartDelegate();
                    applyActivityResources(activity);
				}
            }
        });
    }

    @Override
    public void onActivityUnbound(T activity) {
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                detachDelegate();
            }
        });
    }

    @Override
    public void onActivityStart(final DialogFragmentHost fragmentHost) {
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (fragmentHost instanceof DelegateProvider) {
                    delegate = ((DelegateProvider) fragmentHost).getChartDelegate();
                    applyActivityResources(fragmentHost.getActivity2());
                }
            }
        });
    }

    @Override
    public void onActivityStop(final DialogFragmentHost fragmentHost) {
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                detachDelegate();
            }
        });
        // The superclass stop runs immediately, while the delegate detach is only posted and so
        // happens later on the worker.
        super.onActivityStop(fragmentHost);
    }

    /**
     * Runs on the worker after the delegate is set, so the chart request it ends with can read the
     * delegate's size.
     */
    private void applyActivityResources(Activity activity) {
        fontSize = (int) activity.getResources().getDimension(AppResources.DimenRes.chart_font_size);
        chart.addListener(touchListener);
        applyPersistentSettings();
        requestChartUpdate();
    }

    /**
     * Zeroing the size means the next request with an unchanged key still repaints, since any
     * non-zero width then differs.
     */
    private void detachDelegate() {
        chart.removeListener(touchListener);
        delegate = null;
        lastHeight = 0;
        lastWidth = 0;
    }

    @Override
    protected void onSubscriptionChanged() {
        chart.setContract(getParam());
        if (ordersModel != null && !ordersModel.isSubscribed()) {
            ordersModel.subscribe();
            ordersSubscribed = true;
        }
        requestChartUpdate();
        requestAlerts();
    }

    @Override
    protected void doSubscribe(ComboContract key) {
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                cancelBitmapThread();
                getApi().getStatusHolder().removeListener(processor);
                processor.setKey(null, fullScreen);
                statusText = null;
                chartData = null;
            }
        });
        stopRealtimePainting();
        if (ordersSubscribed && ordersModel != null && ordersModel.isSubscribed()) {
            ordersModel.unsubscribe();
            ordersSubscribed = false;
        }
    }

    /**
     * Combines stored preferences with the record's access policy; a stored chart type or period
     * that the policy does not allow is replaced by an allowed one rather than sent as is.
     */
    public TimeSeriesKey buildChartRequest() {
        String source = getParam().getLastSource();

        AccessPolicy marketData = getParam().getAccessPolicy();

        String chartMode = AppPreferences.instance.getChartType();
        String defaultPeriod = AppPreferences.instance.getChartPeriod();
        String barSize = AppPreferences.instance.getChartBarSize();
        // Adjustment is requested only when both the preference and the policy's flag are true.
        boolean adjust = AppPreferences.instance.isChartOrth() && marketData.getBooleanFlag();
        boolean values = AppPreferences.instance.isChartIndicators();
        boolean aliases = AppPreferences.instance.isChartAnnotations();

        String name = marketData.resolveName(source);
        // Study bar sizes are fetched only for the policy's default name, and getBarSizes returns
        // null unless its own conditions hold.
        List<String> barSizes = marketData.isDefaultName(name) ? getBarSizes(source) : null;

        ChartType defaultAdjustment;
        // A locked source defaults to a line chart, any other to bars.
        if (marketData.isLocked(source)) {
            defaultAdjustment = ChartType.LINE;
        } else {
            defaultAdjustment = ChartType.BAR;
        }

        ChartType adjustment;
        if (chartMode != null) {
            adjustment = ChartType.fromName(chartMode);
        } else {
            adjustment = defaultAdjustment;
        }
        // fromName can return null for an unknown stored name, which also falls back to the
        // default type.
        if (adjustment == null) {
            adjustment = defaultAdjustment;
        }

        List<String> candidates = marketData.getCandidates(source);
        List<String> periods = marketData.getAllowed(source);
        boolean chartAllowed = marketData.isLocked(source);
        // Example: a locked source with candidates ["5min"] gives false, with ["5min","1h"] true;
        // any source that is not locked gives true.
        boolean customBarAllowed = candidates.size() > 1 || !chartAllowed;

        // && binds tighter than ||, so bar-size mode is chosen when the source is not locked, or
        // when custom bars are allowed and a bar size is stored. Example: locked, two candidates,
        // stored "5min" gives bar mode; stored "" gives period mode.
        if (!chartAllowed || customBarAllowed && LogUtils.isNotEmpty(barSize)) {
            defaultPeriod = null;
            if (adjustment == ChartType.LINE) {
                adjustment = ChartType.BAR;
            }
            // A stored size that is still a candidate is kept; otherwise pickBarSize chooses one,
            // and it throws IllegalArgumentException when there are no candidates.
            if (LogUtils.isEmptyText(barSize) || !candidates.contains(barSize)) {
                barSize = pickBarSize(barSize, candidates);
            }
        } else {
            barSize = null;
            if (LogUtils.isEmptyText(defaultPeriod) || !periods.contains(defaultPeriod)) {
                // Falls back to the last allowed period; the allowed list must not be empty here,
                // or get(-1) throws IndexOutOfBoundsException.
                defaultPeriod = periods.get(periods.size() - 1);
            }
            // In this branch the source is locked, so customBarAllowed is false only with at most
            // one candidate; a line chart is then forced, as it is for a period the source does
            // not permit.
            if (!customBarAllowed || !marketData.isPermitted(source, defaultPeriod)) {
                adjustment = ChartType.LINE;
            }
        }

        String[] valueKeys = values ? marketData.listValues(source).toStringArray() : null;
        String[] aliasKeys = aliases ? marketData.getAliasKeys().toStringArray() : null;

        // Pan is always NONE here; panned keys come only from applyTimePeriod.
        return new TimeSeriesKey(getKey(), name, defaultPeriod, barSize, adjustment, valueKeys, aliasKeys, barSizes, adjust, StudyChartHelper.isSubscriptionChanger(source), PanDirection.NONE);
    }

    public static List<String> getBarSizes(String source) {
        // Returns null unless a source is given, the build is a test build and chart studies are
        // enabled in preferences.
        return source != null && getApi().getReadOnlyState().isTestBuild() && AppPreferences.instance.isChartStudies() ? StudyManager.getStudyValues(source) : null;
    }

    /**
     * Passes employMemory false, so the stored period and bar size stay unchanged, though the
     * chart type is still saved by loadChart.
     */
    public void requestChartUpdate() {
        loadChart(buildChartRequest(), false);
    }

    /**
     * Does nothing for a combo with legs. With employMemory the key's name and bar size are
     * written to preferences, so the next buildChartRequest starts from them.
     */
    public void loadChart(final TimeSeriesKey key, boolean employMemory) {

        ComboContract combo = key.getSource();
        if (combo == null || !combo.hasLegs()) {

            String name = key.getName();
            if (LogUtils.isNotEmpty(name) && employMemory) {
                AppPreferences.instance.setChartPeriodChanger("SUBSCRIPTION_CHANGER");
                AppPreferences.instance.setChartPeriod(name);
            }
            if (employMemory) {
                AppPreferences.instance.setChartBarSize(key.getBarSize());
            }
            // The chart type is saved on every call that gets this far, whether or not memory is
            // employed.
            AppPreferences.instance.setChartType(key.getAdjustment().getName());

            WorkerSubsystem.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // Size comes from the delegate on the worker and is 0 when none is bound,
                    // which makes a later repaint show the no-chart text.
                    int workWidth = getChartWidth();
                    int workHeight = getChartHeight();

                    if ( TradingControl.isLoginPending() ) {
                        LogUtils.logValue( "Subscribe to chart:", true );
                    }

                    TimeSeriesKey current = processor.getKey();
                    // A panned key is requested straight away without changing the processor key,
                    // the status text or the current data.
                    if (key.getPan().isSet()) {
                        requestChartData();
                    } else if (LogUtils.equalsNullSafe(key, current)) {

                        if ( TradingControl.isLoginPending() ) {
                            LogUtils.logValue("Chart keys are equal:" + key.getFullKey(), true);
                        }

                        if (delegate != null) {
                            if (chartData != null || statusText != null) {
                                // Repaints only when the size or chart type changed. Example:
                                // rotating from 800x400 to 400x800 changes the width, so the
                                // bitmap thread is cancelled, the new size stored and the data
                                // re-rendered.
                                if (lastHeight != workHeight || lastWidth != workWidth || key.getAdjustment() != current.getAdjustment()) {
                                    processor.setKey(key, fullScreen);
                                    if ( TradingControl.isLoginPending() ) {
                                        if ( lastWidth != workWidth ) {
                                            LogUtils.logValue( "Chart width changed form:"  + lastWidth + " to:" + workWidth, true );
                                        } else if ( lastHeight != workHeight ) {
                                            LogUtils.logValue( "Chart height changed form:"  + lastHeight + " to:" + workHeight, true );
                                        } else {
                                            LogUtils.logValue( "Chart bitmap is empty", true );
                                        }
                                    }
                                    cancelBitmapThread();
                                    lastWidth = workWidth;
                                    lastHeight = workHeight;
                                    if (chartData != null) {
                                        // No bars, or a zero size, shows the no-chart text instead
                                        // of painting.
                                        if (chartData.getBarCount() <= 0 || lastWidth <= 0 || lastHeight <= 0) {
                                            statusText = noChartText;
                                        } else {
                                            renderChart(chartData);
                                        }
                                    }
                                    if (statusText != null) {
                                        pushStatusText();
                                    }
                                }
                            }
                        } else {
                            if ( TradingControl.isLoginPending() ) {
                                LogUtils.logValue( "Delegate is null", true );
                            }
                        }
                    } else {
                        if ( TradingControl.isLoginPending() ) {
                            LogUtils.logValue( "New chart data requested for period:" + key.getFullKey(), true );
                        }

                        // The processor key is set before the request is sent, so callbacks for
                        // this key pass the equality check; the loading text replaces any old
                        // chart until data arrives.
                        processor.setKey(key, fullScreen);
                        cancelBitmapThread();
                        statusText = ResourceLookup.getFormattedString(AppResources.StringRes.LOADING_X, key.getLabel());
                        chartData = null;
                        pushStatusText();
                        requestChartData();
                    }
                }

                // Marks orders pending first, so the next series update for this request resyncs
                // the price rule once.
                private void requestChartData() {
                    processor.markOrdersPending();
                    // The bar count is capped by what the painter can fit, given the host, font
                    // size and key name.
                    getApi().getStatusHolder().requestChart(key, ChartPainter.getMaxBarsCount(host.getHost(), fontSize, key.getName()), RowType.QUOTE_DETAILS, processor);
                }
            });
        }
    }

    private void pushChartData(ChartPaintData data) {
        if (delegate != null) {
            // Sends under the current processor key, not under the data's own key.
            delegate.onChartData(processor.getKey(), data);
        }
    }

    private void pushStatusText() {
        pushStatusForRequest(processor.getKey(), statusText);
    }

    private void pushStatusForRequest(TimeSeriesKey key, String text) {
        if (delegate != null) {
            delegate.onChartData(key, new ChartPaintData(text));
        }
    }

    private void cancelBitmapThread() {
        // Only an alive thread is cancelled and released; a finished thread's reference stays
        // until the next render replaces it.
        if (bitmapThread != null && bitmapThread.isAlive()) {
            bitmapThread.cancel();
            bitmapThread.interrupt();
            bitmapThread = null;
        }
    }

    @Override
    public int getChartHeight() {
        // The delegate is read once into a local, so the null check and the call use the same
        // listener.
        ChartListener listener = delegate;
        return listener != null ? listener.getChartHeight() : 0;
    }

    @Override
    public int getChartWidth() {
        ChartListener listener = delegate;
        return listener != null ? listener.getChartWidth() : 0;
    }

    @Override
    public boolean isAvailableFor(ComboContract key) {
        ChartListener listener = delegate;
        // With no delegate every contract counts as available.
        return listener != null ? listener.isAvailableFor(key) : true;
    }

    @Override
    public ChartColorScheme getChartMode() {
        ChartListener listener = delegate;
        // With no delegate the dark colour scheme is used.
        return listener != null ? listener.getChartMode() : ChartColorScheme.darkStyle;
    }

    @Override
    public void onChartData(final TimeSeriesKey key, final ChartPaintData data) {
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (LogUtils.equalsNullSafe(key, processor.getKey())) {
                    statusText = data.getStatusText();
                    pushChartData(data);
                }
            }
        });
    }

    @Override
    public void onChartMessage(final String text, final TimeSeriesKey key) {
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (LogUtils.equalsNullSafe(key, processor.getKey())) {
                    statusText = text;
                    pushStatusText();
                }
            }
        });
    }

    @Override
    public void onChartTouch(final ChartTraderLine line, MotionEvent event) {
    }

    /**
     * Indicators are prepared only when the key has tags. The data is normalized before its bars
     * are counted, and zero bars give the no-chart text instead of a painter.
     */
    private void renderChart(TimeSeriesData data) {
        TimeSeriesKey key = processor.getKey();
        if (key != null && data != null) {

            String[] tags = key.getTags();
            boolean prepareIndicators = tags != null && tags.length > 0;
            data.normalize();

            ChartPaintData paintData;
            if (data.getBarCount() > 0) {
                ChartPainter painter = new ChartPainter(data, prepareIndicators, key.getAdjustment(), false, chart);
                paintData = new ChartPaintData.FullChartPaintData(painter, prepareIndicators, fullScreen, true);
            } else {
                statusText = noChartText;
                paintData = new ChartPaintData(statusText);
            }

            if (bitmapMode) {
                // The bitmap thread gets the presenter as its listener and the subscription key,
                // not the time series key.
                bitmapThread = new ChartBitmapThread(this, data, getKey(), paintData, fontSize);
                bitmapThread.start();
                if ( TradingControl.isLoginPending() ) {
                    LogUtils.logValue( "Bitmap thread started:" + key.getSource() + " " + data.getTimePeriod(), true );
                }
            } else {
                // The data's own key is passed, so onChartData drops paint data for a series that
                // is no longer current.
                onChartData(data.getKey(), paintData);
                if ( TradingControl.isLoginPending() ) {
                    LogUtils.logValue( "Will use realtime chart painting:" + key.getSource() + " " + data.getTimePeriod(), true );
                }
            }
        }
    }

    /**
     * Re-requests the current name and bar size with a backward pan, which loadChart sends
     * straight to the server.
     */
    public void refreshChart() {
        applyTimePeriod(null, true);
    }

    /**
     * The value is used as a bar size when the current request is in bar-size mode and as a period
     * otherwise.
     */
    public void changeBarSize(String barSize) {
        applyTimePeriod(barSize, false);
    }

    /**
     * Example: in bar mode changeBarSize("1h") gives copyWith(null, "1h", NONE); in period mode
     * the same call gives copyWith("1h", null, NONE) and stores "1h" as the default period.
     */
    private void applyTimePeriod(String barSize, boolean refresh) {
        String period = null;
        TimeSeriesKey k = buildChartRequest();
        String time;
        PanDirection direction = PanDirection.NONE;
        if (refresh) {
            direction = PanDirection.BACKWARD;
            period = k.getBarSize();
            time = k.getName();
        } else if (k.getBarSize() != null) {
            time = null;
            period = barSize;
        } else {
            time = barSize;
        }
        // When neither a period nor a bar size results, only a failure is logged and no chart is
        // requested.
        if (LogUtils.isEmptyText(time) && LogUtils.isEmptyText(period)) {
            LogUtils.logFailure("TimeSeries & Bar Size selector failed to select proper value:" + barSize);
        } else {
            if (LogUtils.isNotEmpty(time)) {
                AppPreferences.instance.setDefaultFullChartPeriod(time);
                AppPreferences.instance.setChartPeriod(time);
            }
            // employMemory is true, so loadChart also stores the new name and bar size.
            loadChart(k.copyWith(time, period, direction), true);
        }
    }

    /**
     * The previous listener is removed first; lod must not be null, since a listener is added to
     * it.
     */
    public void setOrdersModel(LiveOrdersData lod) {
        unsubscribeOrders();
        ordersModel = lod;
        ordersListener = new Runnable() {
            @Override
            public void run() {
                // chartData is read once; the repaint is posted only when data existed at the time
                // of the change.
                TimeSeriesData chartModelData = chartData;
                RowList orders = ordersModel.getRowList();
                if (ChartTraderModel.isDebug()) {
                    LogUtils.logRecord("orders changed (num=" + orders.size() + ") - chart repaint? m_data=" + chartModelData);
                }
                // Snapshotting the rows lets the worker sync from a list the orders model no
                // longer changes.
                ordersCopy = new ObjectVector(orders);
                if (chartModelData != null) {
                    WorkerSubsystem.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            syncWithOrdersModel();
                            renderChart(chartData);
                        }
                    });
                }
            }
        };
        lod.addListener(ordersListener);
    }

    /**
     * Removes the listener but keeps the model and listener fields, so syncWithOrdersModel can
     * still use the last copy.
     */
    private void unsubscribeOrders() {
        if (ordersListener != null && ordersModel != null) {
            ordersModel.removeListener(ordersListener);
        }
    }

    public void releaseOrders() {
        unsubscribeOrders();
    }

    /**
     * The volatile copy is read once, so the checks and the sync use the same list. Syncing needs
     * a price rule from chart data, an orders model and a copy; any one missing is only logged.
     */
    private void syncWithOrdersModel() {
        ObjectVector ordersCopy = this.ordersCopy;
        PriceRule pr = getPriceRule();
        if (pr != null) {
            if (ordersModel != null) {
                if (ordersCopy != null) {
                    chart.syncWithOrders(ordersCopy, pr);
                } else {
                    LogUtils.logVerbose("syncWithOrdersModel() no ordersCopy - ignore");
                }
            } else {
                LogUtils.logVerbose("syncWithOrdersModel() no ordersModel ignore");
            }
        } else {
            LogUtils.logVerbose("syncWithOrdersModel() no priceRule - ignore");
        }
    }

    private void refreshPriceRule() {
        chart.resyncOrders();
    }

    public PriceRule getPriceRule() {
        // Null until chart data arrives for the current key.
        return chartData != null ? chartData.getData().getPriceRule() : null;
    }

    /**
     * Alerts are subscribed only when an account exists; the display name and description are read
     * only for the debug log.
     */
    private void requestAlerts() {
        Account account = getApi().getAccount();
        if (account != null) {
            String shortSymbol = getParam().getDisplayName();
            String contractDescription1 = getParam().getDescription();
            if (ChartTraderModel.isDebug()) {
                LogUtils.logRecord("requestAlerts  shortSymbol=" + shortSymbol + "; contractDescription1=" + contractDescription1 + " ...");
            }
            chart.subscribeForAlerts(account);
        }
    }

    private void stopRealtimePainting() {
        chart.unsubscribeForAlerts();
    }

    /**
     * Example: candidates ["1min","5min","1h"] and a request of "4min" parse to 1, 5 and 60
     * against 4; the differences 3, 1 and 56 pick "5min". The original candidate string is
     * returned even though it is lowercased for parsing. Candidates with equal minutes overwrite
     * each other, and when none parses the result is null.
     */
    private String pickBarSize(String meltdownBarSize, List<String> candidates) {
        String barSize;

        if (candidates.size() == 1) {
            barSize = candidates.get(0);
        } else {
            if (candidates.size() == 0) {
                throw new IllegalArgumentException("No allowed sizes for bar chart");
            }

            // buildChartRequest comes here also when no bar size was stored yet
            Integer barSizeMinutes = meltdownBarSize != null ? parseBarSizeMinutes(meltdownBarSize) : null;
            if (barSizeMinutes == null) {
                // When the requested size is missing or cannot be parsed, the target is 0, so the
                // smallest parseable candidate is picked.
                barSizeMinutes = 0;
            }
            Map<Integer, String> barSizes = new HashMap<Integer, String>();
            for (String candidate : candidates) {
                Integer candidateValue = parseBarSizeMinutes(candidate.toLowerCase());
                if (candidateValue != null) {
                    barSizes.put(candidateValue, candidate);
                }
            }

            // picks the allowed size closest to the requested one
            int difference = Integer.MAX_VALUE;
            Integer barSizeFinal = null;
            // Strict < keeps the first of two equally close sizes, and HashMap iteration order
            // decides which one that is.
            for (Integer current : barSizes.keySet()) {
                int currentDifference = Math.abs(barSizeMinutes - current.intValue());
                if (currentDifference < difference) {
                    difference = currentDifference;
                    barSizeFinal = current;
                }
            }
            barSize = barSizes.get(barSizeFinal);
        }
        return barSize;
    }

    /**
     * Suffixes are tested in order, so "min" is matched before "m". The number is the text before
     * the first occurrence of the suffix. Examples: "15min" gives 15, "2h" 120, "1d" 1440, "1w"
     * 10080; an unknown suffix, an empty number or a non-numeric one gives null.
     */
    private Integer parseBarSizeMinutes(String barSize) {
        String number;
        Integer multiplier = null;
        if (barSize.endsWith("min")) {
            number = barSize.substring(0, barSize.indexOf("min"));
            multiplier = 1;
        } else if (barSize.endsWith("h")) {
            number = barSize.substring(0, barSize.indexOf("h"));
            multiplier = 60;
        } else if (barSize.endsWith("d")) {
            number = barSize.substring(0, barSize.indexOf("d"));
            multiplier = 60 * 24;
        } else if (barSize.endsWith("w")) {
            number = barSize.substring(0, barSize.indexOf("w"));
            multiplier = 60 * 24 * 7;
        } else if (barSize.endsWith("m")) {
            number = barSize.substring(0, barSize.indexOf("m"));
            multiplier = 60 * 24 * 7 * 30;
        } else if (barSize.endsWith("y")) {
            number = barSize.substring(0, barSize.indexOf("y"));
            multiplier = 60 * 24 * 7 * 365;
        } else {
            number = null;
        }

        Integer barSizeMinutes = null;
        if (LogUtils.isNotEmpty(number)) {
            try {
                int value = Integer.parseInt(number);
                // int multiplication does not check for overflow, so a very large count wraps
                // around.
                barSizeMinutes = multiplier * value;
            } catch (NumberFormatException e) {
                LogUtils.logVerbose("Can't parse string to number. String: " + number);
            }
        }
        return barSizeMinutes;
    }

    /**
     * A new request starts only when none exists or the last one was canceled or dismissed; calls
     * while a request is still waiting are ignored, so their onReady never runs.
     */
    public void subscribeThen(final Runnable onReady) {
        if (subscription == null || subscription.isPending()) {
            subscription = new ChartSubscription();
            subscription.request(new Runnable() {
                @Override
                public void run() {
                    // The loaded study and group configs are saved to preferences and defaults
                    // ensured before the caller's callback runs.
                    AppPreferences.instance.setChartStudyConfig(StudyManager.studyConfig);
                    AppPreferences.instance.setChartStudyGroupConfig(StudyManager.groupConfig);
                    ChartSettingsHelper.ensureDefaults();
                    onReady.run();
                }
            });
        }
    }

    /**
     * Each request is sent with this listener; both callbacks post to the worker and act only when
     * the response's request key equals the current key.
     */
    private class TimeSeriesProcessor implements TimeSeriesListener {

        /**
         * Volatile because it is written on the worker and read by callers of getKey on other
         * threads.
         */
        private volatile TimeSeriesKey key;
        private volatile boolean fullScreenFlag;
        /**
         * Lets the price rule be resynced once per request instead of on every series update.
         */
        private boolean needsOrdersSync = true;

        TimeSeriesKey getKey() {
            return key;
        }

        void setKey(TimeSeriesKey key, boolean fullScreenFlag) {
            this.key = key;
            this.fullScreenFlag = fullScreenFlag;
        }

        @Override
        public void onPairUpdate(final TimeSeriesKey requestKey, final TimeSeriesKey key, final String text) {
            WorkerSubsystem.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (LogUtils.equalsNullSafe(TimeSeriesProcessor.this.key, requestKey)) {
                        if (key == null) {
                            chartData = null;
                            statusText = text;
                            pushStatusText();
                        } else {
                            pushStatusForRequest(key, text);
                        }
                    }
                }
            });
        }

        @Override
        public void onSeriesUpdate(final TimeSeriesKey requestKey, final TimeSeriesData data) {
            WorkerSubsystem.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (LogUtils.equalsNullSafe(TimeSeriesProcessor.this.key, requestKey)) {
                        chartData = data;
                        if (chartData != null && ordersModel != null) {
                            if (ChartTraderModel.isDebug()) {
                                LogUtils.logRecord("got chart data, " + (ordersCopy == null ? "ordersCopy==null" : "orders num=" + ordersCopy.size()));
                            }
                            syncWithOrdersModel();
                            // The price rule is refreshed only on the first series after
                            // requestChartData marked orders pending.
                            if (needsOrdersSync) {
                                refreshPriceRule();
                                needsOrdersSync = false;
                            }
                        }
                        statusText = null;
                        if (delegate != null) {
                            cancelBitmapThread();
                            int barCount = chartData != null ? chartData.getBarCount() : 0;
                            LogUtils.logRecord("got " + barCount + " chart bars");
                            if (barCount > 0) {
                                renderChart(chartData);
                            } else {
                                onChartMessage(noChartText, requestKey);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            TimeSeriesProcessor that = (TimeSeriesProcessor) o;

            return LogUtils.equalsNullSafe(key, that.key) && fullScreenFlag == that.fullScreenFlag;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: full-screen adds 31 to the key's hash, and a null key counts
            // as 0.
            int result = fullScreenFlag ? 31 : 0;
            result += key != null ? key.hashCode() : 0;
            return result;
        }

        @Override
        public String toString() {
            return "TimeSeriesDataProcessor[#" + System.identityHashCode(this) + " " + hashCode() + "; fullScreen=" + fullScreenFlag + "; m_key=" + key + "]";
        }

        public void markOrdersPending() {
            needsOrdersSync = true;
        }
    }

    /**
     * Built on the binder's ProgressState, with the binder as its outer instance through u.super;
     * cancelling it runs the callback it was given.
     */
    private class LoadingHourglassState extends StatefulActivityBinder.ProgressState {

        LoadingHourglassState(StatefulActivityBinder u, boolean host, Runnable cancelCallback) {
            u.super(host, cancelCallback);
        }

		void startLoading() {
			startOnWorker();
        }

        @Override
        public String toString() {
            return "ChartSubscription.LoadingHourglassState";
        }
    }

    /**
     * Shows and hides nothing. When the state finishes, a new Timer calls onTimeout after 300 ms
     * on the timer thread, and only while the timer has not been cleared.
     */
    abstract class TimerState extends StatefulActivityBinder.BaseState {
        private Timer timer;

        @Override
        public void show2() {
        }

        @Override
        public void hide() {
        }

        TimerState(StatefulActivityBinder u) {
            u.super();
        }

        void resume() {
            startOnWorker();
        }

        @Override
        protected void onFinish2() {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // clearState nulls the timer, so a timeout that fires after clearing does
                    // nothing.
                    if (timer != null) {
                        onTimeout();
                    }
                }
            };
            timer = new Timer("TimerState");
            timer.schedule(task, 300L);
        }

        protected abstract void onTimeout();

        @Override
        public boolean clearState() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            return super.clearState();
        }
    }

    /**
     * canceled is set when the user cancels the loading state, dismissed once the config arrived
     * or the connection dropped; either ends the request.
     */
    private class ChartSubscription {
        private boolean canceled;
        private boolean dismissed;
        private ChartPresenter<T>.TimerState timerState;
        private Runnable cancelCallback = new Runnable() {
            @Override
            public void run() {
                canceled = true;
            }
        };

        private final Runnable releaseCallback = new Runnable() {
        @Override
        public void run() {
            if (loadingState != null) {
                loadingState.clearState();
                loadingState = null;
                // With the hourglass gone, the host shows whichever state is pending next.
                host.postCheckStates();
            }
            }
        };
        private ChartPresenter<T>.LoadingHourglassState loadingState;

        /**
         * True once the request was canceled or dismissed, which lets subscribeThen start a new
         * one.
         */
        public boolean isPending() {
            return canceled || dismissed;
        }

        /**
         * With the config loaded the callback runs at once. Otherwise a config listener watches
         * for a disconnect, a timer shows the hourglass after 300 ms, and fetchConfigThen delivers
         * the result.
         */
        public void request(final Runnable onReady) {
            if (StudyManager.isConfigLoaded()) {
                onReady.run();
                dismissed = true;
            } else {
                final StudyConfigListener listener = new StudyConfigListener() {

                    @Override
                    public void onConfigLoaded() {
                        // The listener removes itself on the first load and acts only when the
                        // connection is gone, ending the request without running the callback.
                        TradingControl.getInstance().removeStudyConfigListener(this);
                        if ( !TradingControl.getInstance().isConnected() ) {
                            LogUtils.logFailure( "Disconnected while waiting Studies config. cancel and dismiss");
                            cancelRequest();
                            dismissed = true;
                        }
                    }
                };
                TradingControl.getInstance().addStudyConfigListener(listener);

                // shows the loading state if the study config is not there after 300 ms
                timerState = new TimerState(host) {
                    @Override
                    protected void onTimeout() {
                        loadingState = new LoadingHourglassState(host, true, cancelCallback);
                        loadingState.startLoading();
                    }

                    @Override
                    public String toString() {
                        return "ChartSubscription.TimerState";
                    }
                };
                timerState.resume();

				StudyManager.fetchConfigThen(new Runnable() {
                    @Override
                    public void run() {
                        // Removes the listener and clears the timer and hourglass before deciding;
                        // the callback runs only if the user did not cancel the hourglass.
                        TradingControl.getInstance().removeStudyConfigListener(listener);
                        cancelRequest();
                        if (canceled) {
                            LogUtils.logVerbose("got StudyConfig but request already canceled");
                        } else {
                            onReady.run();
                        }
                        dismissed = true;
                    }
				});
            }
        }

        /**
         * The timer is cleared on the caller's thread, while removing the hourglass is posted to
         * the worker.
         */
        void cancelRequest() {
            if (timerState != null) {
                timerState.clearState();
                timerState = null;
            }
            WorkerSubsystem.getInstance().post(releaseCallback);
        }
    }

    /**
     * Implemented by activities that give the presenter its delegate when bound.
     */
    public interface ChartDelegateHolder {
        ChartListener getChartDelegate();
        void release();
    }

    /**
     * Implemented by fragment hosts that give the presenter its delegate when started.
     */
    public interface DelegateProvider {
        ChartListener getChartDelegate();
    }

    /**
     * A screen that shows the chart inline: its chart listener is the delegate (taken when the
     * screen is bound, as for a ChartDelegateHolder), and it sizes the chart view to its layout.
     */
    public interface ChartHost extends DelegateProvider, ChartDelegateHolder {
        void updateChartSize();

        /** Sets the adapter on the list view and starts its subscription. */
        void attachAdapter(ListView listView, TableModelAdapter adapter);

        /** Stops the subscription of an adapter attached by attachAdapter. */
        void detachAdapter(TableModelAdapter adapter);

        void setOrdersVisible(boolean visible);
    }
}
