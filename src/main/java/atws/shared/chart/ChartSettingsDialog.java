/*
 * Bottom-sheet dialog that edits the active chart request: the chart type, either a bar size or a
 * time period, and switches for outside regular hours, volume, annotations, studies, live orders
 * and larger charts. The constructor builds the controls and hides rows that the market record's
 * AccessPolicy or the trading capabilities do not allow. It then fills the controls from the
 * presenter's current request through loadSettings, and only after that attaches the change
 * listeners. Most changes are stored in AppPreferences, rebuilt into a TimeSeriesKey by
 * createRequest and sent through the host's ChartPresenter. The bar-size and period lists clear
 * each other, and their listeners may switch the chart type to keep the combination permitted.
 */
package atws.shared.chart;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.LogUtils;
import app.StringVector;
import atws.shared.AppResources;
import atws.shared.activity.base.ActivityStateHolder;
import atws.shared.activity.base.ChartPresenter;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.component.ToggleButtonGroup;
import atws.shared.util.ViewUtils;
import chart.AccessPolicy;
import chart.ChartType;
import chart.TimeSeriesKey;
import pricing.AllowedFeatures;
import pricing.MarketRecord;
import pricing.TradingControl;
import timeseries.PanDirection;
import timeseries.TimePeriods;

public class ChartSettingsDialog extends BottomSheetDialog {
    /**
     * Lower bound, in pixels, for the sheet's peek height.
     */
    private final static int minHeight = (int) ResourceLookup.getDimension(AppResources.DimenRes.chart_settings_dlg_min_height);
    /**
     * Upper bound, in pixels, for the sheet width.
     */
    private final static int maxWidth = (int) ResourceLookup.getDimension(AppResources.DimenRes.chart_settings_dlg_max_width);
    private final ActivityStateHolder activityHost;
    private final ChartSettingsAdapter barSizeAdapter;
    private final ToggleButtonGroup<ChartType> chartTypeSelector;
    private final CompoundButton liveOrdersCheck;
    private final CompoundButton largerChartsCheck;
    private final CompoundButton volumeCheck;
    private final CompoundButton studiesCheck;
    private final CompoundButton annotationsCheck;
    private final ChartPanel host;
    private final MarketRecord marketRecord;
    private final CompoundButton outsideRthCheck;
    private final View outsideRthHolder;
    private final View volumeHolder;
    private final View annotationsHolder;
    private final boolean dark;
    private final ChartSettingsAdapter timePeriodAdapter;
    /**
     * Fixed at construction; when false, the studies rows are hidden, the studies checkbox gets no
     * listener and studiesPanel stays null.
     */
    private final boolean showIndicators;
    /**
     * Chart type currently chosen; the bar-size and period listeners read it, and createRequest
     * writes it into each request.
     */
    private ChartType selection;
    private StudiesPanel studiesPanel;
    /**
     * One listener shared by every checkbox, which tells them apart by identity.
     */
    private final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

