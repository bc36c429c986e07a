/*
 * Keeps one expanded table row fed with market data and an embedded chart, and pushes ExpanderCell
 * copies to the bound ExpandedRowReceiver. The row is keyed by a ComboContract with a ServerRecord
 * param. onSubscriptionChanged looks up the MarketRecord, builds or reuses rowModel, requests
 * chart data on the worker and attaches chartListener and timeSeriesListener through
 * ExpandedRowSubscriber. doSubscribe detaches them and cancels the chart. Market events reach
 * RowUpdateListener.onEvent. Chart data reaches TimeSeriesProcessor, which paints inline or on a
 * ChartBitmapThread before onChartData stores it. Most callbacks copy rowModel and the receiver
 * into locals before checking them.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import app.LogUtils;
import app.ObjectVector;

import atws.activity.base.DialogFragmentHost;
import atws.shared.AppResources.ColumnDimens;
import atws.shared.AppResources.DimenRes;
import atws.shared.AppResources.StringRes;
import atws.shared.activity.quotes.QuotesTableRow;
import atws.shared.app.WorkerSubsystem;
import atws.shared.chart.ChartBitmapThread;
import atws.shared.chart.ChartListener;
import atws.shared.chart.ChartPaintData;
import atws.shared.chart.ChartPainter;
import atws.shared.chart.ChartPanel;
import atws.shared.chart.ChartColorScheme;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.StudyChartHelper;
import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.AppPreferences;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ChartRowHolder;
import atws.shared.ui.table.ExpanderCell;
import atws.shared.util.ViewUtils;

import chart.AccessPolicy;
import chart.TimeSeriesKey;

import contract.ComboContract;
import contract.ComboContract.ComboLeg;
import contract.SecType;

import pricing.CompletionListener;
import pricing.DetailedStateListener;
import pricing.MarketDataAvailability;
import pricing.MarketRecord;
import pricing.TradingControl;

import app.quote.QuotePersistentItem;
import app.rows.Row;

import marketdata.ColumnIds;
import marketdata.Flags;

import app.store.ListItem;

import app.session.ServerRecord;

import app.market.SubscriptionSet;

import timeseries.RowType;
import timeseries.TimeSeriesData;
import timeseries.TimeSeriesListener;

import java.util.List;

/**
 * Subscribes the market data and the chart of a single expanded row.
 */