        /** {@inheritDoc} */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == largerChartsCheck) {
                // Larger charts only updates the preference and releases the owner activity's
                // chart delegate; no request is sent.
                AppPreferences.instance.setLargerCharts(isChecked);
                Activity activity = getOwnerActivity();
                if (activity instanceof ChartPresenter.ChartDelegateHolder) {
                    ((ChartPresenter.ChartDelegateHolder) activity).release();
                }
            }
            else if (buttonView == liveOrdersCheck) {
                // Live orders switches realtime updates on the current presenter and repaints the
                // chart, also without sending a new request.
                AppPreferences.instance.setShowLiveOrders(isChecked);

                ChartPresenter sub = host.getSubscription();
                if (sub != null) {
                    sub.setRealtime(isChecked);
                }

                host.getChartView().invalidate();
            }
            else {
                if (buttonView == outsideRthCheck) {
                    AppPreferences.instance.setChartOrth(isChecked);
                }
                else if (buttonView == volumeCheck) {
                    AppPreferences.instance.setChartIndicators(isChecked);
                }
                else if (buttonView == annotationsCheck) {
                    AppPreferences.instance.setChartAnnotations(isChecked);
                }
                else if (buttonView == studiesCheck) {
                    // studiesPanel is non-null here because the studies checkbox gets this
                    // listener only when showIndicators is set, the same condition that creates
                    // the panel.
                    studiesPanel.collapseAll();
                    AppPreferences.instance.setChartStudies(isChecked);
                    studiesPanel.updateEnabled();
                }
                // The remaining checkboxes feed createRequest, so each preference is stored first
                // and then a new request goes out.
                sendRequest();
            }
        }
    };
    private final ToggleButtonGroup.SelectionListener<ChartType> selectionListener = new ToggleButtonGroup.SelectionListener<ChartType>() {

        /** {@inheritDoc} */
        @Override
        public Context getContext() {
            // Gives the toggle group the dialog's own context.
            return ChartSettingsDialog.this.getContext();
        }

        /** {@inheritDoc} */
        @Override
        public void onSelected(ChartType item) {
            selection = item;
            String symbol = marketRecord.getSymbol();
            AccessPolicy ap = marketRecord.getAccessPolicy();
            String period = (String) timePeriodAdapter.getSelectedItem();
            // A type for which isSupported is false gets a time period instead of a bar size: the
            // current period, else the default for the selected bar size. That choice is replaced
            // by the first allowed period when it is missing or not in the allowed list.
            if (!ChartType.isSupported(selection)) {
                String barSize = (String) barSizeAdapter.getSelectedItem();
                if (period == null && barSize != null) {
                    period = TimePeriods.getDefaultPeriod(barSize);
                }

                StringVector allowed = ap.getAllowed(symbol);
                if (period == null || !allowed.contains(period)) {
                    period = allowed.getString(0);
                }
                timePeriodAdapter.setSelectedItem(period);
                // Clearing the bar size leaves only the period for the request.
                barSizeAdapter.setSelectedItem(null);
            }
            else {
                // no period that allows bars (lastPermitted null) leaves the chosen period as it is
                if (period != null && !ap.isPermitted(symbol, period) && ap.lastPermitted(symbol) != null) {
                    timePeriodAdapter.setSelectedItem(ap.lastPermitted(symbol));
                }
            }
            // Re-selects the toggle group so it matches selection, which the bar-size and period
            // listeners may also change, then requests the chart.
            updateSelection();
            sendRequest();
        }
    };
    /**
     * Maps bar-size keys to display labels through a static cache, filled in the static block and
     * on demand by findOrCreate.
     */
    public static class BarSizeItem implements ChartSettingsAdapter.Item {
        private static final Map<String, BarSizeItem> instances = new HashMap<>();
        static  {
            register("", AppResources.StringRes.BAR_SIZE_1MIN);
            register("", AppResources.StringRes.BAR_SIZE_2MIN);
            register("", AppResources.StringRes.BAR_SIZE_5MIN);
            register("", AppResources.StringRes.BAR_SIZE_15MIN);
            register("", AppResources.StringRes.BAR_SIZE_30MIN);
            register("", AppResources.StringRes.BAR_SIZE_1H);
            register("", AppResources.StringRes.BAR_SIZE_4H);
            register("", AppResources.StringRes.BAR_SIZE_1D);
            register("", AppResources.StringRes.CHART_PERIOD_1W);
            register("", AppResources.StringRes.CHART_PERIOD_1M);
        }

        private String key;

        @Override
        public CharSequence getLabel() {
            return getDisplayText();
        }

        @Override
        public String getKey() {
            return key;
        }
        private String label;
        public String getDisplayText() {
            return label;
        }

        private BarSizeItem(String key, int strId) {
            this.key = key;
            // An id of -1 means there is no string resource, so the key itself becomes the label.
            if (strId == -1)
                // no translation
                label = key;
            else
                label = ResourceLookup.getString(strId);
        }

        /**
         * Returns null for an unknown key; findOrCreate never does.
         */
        public static BarSizeItem find(String key) {
            return instances.get(key);
        }

        public static BarSizeItem findOrCreate(String key) {
            BarSizeItem item = instances.get(key);
            // An unknown key is logged the first time, then cached with its key as the label, so
            // later lookups find it in the map.
            if (item == null) {
                // fall back to the untranslated key
                LogUtils.logFailure("no translation for BarSize[" + key + "");
                item = new BarSizeItem(key, -1);
                instances.put(key, item);
            }
            return item;
        }

        private static void register(String period, int strId) {
            instances.put(period, new BarSizeItem(period, strId));
        }
    }
    /**
     * Works like BarSizeItem, but for chart period keys, with its own static cache.
     */
    public static class ChartPeriodItem implements ChartSettingsAdapter.Item {
        private static final Map<String, ChartPeriodItem> instances = new HashMap<>();

        static  {
            register("", AppResources.StringRes.CHART_PERIOD_2H);
            register("", AppResources.StringRes.CHART_PERIOD_1D);
            register("", AppResources.StringRes.CHART_PERIOD_2D);
            register("", AppResources.StringRes.CHART_PERIOD_1W);
            register("", AppResources.StringRes.CHART_PERIOD_1M);
            register("", AppResources.StringRes.CHART_PERIOD_3M);
            register("", AppResources.StringRes.CHART_PERIOD_6M);
            register("", AppResources.StringRes.CHART_PERIOD_1Y);
            register("", AppResources.StringRes.CHART_PERIOD_2Y);
            register("", AppResources.StringRes.CHART_PERIOD_5Y);
        }
        private String key;

        @Override
        public CharSequence getLabel() {
            return getDisplayText();
        }

        @Override
        public String getKey() {
            return key;
        }
        private String label;

        public String getDisplayText() {
            return label;
        }

        ChartPeriodItem(String key, int resId) {
            this.key = key;
            if (resId == -1)
                // no translation
                label = key;
            else
                label = ResourceLookup.getString(resId);
        }


        public static ChartPeriodItem find(String key) {
            return instances.get(key);
        }

        /**
         * Same fallback as BarSizeItem.findOrCreate: an unknown key is logged, cached and labelled
         * with itself.
         */
        public static ChartPeriodItem findOrCreate(String key) {
            ChartPeriodItem item = instances.get(key);
            if (item == null) {
                // fall back to the untranslated key
                LogUtils.logFailure("no translation for ChartPeriod[" + key + "");
                item = new ChartPeriodItem(key, -1);
                instances.put(key, item);
            }
            return item;
        }

        private static void register(String period, int resId) {
            instances.put(period, new ChartPeriodItem(period, resId));
        }
    }


    public ChartSettingsDialog(final Activity activity, ChartPanel host, MarketRecord marketRecord, ActivityStateHolder activityHost, boolean dark) {
        // The sheet style follows the dark flag.
        super(activity, dark ? AppResources.StyleRes.ChartDialogDark : AppResources.StyleRes.ChartDialog);
        setOwnerActivity(activity);

        this.dark = dark;
        this.host = host;
        this.marketRecord = marketRecord;
        this.activityHost = activityHost;

        String symbol = marketRecord.getSymbol();
        AccessPolicy ap = marketRecord.getAccessPolicy();
        boolean isIndexName = ap.isDefaultName(ap.resolveName(symbol));
        AllowedFeatures caps = TradingControl.getInstance().getReadOnlyState();
        // Studies are offered only when the trading capabilities allow study configuration and the
        // symbol resolves to the access policy's default name.
        showIndicators = caps.isStudyConfig() && isIndexName;

        View content = getLayoutInflater().inflate(AppResources.LayoutIds.chart_settings_dlg, null);

        ViewGroup chartTypeView = (ViewGroup) content.findViewById(AppResources.ViewIds.chart_type);
        // Removes whatever the layout placed in the container, so the toggle group fills it with
        // the primary chart types.
        chartTypeView.removeAllViews();
        chartTypeSelector = new ToggleButtonGroup<>(selectionListener, 12,
                chartTypeView, dark, ChartType.PRIMARY_TYPES);

        RecyclerView barSizeContainer = (RecyclerView) content.findViewById(AppResources.ViewIds.barSize);
        barSizeContainer.setHasFixedSize(true);
        // Bar sizes and time periods come from different AccessPolicy lists: candidates for bar
        // sizes, allowed values for periods.
        StringVector barSizes = ap.getCandidates(symbol);
        barSizeAdapter = new ChartSeriesBuilder(barSizes, getContext());
        barSizeContainer.setAdapter(barSizeAdapter);
        barSizeAdapter.setSelectionListener(new SelectableAdapter.OnSelectionChangedListener<String>() {
            @Override
            public void onSelectionChanged(SelectableAdapter adapter, String item) {
                // A null item means the selection was cleared, so no request is sent. A real bar
                // size clears the period and switches to BAR if the current type's name is not
                // supported.
                if (item != null) {
                    timePeriodAdapter.setSelectedItem(null);
                    if (!ChartType.isSupportedName(selection.getName())) {
                        selection = ChartType.BAR;
                        updateSelection();
                    }
                    sendRequest();
                }
            }
        });

        RecyclerView timePeriodContainer = (RecyclerView) content.findViewById(AppResources.ViewIds.timePeriod);
        timePeriodContainer.setHasFixedSize(true);
        StringVector timePeriods = ap.getAllowed(symbol);
        timePeriodAdapter = new ChartSlotPainter(timePeriods, getContext());
        timePeriodContainer.setAdapter(timePeriodAdapter);
        timePeriodAdapter.setSelectionListener(new SelectableAdapter.OnSelectionChangedListener<String>() {
            @Override
            public void onSelectionChanged(SelectableAdapter adapter, String item) {
                // Picking a period clears the bar size; a supported type that the symbol is not
                // permitted to show over that period drops to LINE.
                if (item != null) {
                    barSizeAdapter.setSelectedItem(null);
                    String symbol = marketRecord.getSymbol();
                    AccessPolicy ap = marketRecord.getAccessPolicy();
                    if (ChartType.isSupportedName(selection.getName()) && !ap.isPermitted(symbol, item)) {
                        selection = ChartType.LINE;
                        updateSelection();
                    }
                    sendRequest();
                }
            }
        });

        // Outside RTH
        outsideRthHolder = content.findViewById(AppResources.ViewIds.outside_rth_holder);
        // Each optional row is shown only when the policy or the capabilities allow it;
        // createRequest also ignores a checked box whose row is hidden.
        outsideRthHolder.setVisibility(ap.getBooleanFlag() ? View.VISIBLE : View.GONE);
        outsideRthCheck = (CompoundButton) content.findViewById(AppResources.ViewIds.outside_rth_cb);

        // Show Live Orders/Larger Charts
        View liveOrdersHolder = content.findViewById(AppResources.ViewIds.show_live_orders_holder);
        // Live orders needs chart trading and a contract that ChartTraderModel supports; larger
        // charts needs only chart trading.
        ViewUtils.setVisible(liveOrdersHolder, caps.isChartTrader()
                && ChartTraderModel.isContractSupported(marketRecord));
        liveOrdersCheck = (CompoundButton) content.findViewById(AppResources.ViewIds.show_live_orders_cb);
        liveOrdersCheck.setChecked(AppPreferences.instance.isShowLiveOrders());
        View largerChartsHolder = content.findViewById(AppResources.ViewIds.larger_charts_holder);
        ViewUtils.setVisible(largerChartsHolder, caps.isChartTrader());
        largerChartsCheck = (CompoundButton) content.findViewById(AppResources.ViewIds.larger_charts_cb);
        largerChartsCheck.setChecked(AppPreferences.instance.isLargerCharts());

        // Volume
        volumeHolder = content.findViewById(AppResources.ViewIds.volume_holder);
        volumeHolder.setVisibility(ap.isViewable(symbol) ? View.VISIBLE : View.GONE);
        volumeCheck = (CompoundButton) content.findViewById(AppResources.ViewIds.volume_cb);

        // Studies
        View indicatorHolder = content.findViewById(AppResources.ViewIds.indicator_holder);
        ViewUtils.setVisible(indicatorHolder, showIndicators);
        View studiesHolder = content.findViewById(AppResources.ViewIds.studies_holder);
        ViewUtils.setVisible(studiesHolder, showIndicators);
        studiesCheck = (CompoundButton) content.findViewById(AppResources.ViewIds.studies_cb);

        // Annotations
        StringVector aliasKeys = ap.getAliasKeys();
        annotationsHolder = content.findViewById(AppResources.ViewIds.annotations_holder);
        annotationsHolder.setVisibility(aliasKeys.isEmpty() ? View.GONE : View.VISIBLE);
        annotationsCheck = (CompoundButton) content.findViewById(AppResources.ViewIds.annotations_cb);

        // Runs before any checkbox listener is attached, so filling the controls sends no request
        // and writes no preference.
        loadSettings();
        // Brings the studies preference into line with what the current request carries.
        if (showIndicators && studiesCheck.isChecked() != AppPreferences.instance.isChartStudies()) {
            AppPreferences.instance.setChartStudies(studiesCheck.isChecked());
        }

        // Tapping anywhere on a row flips its checkbox, which then goes through checkedListener
        // like a direct tap.
        outsideRthHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                outsideRthCheck.setChecked(!outsideRthCheck.isChecked());
            }
        });
        outsideRthCheck.setOnCheckedChangeListener(checkedListener);

        liveOrdersHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liveOrdersCheck.setChecked(!liveOrdersCheck.isChecked());
            }
        });
        liveOrdersCheck.setOnCheckedChangeListener(checkedListener);

        largerChartsHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                largerChartsCheck.setChecked(!largerChartsCheck.isChecked());
            }
        });
        largerChartsCheck.setOnCheckedChangeListener(checkedListener);

        volumeHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeCheck.setChecked(!volumeCheck.isChecked());
            }
        });
        volumeCheck.setOnCheckedChangeListener(checkedListener);

        annotationsHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                annotationsCheck.setChecked(!annotationsCheck.isChecked());
            }
        });
        annotationsCheck.setOnCheckedChangeListener(checkedListener);

        if (showIndicators) {
            indicatorHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    studiesCheck.setChecked(!studiesCheck.isChecked());
                }
            });
            studiesCheck.setOnCheckedChangeListener(checkedListener);
        }

        setContentView(content);
        // Must follow setContentView, since it reaches the sheet container through the content's
        // parent.
        setupBottomSheet(content);

        // The studies panel goes into its holder only after the content is set.
        if (showIndicators)
            addStudiesPanel((ViewGroup) studiesHolder);

        setCanceledOnTouchOutside(true);
    }

    static void setupBottomSheet(View contentView) {
        View parent = (View) contentView.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);

        DisplayMetrics metrics = ViewUtils.getDisplayMetrics(contentView.getContext());
        // Peek height is half the screen height in portrait and two thirds in landscape, never
        // below minHeight: a 1080x1920 portrait screen gives 960, and the same screen in landscape
        // gives 720.
        behavior.setPeekHeight(metrics.heightPixels > metrics.widthPixels ?
                Math.max(metrics.heightPixels / 2, minHeight) :
                Math.max(metrics.heightPixels * 2 / 3, minHeight));

        // The sheet cannot be swiped away.
        behavior.setHideable(false);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        // The width is the screen width, capped at maxWidth.
        params.width = Math.min(metrics.widthPixels, maxWidth);
    }

    @Override
    protected void onStop() {
        // Closes the studies panel along with the dialog.
        if (studiesPanel != null)
            studiesPanel.dismiss();

        // scroll lock flag 4 stays set on the chart's scroll parent while the dialog is shown
        host.getChartView().setParentScrollLock(4L, false);
        super.onStop();
    }

    @Override
    protected void onStart() {
        // The lock is set for as long as the dialog is started; onStop clears it.
        host.getChartView().setParentScrollLock(4L, true);
        super.onStart();
    }

    /**
     * Loads the dialog controls from the current chart request.
     */
    public void loadSettings() {
        // Without a presenter or a request, the controls keep their current state.
        ChartPresenter presenter = host.getSubscription();
        if (presenter != null) {
            TimeSeriesKey key = presenter.buildChartRequest();
            if (key != null) {
                selection = key.getAdjustment();
                chartTypeSelector.select(selection);

                String barSize = key.getBarSize();
                // An empty bar size or period means that none is selected.
                barSizeAdapter.setSelectedItem(LogUtils.isEmpty(barSize) ? null : barSize);

                String name = key.getName();
                timePeriodAdapter.setSelectedItem(LogUtils.isEmpty(name) ? null : name);

                outsideRthCheck.setChecked(key.getSign());
                // Volume, annotations and studies count as on when the request carries a non-empty
                // list for each.
                volumeCheck.setChecked(key.getTags() != null && key.getTags().length > 0);
                annotationsCheck.setChecked(key.getOptions() != null && key.getOptions().length > 0);
                if (showIndicators) {
                    List<String> studyConfig = key.getModifiers();
                    studiesCheck.setChecked(studyConfig != null && !studyConfig.isEmpty());
                }

                // These two come from preferences, not from the request.
                liveOrdersCheck.setChecked(AppPreferences.instance.isShowLiveOrders());
                largerChartsCheck.setChecked(AppPreferences.instance.isLargerCharts());
            }
        }
    }

    /**
     * Package-level access to the studies checkbox; setStudiesChecked goes through checkedListener
     * only when showIndicators has attached it.
     */
    boolean isStudiesChecked() {
        return studiesCheck.isChecked();
    }

    void setStudiesChecked(boolean isChecked) {
        studiesCheck.setChecked(isChecked);
    }

    private void updateSelection() {
        chartTypeSelector.select(selection);
    }

    private TimeSeriesKey createRequest() {
        AccessPolicy ap = marketRecord.getAccessPolicy();
        String symbol = marketRecord.getSymbol();
        // Each optional list or flag is sent only when its box is checked and its row is visible;
        // otherwise it is null or false.
        String[] volumes = volumeCheck.isChecked() && volumeHolder.getVisibility() == View.VISIBLE
                ? ap.listValues(symbol).toStringArray() : null;
        String[] daily = annotationsCheck.isChecked() && annotationsHolder.getVisibility() == View.VISIBLE
                ? ap.getAliasKeys().toStringArray() : null;
        boolean rth = outsideRthCheck.isChecked() && outsideRthHolder.getVisibility() == View.VISIBLE;

        String keyPriceName = ap.resolveName(symbol);
        List<String> studiesConfig = null;
        // Study settings are sent only when the symbol resolves to the default name, the same test
        // behind showIndicators.
        if (ap.isDefaultName(keyPriceName)) {
            studiesConfig = ChartPresenter.getBarSizes(symbol);
        }
        LogUtils.logRecord("ChartSettingsDialog.createRequest() defaultSourcePrice=" + keyPriceName + " studiesConfig=" + studiesConfig);

        // Period and bar size come straight from the adapters, so a cleared one is sent as null.
        return new TimeSeriesKey(marketRecord.getComboContract(), keyPriceName,
                (String) timePeriodAdapter.getSelectedItem(),
                (String) barSizeAdapter.getSelectedItem(),
                selection, volumes, daily, studiesConfig, rth, StudyChartHelper.isSubscriptionChanger(symbol), PanDirection.NONE);
    }

    private void sendRequest() {
        ChartPresenter presenter = host.getSubscription();
        // With no active subscription, the change is not sent.
        if (presenter != null) {
            presenter.loadChart(createRequest(), true);
        }
    }

    private void addStudiesPanel(ViewGroup holder) {
        studiesPanel = new StudiesPanel(this, marketRecord.getSymbol(), new ChartSettingsHelper.Listener() {
            @Override
            public void onChanged() {
                sendRequest();
            }
        });
        holder.addView(studiesPanel.getView());

        // The activity host's state holder must be a ChartPresenter, or this cast throws.
        ChartPresenter presenter = (ChartPresenter) activityHost.getStateHolder();
        presenter.subscribeThen(new Runnable() {
            @Override
            public void run() {
                // The callback can arrive after the dialog has closed, so it does nothing unless
                // the dialog is still showing. It posts to the decor view so the panel is updated
                // through that view's message queue.
                if (isShowing()) {
                    getWindow().peekDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (studiesPanel != null) {
                                studiesPanel.collapseAll();
                                studiesPanel.refresh();
                            }
                        }
                    });
                }
            }
        });
    }

    boolean isDark() {
        return dark;
    }
}