public class ExpandedRowSubscription<T extends Activity> extends
        KeyedSubscriber<T, ComboContract, ServerRecord> implements ExpandableSubscriptionHost<ComboContract, ServerRecord> {

    /**
     * Colour scheme that getChartMode reports for every embedded chart.
     */
    private static final ChartColorScheme DEFAULT_CHART_TYPE = ChartColorScheme.darkStyle;

    /**
     * Fields requested from the server for the expanded row
     */
    private static final Flags DEFAULT_COLUMNS = new Flags(//
            ColumnIds.FIELD_14,
            ColumnIds.FIELD_23,
            ColumnIds.FIELD_15,
            ColumnIds.FIELD_16,
            ColumnIds.FIELD_18,
            ColumnIds.FIELD_49,
            ColumnIds.FIELD_0_ALT,
            ColumnIds.FIELD_8,
            ColumnIds.FIELD_9,
            ColumnIds.FIELD_6,
            ColumnIds.FIELD_5,
            ColumnIds.FIELD_4,
            ColumnIds.FIELD_3,
            ColumnIds.FIELD_46,
            ColumnIds.FIELD_53
    );

    /**
     * Used instead of DEFAULT_COLUMNS when TradingControl's read-only state is in portfolio view;
     * it adds FIELD_78.
     */
    private static final Flags PORTFOLIO_COLUMNS = new Flags(DEFAULT_COLUMNS).add(ColumnIds.FIELD_78);

    /**
     * Starting tags of columnsHolder; in partitioned view getDetails adds tagsKey() to this set.
     */
    private static final String[] TAGS = new String[]{"cl", "fp", "mv", "t"};

    /**
     * Receives the chart data asked for in requestChart; its conid decides which responses still
     * belong to this row.
     */
    private final TimeSeriesProcessor chartProcessor;
    /**
     * Parent listener on the row's MarketRecord: its getState is getColumns and its onEvent pushes
     * the row to the receiver.
     */
    private final RowUpdateListener chartListener = new RowUpdateListener();
    /**
     * Second listener handed to ExpandedRowSubscriber; it is attached only for contracts with legs
     * and reacts to leg records.
     */
    private final TableRowSubscriber timeSeriesListener = new TableRowSubscriber();
    private final ExpandedRowSubscriber subscriptionHelper = new ExpandedRowSubscriber();
    private MarketRecord marketRecord;
    /**
     * Kept across updates and replaced only when the key's contract changes; every push to a
     * receiver sends a new ExpanderCell built from it, never this instance.
     */
    private ExpanderCell rowModel;
    private SubscriptionSet columnsHolder = new SubscriptionSet(TAGS);
    /**
     * Optional key passed on to refreshRecord; null with the one-argument constructor.
     */
    private String parentKey;

    /**
     * Its host's width sizes the embedded chart in getChartWidth.
     */
    private final BaseSubscription parentReceiver;

    // when set, chart bitmaps are painted on a separate thread
    public static boolean useBitmapThread = false;

    /**
     * Last thread started by onSeriesReady, which checks it to skip duplicate painting or to stop
     * a thread painting another contract.
     */
    private ChartBitmapThread chartThread;
    /**
     * Bound receiver, or null between unbind and the next bind; chart callbacks skip the push
     * while it is null.
     */
    private ExpandedRowReceiver receiver;

    private static TradingControl defaultColumnsHolder() {
        return TradingControl.getInstance();
    }

    /**
     * Gives "dpl" or "dplt" when isIbKeyEnabled(), depending on whether P&L includes the open
     * position, and "fupl" otherwise.
     */
    private static String tagsKey() {
        return ComponentLocator.getAppHost().isIbKeyEnabled()
                ? (AppPreferences.instance.isPnlIncludeOpenPosition() ? "dpl" : "dplt")
                : "fupl";
    }

    public ExpandedRowSubscription(BaseSubscription parent) {
        parentReceiver = parent;
        chartProcessor = new TimeSeriesProcessor();
    }

    /**
     * Builds the fields the row's record is subscribed with: the portfolio or default set, plus
     * type-specific fields, plus FIELD_228 when the extra column is shown. For example, an option
     * outside portfolio view with no extra column gives DEFAULT_COLUMNS plus FIELD_65 and
     * FIELD_66. The adds go to a new Flags built on each call. Before marketRecord is set, no
     * type-specific field is added.
     */
    protected Flags getColumns() {
        Flags columns = TradingControl.getInstance().getReadOnlyState().isPortfolioView() ? new Flags(PORTFOLIO_COLUMNS) : new Flags(DEFAULT_COLUMNS);
        if (marketRecord != null) {
            SecType secType = SecType.fromCode(marketRecord.getSecType());
            if (secType == SecType.FUTURE) {
                columns.add(ColumnIds.FIELD_160);
            } else if (secType == SecType.OPTION || secType == SecType.FUTURE_OPTION) {
                columns.add(ColumnIds.FIELD_65);
                columns.add(ColumnIds.FIELD_66);
            } else if (secType == SecType.WARRANT || secType == SecType.IOPTION) {
                columns.add(ColumnIds.FIELD_100);
            } else if (secType == SecType.COMMODITY || secType == SecType.FOREX) {
                columns.add(ColumnIds.FIELD_44);
            } else if (secType == SecType.BOND || secType == SecType.BILL) {
                columns.add(ColumnIds.FIELD_161);
            } else {
                columns.add(ColumnIds.FIELD_41);
                columns.add(ColumnIds.FIELD_42);
            }
        }
        if (TradingControl.getInstance().getReadOnlyState().isShowExtraColumn()) {
            columns.add(ColumnIds.FIELD_228);
        }
        return columns;
    }

    /**
     * Binding an activity and starting a DialogFragmentHost both attach the receiver; unbinding
     * and stopping both detach it.
     */
    @Override
    public void onActivityBound(final Activity act) {
        bindActivityLike(act);
    }

    @Override
    public void onActivityUnbound(final Activity act) {
        unbindActivityLike(act);
    }

    @Override
    public void onActivityStart(final DialogFragmentHost act) {
        bindActivityLike(act);
    }

    @Override
    public void onActivityStop(final DialogFragmentHost act) {
        unbindActivityLike(act);
    }

    /**
     * A bound screen implements this. onModel gets cell copies, and isRealtime gates the history
     * push in onEvent. pushHistory takes the key from QuotePersistentItem.underlyingFor and a
     * ListItem holding a symbol or token.
     */
    public interface ExpandedRowReceiver extends ModelReceiver<ExpanderCell> {
        boolean isRealtime();

        void pushHistory(String eidKey, ListItem li);
    }

    public ExpandedRowSubscription(BaseSubscription parent, String pKey) {
        this(parent);
        parentKey = pKey;
    }

    /**
     * Objects that are not an ExpandedRowReceiver are logged and ignored. The receiver is set on
     * both listeners and on the field. If the subscription is already active, forceUpdate then
     * pushes the current cell at once, so a rebound screen does not wait for the next market
     * event.
     */
    private void bindActivityLike(final Object o) {
        if (!(o instanceof ExpandedRowReceiver)) {
            LogUtils.logFailure("Unable to bind to non " + ExpandedRowReceiver.class.getSimpleName() + " object: " + o);
            return;
        }
        ExpandedRowReceiver rc = (ExpandedRowReceiver) o;
        chartListener.setReceiver(rc);
        timeSeriesListener.setReceiver(rc);
        receiver = rc;

        if (isSubscribed()) {
            forceUpdate(getKey());
        }
    }

    /** The server record of the expanded row, or null before one is set. */
    public ServerRecord getRecord() {
        return getParam();
    }

    /**
     * Makes sure the bound receiver gets the row's data: an active subscription for the same key
     * is pushed again, anything else is subscribed with the stored record.
     */
    public void subscribeReceiver(ComboContract key) {
        if (isSubscribed() && LogUtils.isEqual(key, getKey())) {
            forceUpdate(key);
        } else {
            updateAndSubscribe(key, getParam());
        }
    }

    /**
     * Clears all three receiver references so later events and chart results are not pushed; the
     * market data and chart subscriptions stay active.
     */
    private void unbindActivityLike(final Object o) {
        if (!(o instanceof ExpandedRowReceiver)) {
            LogUtils.logFailure("Unable to unbind from non " + ExpandedRowReceiver.class.getSimpleName() + " activity: " + o);
            return;
        }
        receiver = null;
        chartListener.setReceiver(null);
        timeSeriesListener.setReceiver(null);
    }

    /**
     * The record is fetched or created with the param's display name. rowModel is kept when its
     * contract equals the key, so a chart already loaded survives a param-only change. A chart is
     * requested only when the param has a security type and a connection. lastKey is set first so
     * the first event for this contract does not request the chart again via refreshIfKeyChanged.
     * Without that param data, lastKey keeps its value, and the first event whose contract differs
     * from it requests the chart from the record.
     */
    @Override
    protected void onSubscriptionChanged() {
        ComboContract comboKey = getKey();
        if (comboKey != null) {
            ServerRecord param = getParam();
            marketRecord = defaultColumnsHolder().getOrCreateRecord(comboKey, param != null ? param.getDisplayName() : null);
            if (rowModel == null || !LogUtils.equalsNullSafe(rowModel.getContract(), comboKey)) {
                rowModel = new ExpanderCell(marketRecord, comboKey);
            }
            if (param != null && LogUtils.isNotEmpty(param.getSecType())) {
                AccessPolicy accessPolicy = param.getConnection();
                if (accessPolicy != null) {
                    chartListener.setLastKey(comboKey);
                    requestChart(comboKey, accessPolicy, param.getSecType());
                }
            }
            // Listeners attach only after rowModel and the chart request are in place, so events
            // they receive find a matching cell.
            subscriptionHelper.subscribeRow(marketRecord, chartListener, timeSeriesListener, parentKey);
            if (TradingControl.isLoginPending()) {
                LogUtils.logValue("Expander subscribed conid " + marketRecord.describe(), true);
            }
            QuotesTableRow.logMessage("Expand subscr " + marketRecord.describe());
        }
    }

    /**
     * Detaches both listeners from the key's record and refreshes it, then cancels the chart
     * request. lastKey is cleared so a later subscription requests its chart on its first event.
     * The cancel and setConid(null) run on the worker, as requestChart's request does. Once conid
     * is null, chart callbacks fail their conid check and drop late results.
     */
    @Override
    protected void doSubscribe(ComboContract compositeKey) {
        if (compositeKey != null) {
            MarketRecord mr = defaultColumnsHolder().getOrCreateRecord(compositeKey);
            mr.unsubscribe(chartListener, true);
            chartListener.setLastKey(null);
            subscriptionHelper.unsubscribeRow(mr, chartListener, timeSeriesListener, parentKey);
            if (TradingControl.isLoginPending()) {
                LogUtils.logValue("Expander Unsubscribed conid" + mr.describe(), true);
            }
            QuotesTableRow.logMessage("Expand Unsubscr" + mr.describe());
            WorkerSubsystem.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    defaultColumnsHolder().getStatusHolder().cancelChartData(chartProcessor);
                    chartProcessor.setConid(null);
                }
            });
        }
    }

    private void updateRecordChart(final MarketRecord mr) {
        requestChart(mr.getContract(), mr.getAccessPolicy(), mr.getSecType());
    }

    /**
     * The third argument is a security type: updateRecordChart passes the record's,
     * onSubscriptionChanged the param's.
     */
    private void requestChart(final ComboContract conidEx, AccessPolicy policy, final String secType) {
        // When every period name of the policy is allowed (allowed size equals countNames),
        // choosePeriod picks the period; otherwise selectPartialPeriod chooses among the allowed
        // subset. For example, 3 of 5 names allowed goes to selectPartialPeriod. An empty choice
        // falls back to the saved chart period preference.
        ObjectVector allowed = policy.getAllowed(secType);
        String choosen = allowed.size() == policy.countNames() ? //
                StudyChartHelper.choosePeriod(allowed) : StudyChartHelper.selectPartialPeriod(allowed);
        if (LogUtils.isEmptyText(choosen)) {
            choosen = AppPreferences.instance.getChartPeriod();
        }
        // The fields are read once so that the null checks and the push use the same values even
        // if bind, unbind or a new subscription replaces them meanwhile.
        final ExpandedRowReceiver rc = receiver;
        final ExpanderCell rowModelLocal = rowModel;
        if (rowModelLocal != null) {
            // The loading text fills the chart slot until onChartData or onPairUpdate replaces it.
            rowModelLocal.setChart(new ChartPaintData(ResourceLookup.getString(StringRes.PLEASE_WAIT_WHILE_LOADING_CHART)));
            if (rc != null) {
                rc.onModel(new ExpanderCell(rowModelLocal));
            }
        }
        if (TradingControl.isLoginPending()) {
            LogUtils.logValue("Expander requesting chart " + conidEx + " " + choosen, true);
        }
        final String period = choosen;
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // conid is set before the request so that the responses match rowModel's contract.
                chartProcessor.setConid(conidEx);
                defaultColumnsHolder().getStatusHolder().requestChartData(conidEx, period, StudyChartHelper.isSubscriptionChanger(secType), RowType.EXPANDED_ROW, chartProcessor);
            }
        });
    }

    /**
     * Pushes a copy of the cell only when isCurrentRow holds; otherwise it does nothing.
     */
    @Override
    public void forceUpdate(final ComboContract comboKey) {
        final ExpandedRowReceiver rc = receiver;
        final ExpanderCell rowModelLocal = rowModel;
        if (isCurrentRow(comboKey, rc, rowModelLocal)) {
            rc.onModel(new ExpanderCell(rowModelLocal));
            if (TradingControl.isLoginPending()) {
                LogUtils.logValue("Row force update called :" + comboKey, true);
            }
        }
    }

    /**
     * True only with a bound receiver, a cell whose contract is the current key, and that key
     * equal to the one asked for. For example, with cell and key both A, asking for A gives true
     * and asking for B gives false.
     */
    private boolean isCurrentRow(final ComboContract comboKey, ExpandedRowReceiver rc, ExpanderCell rowModelLocal) {
        return rc != null && rowModelLocal != null && LogUtils.equalsNullSafe(rowModelLocal.getContract(), getKey()) && LogUtils.equalsNullSafe(getKey(), comboKey);
    }

    @Override
    public ComboContract keyFromString(String s) {
        // Parsed through newKey, so keys from text take the same ComboContract(s, false) form.
        return newKey(s);
    }

    /** The row's contract from its caption (its full name, kept whole: the key must equal the row's value). */
    public ComboContract newKey(String s) {
        return new ComboContract(s, false);
    }

    @Override
    public void updateAndSubscribe(ComboContract key, ServerRecord param) {
        QuotesTableRow.logMessage(String.format("ExpandedRSubscr.subscr key=%s", key));
        super.updateAndSubscribe(key, param);
    }

    @Override
    public void start() {
        QuotesTableRow.logMessage("ExpandedRSubscr.parentSubsc:" + getKey());
        super.start();
    }

    @Override
    public ServerRecord extractParam(Row<?, ServerRecord> row) {
        // The row payload is the ServerRecord used as this subscription's param.
        return row.getPayload();
    }

    /**
     * Leg listener for combo rows. Its field set comes from the portfolio layout instead of
     * getColumns, it never requests the chart again, and it accepts only records that are legs of
     * the current key.
     */
    private class TableRowSubscriber extends RowUpdateListener implements CompletionListener {
        private Flags columns = new Flags();

        @Override
        public Flags getState() {
            // The set is built lazily from the partitioned or plain portfolio layout plus FIELD_58
            // and FIELD_14. onCompleted empties it, so the next call rebuilds it from the layout
            // in force then.
            if (LogUtils.isNullOrEmpty(columns.getValues())) {
                List cList;
                TradingControl tc = TradingControl.getInstance();
                cList = tc.getReadOnlyState().isPartitionedView() ? BaseLayoutManager.getPartitionedPortfolioLayout().getColumns() : BaseLayoutManager.getPortfolioLayout().getColumns();
                columns.addAll(cList);
                columns.add(ColumnIds.FIELD_58);
                columns.add(ColumnIds.FIELD_14);
            }
            return columns;
        }

        @Override
        protected void refreshIfKeyChanged(MarketRecord mr, ComboContract oldKey) {
            // do nothing here
        }

        @Override
        protected boolean isCurrentRow(MarketRecord mr, ExpandedRowReceiver rc, ExpanderCell rowModelLocal) {
            if (rc == null || rowModelLocal == null) {
                return false;
            }
            ComboContract requestedKey = rowModelLocal.getContract();
            ComboContract parentKey = getKey();
            if (!LogUtils.equalsNullSafe(requestedKey, parentKey)) {
                return false;
            }
            ComboContract recordKey = mr.getContract();
            for (ComboLeg cl : parentKey.getLegs()) {
                if (cl.getLeg().getConId() == recordKey.getConId()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onCompleted() {
            columns = new Flags();
        }
    }

    /**
     * Parent listener and base of TableRowSubscriber; it keeps its own receiver reference, set
     * together with the outer receiver.
     */
    private class RowUpdateListener implements DetailedStateListener {

        private ExpandedRowReceiver receiverRef;
        /**
         * Key for which the symbol was last found resolved. The history push runs only while this
         * differs from the current key, so it happens on the first resolved event for a key.
         */
        private ComboContract recordKey;
        /**
         * Contract whose chart was last requested; refreshIfKeyChanged compares each event's
         * record contract with it.
         */
        private ComboContract lastKey;

        @Override
        public Flags getState() {
            return getColumns();
        }

        void setLastKey(ComboContract pLastKey) {
            lastKey = pLastKey;
        }

        void setReceiver(ExpandedRowReceiver pReceiver) {
            receiverRef = pReceiver;
        }

        @Override
        public void onEvent(MarketRecord mr) {
            ExpandedRowReceiver rc = receiverRef;
            ExpanderCell rowModelLocal = rowModel;
            ComboContract oldKey = lastKey;
            if (TradingControl.isLoginPending()) {
                LogUtils.logValue("Expander rec update " + mr.describe(), true);
            }
            if (isCurrentRow(mr, rc, rowModelLocal)) {
                rc.onModel(new ExpanderCell(rowModelLocal));
                ServerRecord sr = getParam();
                String symbol = mr.getSymbolName();
                String secType = mr.getSecType();
                String avail = mr.getAvailabilityCode();
                // Availability falls back to the ServerRecord's owner id when the record has none.
                if (LogUtils.isEmptyText(avail) && sr != null) {
                    avail = sr.getOwnerId();
                }
                boolean symbolResolved = LogUtils.isNotEmpty(symbol) && LogUtils.isNotEmpty(secType);
                // History is pushed only for a realtime receiver, on the first resolved event for
                // a key, when the data is delayed or frozen and the host has market data access.
                // The symbol and then the token are each pushed when validateCredentials returns
                // null for them.
                if (rc.isRealtime() && !LogUtils.equalsNullSafe(recordKey, getKey()) && MarketDataAvailability.isDelayedOrFrozen(avail)
                        && ComponentLocator.getAppHost().hasMarketDataAccess() && symbolResolved) {
                    if (ComponentLocator.getStorage().validateCredentials(secType, symbol) == null) {
                        rc.pushHistory(QuotePersistentItem.underlyingFor(mr), new ListItem(symbol, secType));
                    }
                    final String token = sr != null ? sr.getToken() : null;
                    if (LogUtils.isNotEmpty(token) && ComponentLocator.getStorage().validateCredentials(secType, token) == null) {
                        rc.pushHistory(QuotePersistentItem.underlyingFor(mr), new ListItem(token, secType));
                    }
                }
                // The key is remembered only once symbol and type are known, so earlier unresolved
                // events leave the push pending.
                if (symbolResolved) {
                    recordKey = getKey();
                }

                refreshIfKeyChanged(mr, oldKey);
            }
        }

        /**
         * On a contract different from lastKey, requests the chart with the record's own policy
         * and type and remembers the contract, so repeated events for one contract request it
         * once.
         */
        protected void refreshIfKeyChanged(MarketRecord mr, ComboContract oldKey) {
            if (!LogUtils.equalsNullSafe(oldKey, mr.getContract())) {
                updateRecordChart(mr);
                lastKey = mr.getContract();
            }
        }

        protected boolean isCurrentRow(MarketRecord mr, ExpandedRowReceiver rc, ExpanderCell rowModelLocal) {
            return ExpandedRowSubscription.this.isCurrentRow(mr.getContract(), rc, rowModelLocal);
        }

        @Override
        public SubscriptionSet getDetails() {
            SubscriptionSet tags = SubscriptionSet.EMPTY;
            TradingControl tc = TradingControl.getInstance();
            if (tc.getReadOnlyState().isPartitionedView()) {
                columnsHolder.add(tagsKey());
                tags = columnsHolder;
            }
            return tags;
        }
    }

    private class TimeSeriesProcessor implements ChartListener, TimeSeriesListener {

        /**
         * Written by worker runnables and read in chart callbacks; volatile so each read sees the
         * latest write.
         */
        private volatile ComboContract conid;
        public final int height;
        public final int widthRatio;

        private TimeSeriesProcessor() {
            height = ResourceLookup.getDimensionPixels(DimenRes.embedded_chart_height_new);
            // Integer division turns the width weight into a whole multiplier, e.g. 200 gives 2
            // and 250 also gives 2.
            widthRatio = ResourceLookup.getInteger(ColumnDimens.embedded_chart_width_weight) / 100;
        }

        @Override
        public int getChartHeight() {
            return height;
        }

        @Override
        public int getChartWidth() {
            return ViewUtils.getWidth(parentReceiver.getHost()) * widthRatio;
        }

        @Override
        public ChartColorScheme getChartMode() {
            return DEFAULT_CHART_TYPE;
        }

        void setConid(ComboContract pConid) {
            conid = pConid;
        }

        @Override
        public void onPairUpdate(final TimeSeriesKey oldKey, TimeSeriesKey newKey, final String text) {
            if (TradingControl.isLoginPending()) {
                LogUtils.logValue("Expander chart fail " + text, true);
            }
            final ExpandedRowReceiver rc = receiver;
            ExpanderCell rowModelLocal = rowModel;
            if (rowModelLocal != null) {
                if (LogUtils.equalsNullSafe(conid, rowModelLocal.getContract()) && isSubscribed()) {
                    rowModelLocal.setChart(new ChartPaintData(text));
                    if (rc != null) {
                        rc.onModel(new ExpanderCell(rowModelLocal));
                    } else {
                        if (TradingControl.isLoginPending()) {
                            LogUtils.logVerbose("Chart fail ignored due to null receiver!");
                        }
                    }
                } else {
                    LogUtils.logFailure("Chart failure ignored not subscribed or wrong conid");
                }
            }
        }

        @Override
        public void onSeriesUpdate(final TimeSeriesKey key, final TimeSeriesData data) {
            final ExpanderCell rowModelLocal = rowModel;
            if (rowModelLocal != null) {
                if (LogUtils.equalsNullSafe(conid, rowModelLocal.getContract()) && isSubscribed()) {
                    onSeriesReady(data);
                } else {
                    LogUtils.logFailure("Chart data ignored not subscribed or wrong conid");
                }
            }
        }

        /**
         * Data is dropped while a live thread already paints this conid, and a live thread for
         * another conid is cancelled first. Empty data shows noChartText. Otherwise a realtime
         * painter is built and handed to a new ChartBitmapThread when useBitmapThread is set, or
         * passed straight to onChartData.
         */
        private void onSeriesReady(final TimeSeriesData data) {
            ChartBitmapThread ct = chartThread;
            if (ct != null && ct.isAlive() && LogUtils.equalsNullSafe(ct.getSubscription(), conid)) {
                if (TradingControl.isLoginPending()) {
                    LogUtils.logValue("Expander ignoring series data thread is busy with same bitmap:" + conid, true);
                }
            } else {
                if (ct != null && ct.isAlive() && !LogUtils.equalsNullSafe(ct.getSubscription(), conid)) {
                    stopBitmapThread(ct);
                }
                if (data.getDataCount() > 0) {
                    final TimeSeriesKey key = data.getKey();
                    ChartPainter chartPainter = new ChartPainter(data, false, key.getAdjustment(), true, null);
                    chartPainter.setRealtime(true);
                    final ChartPaintData.FullChartPaintData def = new ChartPaintData.FullChartPaintData(chartPainter, false, false, false);
                    if (useBitmapThread) {
                        final ChartBitmapThread bt = new ChartBitmapThread(this, data, ExpandedRowSubscription.this.getKey(), def, ChartRowHolder.getChartRowFontSize());
                        bt.start();
                        chartThread = bt;
                        if (TradingControl.isLoginPending()) {
                            LogUtils.logValue("Bitmap thread started:" + conid + " " + data.getTimePeriod(), true);
                        }
                    } else {
                        onChartData(key, def);
                    }
                } else {
                    onChartMessage(ChartPanel.noChartText, data.getKey());
                }
            }
        }

        /**
         * Cancels before interrupting; any exception from interrupt is logged, not thrown.
         */
        private void stopBitmapThread(ChartBitmapThread ct) {
            ct.cancel();
            try {
                ct.interrupt();
            } catch (Exception e) {
                LogUtils.logException(e);
            }
        }

        @Override
        public boolean isAvailableFor(ComboContract compositeKey) {
            // Wanted only while subscribed and while the key is still this contract.
            return isSubscribed() && LogUtils.equalsNullSafe(compositeKey, getKey());
        }

        @Override
        public void onChartData(final TimeSeriesKey key, final ChartPaintData data) {
            final Bitmap bitmap = data.getBitmap();
            final ExpandedRowReceiver rc = receiver;
            final ExpanderCell rowModelLocal = rowModel;
            if (rowModelLocal != null) {
                if (LogUtils.equalsNullSafe(conid, rowModelLocal.getContract()) && isSubscribed()) {
                    if (TradingControl.isLoginPending()) {
                        LogUtils.logValue("Expander Bitmap ready " + conid + " " + key.getName() + " " + bitmap, true);
                    }
                    rowModelLocal.setChart(data);
                    if (rc != null) {
                        if (TradingControl.isLoginPending()) {
                            LogUtils.logValue("Expander Bitmap pushed to receiver " + conid + " " + key.getName() + " " + bitmap, true);
                        }
                        rc.onModel(new ExpanderCell(rowModelLocal));
                    }
                } else {
                    LogUtils.logVerbose("Chart paint result ignored!");
                }
            }
        }

        @Override
        public void onChartMessage(final String txt, TimeSeriesKey key) {
            onPairUpdate(key, null, txt);
        }

        @Override
        public void onChartTouch(ChartTraderLine tLine, MotionEvent arg1) {
            // do nothing
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TimeSeriesProcessor that = (TimeSeriesProcessor) o;
            return LogUtils.equalsNullSafe(conid, that.conid);
        }

        @Override
        public int hashCode() {
            return conid != null ? conid.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "ExpandedRowSubscription.TimeSeriesProcessor[conidEx=" + conid + "]";
        }
    }
}
